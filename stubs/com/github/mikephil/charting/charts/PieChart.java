/*
 * Stand-in for MPAndroidChart's PieChart: a View that draws the data set's slices as a ring (or a
 * full pie without the hole) in the data set's colours, starting at the top and going clockwise,
 * with the gap between slices, the transparent circle round the hole and animateY's growing sweep.
 * It draws no value labels or centre text and handles no touch, so their setters do nothing.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Here this is a plain View; in MPAndroidChart, PieChart is a ViewGroup through Chart.
 */
public class PieChart extends View {
    /**
     * The description and legend can be configured, but onDraw draws neither, where the library's
     * chart draws both.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private PieData data;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float phaseY = 1f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** Radius of the hole, in percent of the chart's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    /** Nothing is drawn highlighted; this only redraws. */
    public void highlightValues(Highlight[] highs) {
        invalidate();
    }

    /** Grows the slices' sweep from nothing to full over the given time. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn here, while the library's chart shows its no-data text.
        if (data == null || data.getYValueSum() <= 0f) return;
        PieDataSet set = data.getDataSet();
        float density = getResources().getDisplayMetrics().density;
        float shift = 6f * density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - shift;
        if (radius <= 0f) return;
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float gap = (float) Math.toDegrees(set.getSliceSpace() * density / radius);
        float sum = data.getYValueSum();
        float angle = 270f;
        for (int i = 0; i < set.getEntries().size(); i++) {
            float value = set.getEntries().get(i).getValue();
            float sweep = 360f * value / sum * phaseY;
            float drawn = set.getEntries().size() > 1 ? Math.max(0f, sweep - gap) : sweep;
            paint.setColor(set.getColor(i));
            if (inner > 0f) {
                // a ring segment: a stroke centred between the hole and the rim
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(radius - inner);
                float mid = (radius + inner) / 2f;
                box.set(cx - mid, cy - mid, cx + mid, cy + mid);
                canvas.drawArc(box, angle + (sweep - drawn) / 2f, drawn, false, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                box.set(cx - radius, cy - radius, cx + radius, cy + radius);
                canvas.drawArc(box, angle + (sweep - drawn) / 2f, drawn, true, paint);
            }
            angle += sweep;
        }
        if (inner > 0f) {
            paint.setStyle(Paint.Style.FILL);
            float outer = radius * transparentCircleRadius / 100f;
            if (outer > inner && Color.alpha(transparentCircleColor) > 0) {
                // the half-transparent band just outside the hole
                paint.setColor(transparentCircleColor);
                paint.setAlpha(transparentCircleAlpha);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(outer - inner);
                float mid = (outer + inner) / 2f;
                box.set(cx - mid, cy - mid, cx + mid, cy + mid);
                canvas.drawArc(box, 0f, 360f, false, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (Color.alpha(holeColor) > 0) {
                paint.setColor(holeColor);
                canvas.drawCircle(cx, cy, inner, paint);
            }
        }
    }
}
