/*
 * Draws a 90-day price history as a stepped red line over three grid lines. init stores the curve
 * and builds the paint, and it must run before the first measure outside edit mode, because
 * onMeasure reads both. onMeasure sets the gutter sizes that onDraw reads, and it gives the plot a
 * 3:1 width-to-height ratio. onDraw draws the labels, converts the curve with getCurvePoints,
 * links the points with drawLine, and places the end circles through getCirclePointY and
 * getCirclePointY2.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.model.BabyDetailModel;
import com.elvevik.fenvolin.util.AppUtil;
import com.fenvolin.star.R;

import java.util.ArrayList;

public class PriceCurveView extends View {

	/**
	 * Gates every circle marker; when it is false, only the stepped path is drawn.
	 */
	private static final boolean SHOULDE_DRAW_POINT = true;
	
	private BabyDetailModel.PriceCurve mPriceCurve = null;
	
	private Paint mPaint;
	private Path mPath;
	private ILogger logger = LoggerFactory.getLogger("PriceCurveView");
	/**绘制点时半径大小*/
	private int RADIUS = 0;
	
	/**
	 * Left gutter: the width of the max price text plus paddingLeft, set in onMeasure.
	 */
	private float textWidth;
	private float textHeight;
	private float textTotalHeight;
	
	public PriceCurveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PriceCurveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PriceCurveView(Context context) {
		super(context);
	}
	
	/**
	 * RADIUS becomes 2dp in pixels, and textSize is read in the given TypedValue unit, so
	 * COMPLEX_UNIT_SP with 12 gives 12sp.
	 */
	public void init(BabyDetailModel.PriceCurve priceCurve, int textUnit, float textSize){
		this.setDrawingCacheEnabled(true);
		
		mPriceCurve = priceCurve;

		RADIUS = AppUtil.DensityUtil.dip2px(getContext(), 2);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		mPaint.setTextSize(TypedValue.applyDimension(textUnit, textSize, getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.RIGHT);

		mPath = new Path();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		if(this.isInEditMode()){
			//NOOP
		}
		else{
			//获取Y轴文字长度,注意padding-left=文字长度
			textWidth = (int)(mPaint.measureText(mPriceCurve.max + "") + getPaddingLeft());
			//X、Y轴文字高度
			textHeight = mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top;
		}
		// Example: width 600, side paddings 10, textWidth 50, top and bottom paddings 10 and
		// textHeight 20 give textTotalHeight 30. Height is then (600-10-50-10)/3 + 10 + 10 + 20 +
		// 30 = 246, which leaves onDraw a 530 by 176 plot.
		textTotalHeight = getPaddingBottom() + textHeight;
		//根据CurveView宽度获取高度
		int height = (int)((width - getPaddingLeft() - textWidth - getPaddingRight()) / 3f + getPaddingTop() + getPaddingBottom() + textHeight + textTotalHeight);
		logger.d("onMeasure(width:"+width+",height:"+height+")");
		setMeasuredDimension(width, height);
	}

	//绘制文本并返回渲染后的位置
	private PointF drawCenterText(Canvas canvas, float cx, float cy, String text){
		Paint.FontMetrics fms = mPaint.getFontMetrics();
		float w = mPaint.getStrokeWidth();
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStrokeWidth(0);
		float textHeight = fms.bottom-fms.top;
		// The baseline works out to cy + textHeight/2 - fms.bottom, which centres the text's
		// top-to-bottom box on cy. Stroke width is restored afterwards, but the alignment stays
		// CENTER.
		float baseline = 2*cy-(2*cy-textHeight)/2-fms.bottom;
		canvas.drawText(text, cx, baseline, mPaint);
		mPaint.setStrokeWidth(w);
		return new PointF(cx,baseline);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//无数据
		if(mPriceCurve==null || mPriceCurve.curves.size()<=0){
			return;
		}

		canvas.save();

		int width = (int)(getMeasuredWidth() - textWidth - getPaddingRight() - getPaddingLeft());
		int height = (int)(getMeasuredHeight() - (getPaddingTop() + getPaddingBottom() + textTotalHeight + textHeight));

		//平移至坐标轴原点(0,0)
		canvas.translate(getPaddingLeft() + textWidth, getPaddingTop() + textHeight / 2f);
		int textColor = getResources().getColor(R.color.mlg_baby_detail_viewpager_tv_color);
		mPaint.setColor(textColor);
		mPaint.setStrokeWidth(AppUtil.DensityUtil.dip2px(getContext(),2f));
		mPaint.setStyle(Paint.Style.STROKE);
		Drawable dr = getResources().getDrawable(R.drawable.mlg_split);

		//绘制Y轴分割线以及基准Y轴坐标
		//第1条
		float x_offset = 0;
		int cy = 0;
		x_offset -= (textWidth + getPaddingLeft()) / 2;
		dr.setBounds(0,cy,width+0,dr.getIntrinsicHeight()+cy);
		dr.draw(canvas);
		// Y labels run from index 2 at the top to index 0 at the bottom, which matches
		// getCurvePoints, where coordinatePoints[2] maps to y 0.
		drawCenterText(canvas, x_offset, dr.getIntrinsicHeight() / 2 + cy, "" + mPriceCurve.getYCoordinatePointsTextFormat()[2]);
		//第2条
		cy = height/2;
		dr.setBounds(0,cy,width+0,dr.getIntrinsicHeight()+cy);
		dr.draw(canvas);
		drawCenterText(canvas, x_offset, dr.getIntrinsicHeight()/2+cy, ""+mPriceCurve.getYCoordinatePointsTextFormat()[1]);
		//第3条
		cy = height;
		dr.setBounds(0,cy,width+0,dr.getIntrinsicHeight()+cy);
		dr.draw(canvas);
		drawCenterText(canvas, x_offset, dr.getIntrinsicHeight()/2+cy, ""+mPriceCurve.getYCoordinatePointsTextFormat()[0]);
		//画分割文字
		float y = getPaddingTop() + height + textHeight -dr.getIntrinsicHeight();
		// The first and last X labels are shifted by half their measured width so they stay inside
		// 0..width; the middle two are centred at one and two thirds of the width.
		drawCenterText(canvas, mPaint.measureText(mPriceCurve.getXCoordinatePoints()[0])/2, y, mPriceCurve.getXCoordinatePoints()[0]);

		drawCenterText(canvas, width/3, y, mPriceCurve.getXCoordinatePoints()[1]);
		drawCenterText(canvas, width*2/3, y, mPriceCurve.getXCoordinatePoints()[2]);

		drawCenterText(canvas, width-mPaint.measureText(mPriceCurve.getXCoordinatePoints()[3])/2, y, mPriceCurve.getXCoordinatePoints()[3]);

		//绘制点的半径大小
		float r = RADIUS;
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPath.reset();
		// Moving down by half the split drawable's height puts curve y 0 and y height on the
		// centres of the top and bottom grid lines.
		canvas.translate(0, (dr.getIntrinsicHeight()) / 2);

		//绘图数据，格式化为坐标点
		PointF[] points = getCurvePoints(mPriceCurve, width, height);
		int count = points.length;
		// points always has at least one entry here, because curves is non-empty and
		// getCurvePoints never drops the first element.
		PointF startPointf = points[0];
		if (count == 1) {
			if (SHOULDE_DRAW_POINT){
				drawSinglePoint(canvas,r,startPointf);
			}
		}
		else{
			PointF endPoint = points[count-1];

			mPath.moveTo(startPointf.x, startPointf.y);

			//起点是否绘制点
			if (SHOULDE_DRAW_POINT) {
				drawStartPoint(canvas,r,points,startPointf);
			}
			//绘制线
			drawLine(points,count);
			//终点是否绘制点
			if (SHOULDE_DRAW_POINT) {
				drawEndPoint(canvas,width,r,points,count,endPoint);
			}

			canvas.drawPath(mPath, mPaint);
		}

		canvas.restore();
	}

	/**绘制终点圆*/
	private void drawEndPoint(Canvas canvas, int width, float r, PointF[] points, int count, PointF endPointf) {
		PointF res = getCirclePointY2(r, points[count - 2].y, endPointf.y, points[count - 2].x, endPointf.x,width);
		float w = mPaint.getStrokeWidth();
		mPaint.setStrokeWidth(w/2f);
		canvas.drawCircle(res.x, res.y, r, mPaint);
		mPaint.setStrokeWidth(w);
	}

	/**绘制起点圆*/
	private void drawStartPoint(Canvas canvas, float r, PointF[] points, PointF startPointf) {
		float w = mPaint.getStrokeWidth();
		mPaint.setStrokeWidth(w/2f);
		PointF res = getCirclePointY(r, startPointf.y, points[1].y, startPointf.x, points[1].x);
		canvas.drawCircle(res.x, res.y, r, mPaint);
		mPaint.setStrokeWidth(w);
	}

	/**当数据只有一点时绘制其圆点*/
	private void drawSinglePoint(Canvas canvas, float r , PointF startPointf) {
		float w = mPaint.getStrokeWidth();
		mPaint.setStrokeWidth(w/2f);
		PointF res = getCirclePointY(r, startPointf.y, 0, startPointf.x, 0);
		canvas.drawCircle(res.x, res.y, r, mPaint);
		mPaint.setStrokeWidth(w);
	}

	//绘制曲线
	private void drawLine(PointF[] points, int count) {
		// Builds steps: each segment runs horizontally at the earlier y to the next x, then
		// vertically to the next y. For example, (10,40) then (60,20) adds (60,40) and (60,20).
		mPath.lineTo(points[1].x, points[0].y);
		mPath.lineTo(points[1].x, points[1].y);
		for (int i = 1; i < (count - 1); i++) {
			mPath.lineTo(points[i + 1].x, points[i].y);
			mPath.lineTo(points[i + 1].x, points[i + 1].y);
		}
	}

	/**获取结果数据*/
	private PointF[] getCurvePoints(BabyDetailModel.PriceCurve priceCurve, int width, int height) {
		int len = priceCurve.curves.size();
		// width - RADIUS*4 is divided by 90 as integers. Width 530 and RADIUS 4 give 514/90 = 5,
		// and 5 divided by stroke width 4 is 1.25 px.
		float minOffsetDisplay=(width-RADIUS*4)/ 90 /mPaint.getStrokeWidth();
		ArrayList<PointF> data = new ArrayList<PointF>(len);
		final long originX = priceCurve.endDate;
		//取值范围为90天
		final long rangeX = originX - 90 * 24 * 60 * 60 * 1000l;

		PointF pointOld = null;

		//坐标系倒置,Y轴最大值在顶部（0），最小值在底部（height）
		float[] coordinatePoints = priceCurve.getYCoordinatePoints();
		for(int i=0;i<len;i++)
		{
			BabyDetailModel.PriceCurve.CurvePoint cp = priceCurve.curves.get(i);

			// Maps the date linearly onto the 90 days ending at endDate: a point 45 days before
			// endDate lands at width/2.
			float x = width*(cp.date - rangeX) / (originX - rangeX);
			// With coordinatePoints[0] at 100, coordinatePoints[2] at 200 and height 176, a price
			// of 150 gives 176*50/100 = 88.
			float y = (float)height * (coordinatePoints[2] - cp.price) / (coordinatePoints[2] - coordinatePoints[0]);


			//y值不能超出屏幕 顶部
			if (y < RADIUS *2) {
				y = RADIUS*2;
			}
			//y值不能超出屏幕 底
			if (y > height - RADIUS *2) {
				y = height - RADIUS*2;
			}

			// The first point is always kept and clamped on both sides; the last is clamped only
			// on the right. A middle point is dropped when it is closer than minOffsetDisplay to
			// the previous kept point or too near the right edge.
			if(i==0)
			{
				if(x<RADIUS *2)x= RADIUS*2;
				if(x>width-RADIUS*2)x= (float)width-RADIUS*2;
			}
			else if(i==len-1)
			{
				if(x>width-RADIUS*2)x= (float)width-RADIUS*2;
			}
			else if(x - pointOld.x < minOffsetDisplay || x > width-RADIUS*2- minOffsetDisplay)
				continue;

			pointOld = new PointF(x, y);

			data.add(pointOld);
		}
		return data.toArray(new PointF[data.size()]);
	}

	/**
	 * 计算两条等腰加股线上的点
	 */
	private PointF getCirclePointY(float c, float y1, float y2, float x1, float x2) {
		PointF point = new PointF();
		// Centres the start circle one RADIUS back from (x1,y1), away from (x2,y2), so its rim
		// passes through the start; with equal y values it moves straight left.
		if (y2 != y1) {
			double len = Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow((x2 - x1), 2));
			// 计算当y1与y2不等情况下的点
			double v1 = -(RADIUS *(x2 - x1))/ len;
			double v2 = -(RADIUS *(y2 - y1))/ len;
			point.x = (float) (x1 + v1);
			point.y = (float) (y1 + v2);
		} else {
			point.x = x1 - RADIUS;
			point.y = y1;
		}
		return point;
	}

	/**
	 * 计算两条等腰加股线上的点
	 */
	private PointF getCirclePointY2(float c, float y1, float y2, float x1, float x2, int width) {
		PointF point = new PointF();
		// Mirror of getCirclePointY: the centre moves one RADIUS beyond (x2,y2) along the
		// direction from (x1,y1), or straight right when the y values are equal.
		if (y2 != y1) {
			double len = Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow((x2 - x1), 2));
			double v1 = RADIUS *(x2 - x1)/ len;
			double v2 = RADIUS *(y2 - y1)/ len;
			point.x = (float) (x2 + v1);
			point.y = (float) (y2 + v2);
		} else {
			point.x = x2 + RADIUS ;
			point.y = y2;
		}
		return point;
	}
}
