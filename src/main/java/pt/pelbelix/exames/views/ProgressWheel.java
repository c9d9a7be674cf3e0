/*
 * Keeps one degree value and repaints the arc from it: setProgress stores the value and schedules
 * a redraw, and onDraw sizes the stroke and bounds to the current view and padding.
 */
package pt.pelbelix.exames.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinner drawn as an arc that grows clockwise from the top, from 0 to 360 degrees.
 */
public class ProgressWheel extends View
{
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Volatile because setProgress may write it from another thread while onDraw reads it on the
     * UI thread.
     */
    private volatile int progress = 0;

    public ProgressWheel(Context context)
    {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(0xFF0099CC);
    }

    /**
     * Degrees of the arc, 0..360. Safe to call from any thread.
     */
    public void setProgress(int degrees)
    {
        progress = degrees;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A tenth of the smaller side, with bounds inset by half since strokes are centered on the
        // path: a 200 by 100 view gets a 10 pixel stroke inset 5.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float half = stroke / 2;
        barPaint.setStrokeWidth(stroke);
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // Start angle -90 is the top, so 90 degrees of progress draws a quarter ring ending at the
        // right.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
