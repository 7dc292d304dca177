/*
 * Draws an opaque cover with a growing circular hole, a tip text line just above the circle, and
 * optionally a progress ring around it. onMeasure fixes the size, centre, radius and ring bounds,
 * and onDraw clips out a circle of the current circleRadius and fills the rest with the background
 * colour. While attached, a scheduled executor grows circleRadius every 20 ms as long as the view
 * is visible, until it reaches radius, and requests redraws from that background thread.
 * startCountDown and setTipText update state and ask for a redraw with postInvalidate.
 */
package com.ai.face.base.view;

import app.diagnostics.DisplayUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.ai.face.lib.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FaceCoverView extends View {

    public final String tag = "FaceVerifyView";

    /**
     * Used as the size whenever the measure spec is not EXACTLY.
     */
    public int width = 400;
    public int height = 400;

    public int radius;
    /**
     * Written by the UI thread on visibility changes and by the animation thread once the hole is
     * fully open, hence volatile.
     */
    public volatile boolean visible = false;
    /**
     * Starts at 0, so the cover is fully opaque until the animation grows the hole.
     */
    public volatile float circleRadius = 0;
    /**
     * The constructor replaces this with the attribute value, which defaults to 10 px.
     */
    public int circleMargin = 4;

    public String tipText;//提示语
    public int tipTextColor;
    public int tipTextSize;
    public int backgroundColor;

    public Point center = new Point();
    public float strokeWidth;
    public RectF arcRect = new RectF();
    public SweepGradient progressGradient;//进度条样式

    public ScheduledExecutorService animationExecutor;
    public Paint basePaint;    //底色画笔
    public Paint progressPaint;//进度条画笔
    public Paint textPaint;    //字体画笔

    public int startAngle = 270;//起始圆心角
    public int maxAngle = 360;//要画的最大圆心角
    /**
     * Sweep in degrees, from 0 up to maxAngle.
     */
    public float progressSweep = 0;//已画弧度

    public int[] gradientColors={0xFFFFFFFF, 0xFF13534C, 0xFFF44336, 0xFFFFEB3B, 0xFF2196F3, 0xFF009688};

    public int progressStartColor;
    public int progressEndColor;
    public boolean showProgress;


    public FaceCoverView(Context context) {
        this(context, null);
    }

    public FaceCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FaceView);
        circleMargin = typedArray.getDimensionPixelSize(R.styleable.FaceView_circle_margin, 10);
        tipTextColor = typedArray.getColor(R.styleable.FaceView_tip_text_color, Color.BLACK);
        tipTextSize = typedArray.getDimensionPixelSize(R.styleable.FaceView_tip_text_size, DisplayUtil.sp2px(context, 22));
        tipText = typedArray.getString(R.styleable.FaceView_tip_text);
        backgroundColor = typedArray.getColor(R.styleable.FaceView_background_color, getResources().getColor(R.color.white));

        progressStartColor = typedArray.getColor(R.styleable.FaceView_progress_start_color
                , getResources().getColor(R.color.half_grey));

        progressEndColor = typedArray.getColor(R.styleable.FaceView_progress_end_color
                , getResources().getColor(R.color.half_grey));

        showProgress = typedArray.getBoolean(R.styleable.FaceView_show_progress, true);
        typedArray.recycle();
        init(context);
    }

    /**
     * The progress fraction becomes degrees: 0.25 gives 90, and 1.2 gives 432, which is capped at
     * 360. When showProgress is false the sweep is stored but no redraw is requested.
     */
    public void startCountDown(float progress) {
        progressSweep = (progress) * 360.0f;
        if (showProgress) {
            if (progressSweep >= maxAngle) {
                progressSweep = maxAngle;
            }
            postInvalidate();
        }

    }

    /**
     * 计算中心、半径、闭环弧线RectF
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST and UNSPECIFIED specs keep the previous width and height, initially 400.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);


        center.x = width / 2;
        center.y = height / 2;

        // Example: 1080x1200 with margin 10 gives centre (540, 600) and radius 530. The arc rect
        // reaches half a stroke past the radius, so the ring's inner edge lies on the circle.
        radius = Math.min(center.x, center.y) - circleMargin;
        arcRect.left = center.x - radius - strokeWidth / 2;
        arcRect.top = center.y - radius - strokeWidth / 2;
        arcRect.right = center.x + radius + strokeWidth / 2;
        arcRect.bottom = center.y + radius + strokeWidth / 2;
        // Rebuilt on each measure because the sweep gradient is anchored at the centre.
        progressGradient = new SweepGradient(center.x, center.y, progressStartColor, progressEndColor);
    }


    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // INVISIBLE and GONE both stop the hole from growing.
        if (visibility == View.VISIBLE) {
            visible = true;
        } else {
            visible = false;
        }
    }


    /**
     * @return 圆环外边距的一半
     */
    public int getMargin() {
        return circleMargin / 2;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach creates a fresh executor, since detach shuts the previous one down.
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animationExecutor.shutdownNow();
    }


    /**
     * 绘制提示语，和进度条
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCover(canvas);
    }


    public void setTipText(String tipText) {
        this.tipText = tipText;
        postInvalidate();
    }

    public final void init(Context context) {

        setKeepScreenOn(true);
        // Set in the constructor through init, before onMeasure uses it for the ring bounds.
        strokeWidth = DisplayUtil.dp2px(context, 3);

        // 中心文字画笔
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(9);
        textPaint.setColor(tipTextColor);
        textPaint.setTextSize(tipTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 底层画笔，区分已画过的圆弧
        basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setColor(getResources().getColor(R.color.half_grey));
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeWidth(strokeWidth);
        basePaint.setStrokeCap(Paint.Cap.ROUND);

        // 上层画笔
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }


    public final void startAnimation() {
        animationExecutor = Executors.newSingleThreadScheduledExecutor();
        animationExecutor.scheduleWithFixedDelay(() -> {
            if (visible) {
                // With radius 530 the hole reaches full size on the 41st tick (533 clamped to
                // 530), about 0.9 s after attach. A radius of 0 means the view is not measured
                // yet, so no clamp applies.
                circleRadius += 13;
                if (circleRadius > radius && radius != 0) {
                    circleRadius = radius;
                    visible = false;
                }
            }
            // Redraws every 20 ms even when nothing changed, from attach until the executor is shut
            // down on detach.
            postInvalidate();
        }, 100, 20, TimeUnit.MILLISECONDS);
    }


    public final void drawCover(Canvas canvas) {
        canvas.save();
        drawBackground(canvas);
        drawTipText(canvas);
        if (showProgress) {
            drawProgress(canvas);
        }

        canvas.restore();
    }

    /**
     * 画背景
     */
    public final void drawBackground(Canvas canvas) {
        Path path = new Path();
        path.addCircle(center.x, center.y, circleRadius, Path.Direction.CW);

        // Removing the circle and then intersecting with the view bounds leaves only the area
        // outside the hole. The tip text and ring are drawn under the same clip, and drawCover's
        // restore undoes it.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.clipRect(0, 0, width, height);
        canvas.drawColor(backgroundColor);
    }

    /**
     * 画已画弧度和未画弧度
     */
    public final void drawProgress(Canvas canvas) {

        // Rotating 270 degrees moves angle 0 from the right to the top, so the ring starts at 12
        // o'clock and sweeps clockwise.
        canvas.rotate(startAngle, center.x, center.y);
        // A full grey ring is drawn first, and the gradient arc for the current sweep is drawn
        // over it.
        canvas.drawArc(arcRect, 0, maxAngle, false, basePaint);

        progressPaint.setShader(progressGradient);
        canvas.drawArc(arcRect, 0, progressSweep, false, progressPaint);
    }

    /**
     * 画提示语
     */
    public final void drawTipText(Canvas canvas) {
        if (TextUtils.isEmpty(tipText)) return;
        // The rect is used only for its horizontal centre, which equals width / 2; for example,
        // width 1080 and margin 10 give 540.
        int textViewWidth = width - circleMargin * 2;
        int top = center.y - radius;

        var fontMetrics = textPaint.getFontMetrics();
        var textHeight = fontMetrics.bottom - fontMetrics.top;

        var textViewRect = new Rect(circleMargin, (int) (top - textHeight), circleMargin + textViewWidth, top);
        // The baseline sits halfway up a band one text height tall that ends at the top of the
        // circle.
        canvas.drawText(tipText, textViewRect.centerX(), top - textHeight / 2, textPaint);

    }

}
