/*
 * Round progress indicator: a grey ring, an arc over it for the progress out of 100 and the
 * percentage in the middle. setProgress may be called from any thread.
 */
package zennezo.com.cn.manager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class XCRoundProgressBar extends View {
    private static final int MAX = 100;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();
    private int roundColor = 0xffdddddd;
    private int roundProgressColor = Color.WHITE;
    private int textColor = Color.WHITE;
    /**
     * Volatile because setProgress may write it from a worker thread while onDraw reads it on the
     * UI thread.
     */
    private volatile int progress = 0;

    public XCRoundProgressBar(Context context) {
        this(context, null);
    }

    public XCRoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XCRoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the progress, kept between 0 and 100, and asks for a redraw; safe off the UI thread.
     */
    public void setProgress(int progress) {
        // Out-of-range values are clamped, not rejected: setProgress(150) stores 100 and
        // setProgress(-5) stores 0.
        if (progress < 0)
            progress = 0;
        if (progress > MAX)
            progress = MAX;
        this.progress = progress;
        // postInvalidate, unlike invalidate, may be called off the UI thread; it schedules onDraw
        // there.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int size = Math.min(width, height);
        // Before layout the view can measure zero, leaving nothing to draw.
        if (size <= 0)
            return;
        // The stroke is a tenth of the shorter side, at least 2 px, and the radius then subtracts
        // half the stroke so the ring stays inside the view: size 200 gives stroke 20 and radius
        // 90.
        float roundWidth = Math.max(2f, size / 10f);
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = size / 2f - roundWidth / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(roundProgressColor);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Starting at -90 degrees places the arc's start at twelve o'clock; progress 25 sweeps 90
        // degrees clockwise.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

        // The shared paint must return to fill style, or the percentage would be drawn as outlined
        // glyphs.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their average from cy centres
        // the text vertically on the ring's centre.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(progress + "%", cx, baseline, paint);
    }
}
