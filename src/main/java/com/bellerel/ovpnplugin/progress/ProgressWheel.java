/*
 * Draws a circular progress indicator. Two strokes share one bounding rectangle: a full grey rim,
 * then an accent arc that starts at the top and sweeps the progress value in degrees. Each setter
 * stores its value and calls invalidate, and onDraw repaints everything from the fields. The
 * progress text and description are centred horizontally in white, one line below the other.
 */
package com.bellerel.ovpnplugin.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bellerel.ovpnplugin.R;

/**
 * A progress circle: an arc of the given degrees over a plain rim, a progress text in the middle
 * and a description line below it.
 */
public class ProgressWheel extends View {

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private int mProgress = 0;
    private String mProgressText = "";
    private String mDescriptionText = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        mRimPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 12 dp, converted to pixels with the screen density.
        mRimPaint.setStrokeWidth(12 * density);
        mRimPaint.setColor(getResources().getColor(R.color.md_grey_500));

        // The bar copies the rim's style and width and differs only in colour.
        mBarPaint.set(mRimPaint);
        mBarPaint.setColor(getResources().getColor(R.color.accentColor));

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(20 * density);
    }

    /**
     * @param progress arc length in degrees, 0 to 360
     */
    public void setProgress(int progress) {
        // The value is stored as given, without clamping.
        mProgress = progress;
        invalidate();
    }

    public void setProgressText(String text) {
        mProgressText = text;
        invalidate();
    }

    public void setDescriptionText(String text) {
        mDescriptionText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by the stroke width so the stroke, which is centred on the oval's edge, stays
        // inside the view.
        float inset = mRimPaint.getStrokeWidth();
        // The rectangle follows the view's size, so a view that is not square draws an oval.
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);

        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // -90 degrees starts the arc at the top, and a positive sweep goes clockwise. A progress
        // of 90 fills the top-right quarter, and 360 closes the circle.
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // drawText places y on the baseline, so the progress text sits just above the centre. The
        // description's baseline is 1.5 text sizes lower, 30 dp at the 20 dp size.
        canvas.drawText(mProgressText, centerX, centerY, mTextPaint);
        canvas.drawText(mDescriptionText, centerX, centerY + mTextPaint.getTextSize() * 1.5f, mTextPaint);
    }
}
