/*
 * An ImageView that keeps a fixed side ratio: after the normal measure pass, one side is kept and
 * the other becomes that side times mScale.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    public static final int SCALE_BY_WIDTH = 0;
    public static final int SCALE_BY_HEIGHT = 1;

    /**
     * Ratio of the derived side to the kept side. setScale requests a new layout, while
     * setScaleSide takes effect only at the next measure.
     */
    private float mScale = 1.0f;
    private int mScaleSide = SCALE_BY_WIDTH;
    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public void setScale(float scale) {
        mScale = scale;
        requestLayout();
    }

    public float getScale() {
        return mScale;
    }

    public int getScaleSide() {
        return mScaleSide;
    }

    public void setScaleSide(int scaleSide) {
        this.mScaleSide = scaleSide;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mScaleSide == SCALE_BY_HEIGHT) {
            int height = getMeasuredHeight();
            // Rounds half up; for example, height 301 and scale 0.5 give 150.5 + 0.5 = 151.
            int width = (int) ((height * mScale) + 0.5f);
            setMeasuredDimension(width, height);
        } else {
            int width = getMeasuredWidth();
            int height = (int) ((width * mScale) + 0.5f);
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

}
