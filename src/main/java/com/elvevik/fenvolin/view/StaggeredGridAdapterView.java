/*
 * Lays out adapter items as a staggered grid of equal-width columns inside an outer ScrollView,
 * and keeps views only for items in the visible window. When the data or the width changes,
 * onMeasure runs update(), which gives each item to the shortest column and records its offsets
 * without creating any views; the measured height is the tallest column. onLayout and
 * performScrollChanged call fill(), which works out each column's visible first/last range from
 * the ScrollView's scroll position and height. It recycles views that left that range and gets or
 * lays out views for the ones inside it. mScrollView must be assigned before the first layout, and
 * the owner must call performScrollChanged on every scroll.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 瀑布流adapter视图
 */
class StaggeredGridAdapterView extends AdapterView<StaggeredGridAdapter> {
    /**
     * 瀑布流列元素
     */
    private static class Column {

        /**
         * 首个可见的数据
         */
        private int first = -1;

        /**
         * 最后一个可见的数据
         */
        private int last = -1;

        /** cell列表 */
        private List<Item> items = new ArrayList<Item>();
    }

    /**
     * 瀑布流数据项
     */
    private static class Item {

        /**
         * Pixel height from getItemHeight for the current column width.
         */
        private int height;

        /**
         * Adapter item name; update() compares it to decide whether a reused slot still shows the
         * same data.
         */
        private String name;

        /**
         * Top y inside this view, including the vertical space above the item.
         */
        private int offset;

        private int position;

        private long id;

        /**
         * Equal to offset + height; items in a column have increasing bottoms.
         */
        private int bottom;

        /**
         * Slot index within its column's items list.
         */
        private int index;

        /**
         * Attached child view, or null while the item is outside the visible window or after its
         * view was recycled.
         */
        private View view;
    }

    /**
     * 回收器,用于复用view
     */
    private class RecycleBin {

        /**
         * FIFO pool of detached views handed to obtainView as convert views.
         */
        private Queue<View> views = new LinkedList<View>();

        /**
         * Callers remove the view from layout first; the adapter can then release the view's
         * resources before it is queued.
         */
        private void push(View view) {
            if (mAdapter != null) {
                mAdapter.recycleViewResource(view);
            }
            views.offer(view);
        }

        /**
         * Returns null when the pool is empty, so the adapter then gets a null convert view.
         */
        public View pop() {
            return views.poll();
        }

        public void clear() {
            views.clear();
        }
    }

    private class DataSetObserverImpl extends DataSetObserver {

        @Override
        public void onChanged() {
            // Makes the next measure rerun update(); superRequestLayout is needed because
            // requestLayout here only invalidates.
            mChanged = true;
            mLayouted = false;
            superRequestLayout();
        }

        @Override
        public void onInvalidated() {
            // With no re-measure pending, rebinds every visible view in place through a forced
            // fill, with animation off; if mChanged is set, the pending layout handles the refresh
            // instead.
            if (!mChanged) {
                fill(true, false);
            }
            invalidate();
        }

    }

