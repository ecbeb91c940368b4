/*
 * Watches touches passing through the layout and turns horizontal flings into back or forward
 * callbacks on a listener. dispatchTouchEvent records where each gesture starts. On a move,
 * onInterceptTouchEvent compares the motion against that point, and when it is mostly horizontal,
 * past a small threshold and allowed by the listener, it takes over the gesture. It then feeds a
 * synthetic down event at the start point to a GestureDetector, and later events reach the
 * detector through onTouchEvent. BackGestureListener's onFling picks back or forward when the
 * fling covers 20% of the screen width.
 */
package com.elvevik.star;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.elvevik.fenvolin.util.AppUtil;

public class BackGestureView extends RelativeLayout {
    
    /**
     * Fraction of screen width a fling must cover: on a 1080 px wide screen that is 216 px.
     */
    private static final float RATE = 0.2f;
    
    public interface OnGestureActionListener{
        public void onGestureBack();
        public void onGestureForward();
        public boolean canBack(MotionEvent e);
        public boolean canForward(MotionEvent e);
    }
    
    private GestureDetector mGestureDetector;
    
    private BackGestureListener mGestureListener;
    
    private OnGestureActionListener mGestureActionListener;
    
    private int viewPagerTouchSlop;
    
    private Point mLastPosition = new Point();
    
    public BackGestureView(Context context) {
        super(context);
        mGestureListener = new BackGestureListener();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        viewPagerTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }
    
    public void setGestureBackListener(OnGestureActionListener listener) {
        this.mGestureActionListener = listener;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded in dispatch, which sees every event before any child handles it, so the start
        // point is known whoever receives the down.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastPosition.y = (int) ev.getY();
            mLastPosition.x = (int) ev.getX();
        }
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        if (mGestureActionListener != null) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float deltaX = ev.getX() - mLastPosition.x;
                float deltaY = ev.getY() - mLastPosition.y;
                // a down event at the start point, used for the listener checks and the gesture detector
                MotionEvent event = MotionEvent.obtain(ev);
                event.setAction(MotionEvent.ACTION_DOWN);
                event.setLocation(mLastPosition.x, mLastPosition.y);
                try {
                    // A rightward move that beats the vertical motion and a third of the paging
                    // slop counts as back; with a slop of 24 the threshold is 8, so deltaX 30 with
                    // deltaY 5 qualifies if canBack agrees.
                    if (deltaX > Math.abs(deltaY) && deltaX > viewPagerTouchSlop / 3 && mGestureActionListener.canBack(event)) {
                        // The child received the real down, so the detector is given a down at the
                        // start point to begin a gesture; returning true sends the rest of the
                        // stream to onTouchEvent.
                        onTouchEvent(event);
                        return true;
                    } else if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > viewPagerTouchSlop / 3 && mGestureActionListener.canForward(event)) {
                        onTouchEvent(event);
                        return true;
                    }
                } finally {
                    // The copy from obtain is recycled on every path, including the early returns.
                    event.recycle();
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps receiving the rest of the gesture.
        return true;
    }
    
    public void onGestureBack() {
        if (mGestureActionListener != null) {
            mGestureActionListener.onGestureBack();
        }
    }
    
    public void onGestureForward() {
        if (mGestureActionListener != null) {
            mGestureActionListener.onGestureForward();
        }
    }

    private class BackGestureListener implements GestureDetector.OnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            
            boolean flag = true;
            
            int distance = (int) (RATE * AppUtil.getScreenWidth(AppUtil.getAppContext()));
            // Without both events no distance can be measured, so the fling is not handled.
            if (e1 == null || e2 == null) {
                return false;
            }
            
            // Moving right by more than the distance means back and moving left means forward;
            // shorter flings return false.
            if (e2.getX() - e1.getX() > distance) {
                onGestureBack();
            } else if (e1.getX() - e2.getX() > distance) {
                onGestureForward();
            } else {
                flag = false;
            }
            return flag;
            
        }

    }

}