    /**
     * 单元格单击回调
     */
    private class OnCellClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // obtainView sets this tag on every view that gets this listener.
            Item item = (Item) view.getTag(R.id.tag_photowall_item);
            performItemClick(view, item.position, item.id);
        }

    }

    /**
     * 单元格长按回调
     */
    private class OnCellLongClickListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            boolean handled = false;
            // Returns false when no long-click listener is set, so the event is not consumed.
            OnItemLongClickListener listener = getOnItemLongClickListener();
            if (listener != null) {
                Item item = (Item) view.getTag(R.id.tag_photowall_item);
                handled = listener.onItemLongClick(StaggeredGridAdapterView.this, view, item.position, item.id);
            }
            return handled;
        }
    }

    /**
     * 垃圾收集,滚动停止后触发
     */
    private class GCHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one sent, from performScrollChanged.
            if (msg.what == 1) {
                long cur = System.currentTimeMillis();
                // GC runs only after 100 ms with no scroll event; otherwise the check is posted
                // again. Clearing mGCWaitting lets the next scroll burst schedule a new one.
                if (cur - mLastScrollTime > 100) {
                    mGCWaitting = false;
                    System.gc();
                } else {
                    sendEmptyMessageDelayed(1, 100);
                }
            }
        }
    }

    private static final String TAG = "StaggeredGridAdapterView";

    /**
     * 日志记录器
     */
    private ILogger mLogger = LoggerFactory.getLogger(TAG, "StaggeredGridAdapterView");

    /**
     * 视图回收站
     */
    private RecycleBin mRecycleBin = new RecycleBin();

    /**
     * 默认的布局参数
     */
    private static final LayoutParams DEFAULT_LAYOUT_PARAMS = new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);

    /**
     * 瀑布流默认列数
     */
    private static final int DEFAULT_COLUMNS = 2;

    /**
     * 数据适配器
     */
    private StaggeredGridAdapter mAdapter;

    /**
     * 数据观察者
     */
    private DataSetObserver mDataSetObserver = new DataSetObserverImpl();

    /**
     * 瀑布流显示列数
     */
    private int mColumnCounts = DEFAULT_COLUMNS;

    /**
     * 列数据组
     */
    private Column[] mColumns;

    /**
     * 垂直距离
     */
    private int mVerSpace = 0;

    /**
     * 水平距离
     */
    private int mHorSpace = 0;

    /**
     * 数据是否变更
     */
    private boolean mChanged = false;

    /**
     * 是否已经布局
     */
    boolean mLayouted = false;

    /**
     * 视图宽度
     */
    private int mWidth = 0;

    /** 视图高度 */
    private int mHeight = 0;

    /**
     * 瀑布流列宽度(等宽)
     */
    private int mColumnWidth = 0;

    /**
     * 外层ScrollView容器
     */
    ScrollView mScrollView;

    /**
     * 单击监听器
     */
    private OnCellClickListener mOnCellClickListener = new OnCellClickListener();

    /**
     * 长按监听器
     */
    private OnCellLongClickListener mOnCellLongClickListener = new OnCellLongClickListener();

    /**
     * 垃圾收集定时任务处理器
     */
    private Handler mGCHandler = new GCHandler();

    /**
     * 最后一次滚动事件
     */
    private long mLastScrollTime = 0;

    /** 垃圾收集等待标识 */
    private boolean mGCWaitting = false;

    /**
     * 当前view的数量
     */
    private int mViewCount = 0;

    /**
     * Only the context goes to super; attrs are read just for the column count.
     */
    public StaggeredGridAdapterView(Context context, AttributeSet attrs) {
        super(context);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // 样式解析
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.StaggeredGridAdapterView);
        // Reads index 0 of the styleable array; a value below 1 is raised to 1 so the column width
        // division and the arrays stay valid.
        mColumnCounts = ta.getInt(0, DEFAULT_COLUMNS);
        ta.recycle();
        if (mColumnCounts < 1) {
            mColumnCounts = 1;
        }
        // The column count is fixed here; mColumns always has mColumnCounts entries.
        mColumns = new Column[mColumnCounts];
        for (int i = 0; i < mColumnCounts; i++) {
            mColumns[i] = new Column();
        }
    }

    /**
     * 获取数据适配器
     * 
     * @return 数据适配器
     */
    @Override
    public StaggeredGridAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * 设置数据适配器
     * 
     * @param pAdapter 数据适配器
     */
    @Override
    public void setAdapter(StaggeredGridAdapter pAdapter) {
        // Setting the same adapter does nothing. clear() runs while the old adapter is still set,
        // so its views go through the old adapter's recycleViewResource; the pool is then emptied
        // so the new adapter never gets the old adapter's views.
        if (mAdapter != pAdapter) {
            clear();
            mRecycleBin.clear();
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataSetObserver);
            }
            if (pAdapter != null) {
                pAdapter.registerDataSetObserver(mDataSetObserver);
            }
            mAdapter = pAdapter;
            // Forces update() at the next measure.
            mChanged = true;
            mLayouted = false;
            superRequestLayout();
        }
    }

    /**
     * 撤销布局,父类不处理子视图重绘,这里做自己处理
     */
    @Override
    public void requestLayout() {
        // Adding or removing children in layout calls this, and it only redraws instead of
        // starting a full pass; real layout requests go through superRequestLayout.
        invalidate();
    }

    /**
     * 父类方法
     */
    private void superRequestLayout() {
        super.requestLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getSelectedView() {
        // No selection is supported; setSelection is likewise a no-op.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelection(int position) {

    }

    /**
     * 测量视图
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The exact width is needed to derive the column width before any item height can be
        // computed.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
            // 保证用户设置了布局HOST容器的宽度(多数情况为MATCH_PARENT)
            throw new RuntimeException();
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (mAdapter != null && width > 0) {
            // Item positions are rebuilt only when the data changed or the width differs;
            // otherwise stored offsets are reused.
            if (mChanged || mWidth != width) {
                mWidth = width;
                // 重算列宽度
                mColumnWidth = (int) ((mWidth - (mColumnCounts + 1) * mHorSpace) / (float) mColumnCounts);
                // 触发数据更新
                update(mColumnWidth);
                mChanged = false;
                // Makes the following onLayout refill the views against the new item positions.
                mLayouted = false;
            }
        }
        // 重设当前视图的高度,高度由列的最大值得出
        setMeasuredDimension(width, (mAdapter != null) ? getColumnBottom() : 0);
    }

    /**
     * 返回所有列的底部位置
     * 
     * @return 所有列中的底部位置最大值
     */
    private int getColumnBottom() {
        // Each column's last item has its largest bottom, because update() appends items with
        // increasing bottoms. Columns ending at 900 and 1200 with space 8 give 1208; empty columns
        // give 0 with no space added.
        int max = 0;
        for (int i = 0; i < mColumnCounts; i++) {
            Column column = mColumns[i];
            List<Item> items = column.items;
            int size = items.size();
            if (size > 0) {
                Item item = items.get(size - 1);
                if (item.bottom > max) {
                    max = item.bottom;
                }
            }
        }
        if (max > 0) {
            max += mVerSpace;
        }
        return max;
    }

    /**
     * 布局视图
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // While data is still marked changed, measure has not rebuilt the items, so layout is
        // requested again instead of filling from stale positions.
        if (mChanged) {
            superRequestLayout();
        } else {
            int oldHeight = mHeight;
            // mHeight is the ScrollView viewport height, which fill uses as the visible window
            // size.
            mHeight = mScrollView.getMeasuredHeight();
            // Refills only on the first layout after update() or when the viewport height changed,
            // with adapter animation off for that pass.
            if (mAdapter != null && (!mLayouted || oldHeight != mHeight)) {
                boolean oldAnim = mAdapter.isAnimationEnabled();
                mAdapter.setAnimationEnabled(false);
                fill(false);
                mAdapter.setAnimationEnabled(oldAnim);
                mLayouted = true;
            }
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * 清除所有的子项视图
     */
    private void clear() {
        // Does nothing without an adapter; otherwise every view is detached and pooled, and each
        // column is emptied with its range reset to -1.
        if (mAdapter != null) {
            for (int i = 0; i < mColumnCounts; i++) {
                Column column = mColumns[i];
                for (Item item : column.items) {
                    if (item.view != null) {
                        removeViewInLayout(item.view);
                        mRecycleBin.push(item.view);
                        item.view = null;
                    }
                }
                column.items.clear();
                column.first = column.last = -1;
            }
            // The view count restarts because every view was just pooled.
            mViewCount = 0;
        }
    }

    /**
     * 更新数据,只初始化存储去数据，不会调用getView等函数生成视图
     * 
     * @param pColumnWidth 列宽度
     * @return 更新后的最大底部位置
     */
    private int update(int pColumnWidth) {
        // Greedy placement, for example with 2 columns, space 10 and heights 100, 50, 70. Item 0
        // goes to column 0 at offset 10, bottom 110, since ties pick the lowest index. Item 1 goes
        // to column 1 at 10..60. Item 2 goes to column 1 again because 60 < 110, at 70..140.
        int bottom = 0;
        int[] ys = new int[mColumnCounts];
        int[] counts = new int[mColumnCounts];
        Arrays.fill(ys, 0);
        Arrays.fill(counts, 0);
        int max = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            int itemHeight = mAdapter.getItemHeight(i, pColumnWidth);
            int minIndex = -1;
            bottom = Integer.MAX_VALUE;
            for (int j = 0; j < mColumnCounts; j++) {
                if (ys[j] < bottom) {
                    minIndex = j;
                    bottom = ys[j];
                }
            }
            if (minIndex == -1) {
                bottom = 0;
            }
            bottom += mVerSpace;
            Column column = mColumns[minIndex];
            int columnIndex = counts[minIndex];
            String itemName = mAdapter.getItemName(i);
            Item cItem;
            // 重用Item对象
            if (column.items.size() > columnIndex) {
                cItem = column.items.get(columnIndex);
                if (cItem.view != null) {
                    // cItem对应的视图已经存在,判断有无变化
                    if (cItem.position != i || !TextUtils.equals(cItem.name, itemName)) {
                        // 有变化,回收
                        removeViewInLayout(cItem.view);
                        mRecycleBin.push(cItem.view);
                        cItem.view = null;
                    }
                }
            } else {
                cItem = new Item();
                column.items.add(cItem);
            }
            cItem.index = columnIndex;
            cItem.offset = bottom;
            cItem.position = i;
            cItem.height = itemHeight;
            cItem.bottom = bottom + itemHeight;
            cItem.id = mAdapter.getItemId(i);
            cItem.name = itemName;
            // Advances the column's slot count and its running bottom for the next shortest-column
            // search.
            counts[minIndex] = columnIndex + 1;
            ys[minIndex] = cItem.bottom;
            if (ys[minIndex] > max) {
                max = ys[minIndex];
            }
        }
        // 删掉后面残留的数据
        for (int i = 0; i < mColumnCounts; i++) {
            Column column = mColumns[i];
            int startIndex = counts[i];
            while (column.items.size() > startIndex) {
                Item item = column.items.get(startIndex);
                if (item.view != null) {
                    removeViewInLayout(item.view);
                    mRecycleBin.push(item.view);
                    item.view = null;
                }
                column.items.remove(startIndex);
            }
            // Keeps first/last inside the shortened list so fill's incremental scan never indexes
            // past the end. An emptied column goes back to -1, which makes fill do a full scan.
            if (startIndex == 0) {
                column.first = column.last = -1;
            } else if (column.last > startIndex - 1) {
                column.last = startIndex - 1;
                if (column.first > column.last) {
                    column.first = column.last; // 保证first不大于last
                }
            }
        }
        return max;
    }

    /**
     * 返回position对应数据项的偏移
     * 
     * @param position 数据项位置
     * @return 数据在瀑布流中的绝对偏移
     */
    int getOffsetOfPosition(int position) {
        // Each position lies in one column, and positions increase along a column, so the inner
        // loop stops once it passes the target. The result is -1 when no item has that position.
        int offset = -1;
        for (int i = 0; i < mColumnCounts; i++) {
            Column column = mColumns[i];
            for (Item item : column.items) {
                if (item.position == position) {
                    offset = item.offset;
                    break;
                } else if (item.position > position) {
                    break;
                }
            }
        }
        return offset;
    }

    /**
     * 填充视图
     */
    private void fill(boolean anim) {
        // Non-forced fill: only items without a view get one.
        fill(false, anim);
    }

    /**
     * 填充视图
     */
    private void fill(boolean pForce, boolean anim) {
        // The adapter's animation flag is switched off only when anim is false, and restored at
        // the end.
        boolean oldAnim = mAdapter.isAnimationEnabled();
        if (!anim) {
            mAdapter.setAnimationEnabled(false);
        }
        // Visible window in this view's coordinates. For example, scrollY 500 with this view at
        // top 100 and mHeight 800 gives the window [400, 1200).
        int top = mScrollView.getScrollY() - getTop();
        int bottom = top + mHeight;
        int columnWidth = mColumnWidth;
        int x = mHorSpace;
        for (int i = 0; i < mColumnCounts; i++) {
            Column column = mColumns[i];
            int first = -1;
            int last = -1;
            int oldStart = column.first;
            int oldEnd = column.last;
            int oldViewCount = mViewCount;
            // With no earlier range, scans from the start and stops at the first non-visible item
            // after the visible run, since items are ordered by offset.
            if (oldStart == -1 || oldEnd == -1) {
                // 首次填充
                for (int j = 0; j < column.items.size(); j++) {
                    Item item = column.items.get(j);
                    if (item.bottom > top && item.offset < bottom) {
                        if (first == -1) {
                            first = j;
                        }
                        last = j;
                    } else if (last != -1) {
                        break;
                    }
                }
            } else {
                // Rechecks the old range first, then extends outward from it only in the direction
                // where the range did not shrink.
                for (int j = oldStart; j <= oldEnd; j++) {
                    Item item = column.items.get(j);
                    if (item.bottom > top && item.offset < bottom) {
                        if (first == -1) {
                            first = j;
                        }
                        last = j;
                    }
                }
                // 向上移动了视图或者初始化
                if (oldStart == first || first == -1) {
                    // Stops at the first item lying wholly above the window; items partly inside
                    // widen the range upward.
                    for (int j = oldStart - 1; j >= 0; j--) {
                        Item item = column.items.get(j);
                        if (item.bottom <= top) {
                            break;
                        } else if (item.offset < bottom) {
                            first = j;
                            if (last == -1) {
                                last = j;
                            }
                        }
                    }
                }
                // 向下移动了视图或者初始化
                if (oldEnd == last || last == -1) {
                    // Stops at the first item starting at or below the window bottom; items still
                    // above the window are skipped, so a long jump down is found too.
                    for (int j = oldEnd + 1; j < column.items.size(); j++) {
                        Item item = column.items.get(j);
                        if (item.offset >= bottom) {
                            break;
                        } else if (item.bottom > top) {
                            if (first == -1) {
                                first = j;
                            }
                            last = j;
                        }
                    }
                }
            }
            // 回收可以回收的视图
            if (oldStart != -1 && oldEnd != -1) {
                if (first == -1 || last == -1) {
                    // 完全滑出,已丢弃现有数据
                    recycleViews(oldStart, oldEnd, column);
                } else {
                    if (oldStart < first) {
                        // 向下移动了视图
                        recycleViews(oldStart, first - 1, column);
                    }
                    if (oldEnd > last) {
                        // 向上移动了视图
                        recycleViews(last + 1, oldEnd, column);
                    }
                }
            }
            // 设置当前可用视图
            if (first != -1 && last != -1) {
                // pForce rebinds existing views too, handing the current view back as the convert
                // view. Every visible view is laid out again so it follows update()'s offsets.
                for (int j = first; j <= last; j++) {
                    Item item = column.items.get(j);
                    // 判断有无创建视图或者视图是否变更
                    if (pForce || item.view == null) {
                        item.view = obtainView(item.position, item.view, item);
                    }
                    layoutView(item.view, item, columnWidth, x);
                }
            } else {
                // Reached when the column has no visible item, for example an empty column or a
                // window past its end.
                mLogger.e("fill error,f:" + first + ",l:" + last + ",s:" + oldStart + ",e:" + oldEnd);
            }
            // Stored for the next incremental pass; -1 makes the next pass do a full scan.
            column.first = first;
            column.last = last;
            if (mViewCount != oldViewCount) {
                mLogger.d("added new view,i:" + i + ",f:" + first + ",l:" + last + ",s:" + oldStart + ",e:" + oldEnd);
            }
            // Column x positions: with spacing 10 and width 346, the columns start at 10, 366 and
            // 722.
            x += (mHorSpace + columnWidth);
        }
        if (!anim) {
            mAdapter.setAnimationEnabled(oldAnim);
        }
    }

    /**
     * The range is inclusive on both ends; slots without a view are skipped.
     */
    private void recycleViews(int start, int end, Column column) {
        for (int j = start; j <= end; j++) {
            Item item = column.items.get(j);
            if (item.view != null) {
                removeViewInLayout(item.view);
                mRecycleBin.push(item.view);
                item.view = null;
            }
        }
    }

    /**
     * 布局使用视图
     */
    private void layoutView(View pView, Item pItem, int columnWidth, int x) {
        // The size is forced to the column width by the item's adapter height, so the view's own
        // layout params do not affect its size.
        pView.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                pItem.height, MeasureSpec.EXACTLY));
        pView.layout(x, pItem.offset, x + columnWidth, pItem.bottom);
    }

    /**
     * 获取数据项指定项的视图
     * 
     * @param pos 索引位置
     * @param conView 原来的视图对象
     * @param item 数据项
     * @return 指定项视图
     */
    private View obtainView(int pos, View conView, Item item) {
        // The convert view is the item's current view, detached so it can be re-added, or else a
        // pooled view. If the adapter returns a different view, the offered one goes back to the
        // pool, and the new view gets the click listeners and counts toward mViewCount. The tag is
        // reset every time because a view can serve different items.
        View oldView = null;
        if (conView == null) {
            oldView = mRecycleBin.pop();
        } else {
            oldView = conView;
            removeViewInLayout(conView);
        }
        View newView = mAdapter.getView(pos, oldView, StaggeredGridAdapterView.this);
        if (newView != oldView) {
            // 添加回调句柄
            if (oldView != null) {
                mRecycleBin.push(oldView);
            }
            oldView = newView;
            newView.setOnClickListener(mOnCellClickListener);
            newView.setOnLongClickListener(mOnCellLongClickListener);
            mViewCount++;
            mLogger.d("view count:" + mViewCount);
        }
        oldView.setTag(R.id.tag_photowall_item, item);
        addViewInLayout(oldView, 0, DEFAULT_LAYOUT_PARAMS);
        return oldView;
    }

    /**
     * 滚动变化响应
     */
    void performScrollChanged() {
        // Ignored while a data change awaits measure. It does a non-forced fill with animation
        // allowed, and sends at most one pending GC message per scroll burst, tracked by
        // mGCWaitting.
        if (mAdapter != null && !mChanged) {
            fill(true);
            mLastScrollTime = System.currentTimeMillis();
            if (!mGCWaitting) {
                mGCWaitting = true;
                mGCHandler.sendEmptyMessageDelayed(1, 100);
            }
        }
    }
}
