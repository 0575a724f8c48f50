/*
 * Draws the bar as a grey line with two dots. Each down or move event snaps the nearer pin to the
 * touched tick, and a tie goes to the left pin only when the touch is at or left of it. A pin
 * never crosses the other. The listener hears only real changes.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the material range bar library (not served here): a bar of evenly spaced ticks
 * with a left and a right pin that a touch moves, each labelled with its tick's value.
 */
public class RangeBar extends View {

    private static final float PIN_RADIUS = 24;

    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex;

    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    /**
     * The attrs argument goes only to View, unlike the library, which reads its own XML attributes
     * (ticks, colours and pins) from it.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.GRAY);
        barPaint.setStrokeWidth(6);
        pinPaint.setColor(Color.rgb(0xFF, 0x40, 0x81));
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(20);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        resetPins();
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private void resetPins() {
        leftIndex = 0;
        rightIndex = getTickCount() - 1;
        invalidate();
    }

    private int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    private String getTickValue(int index) {
        return String.valueOf(Math.round(tickStart + index * tickInterval));
    }

    private float getBarLeft() {
        return getPaddingLeft();
    }

    private float getBarWidth() {
        return getWidth() - getPaddingRight() - getBarLeft();
    }

    private float getTickX(int index) {
        return getBarLeft() + getBarWidth() * index / Math.max(1, getTickCount() - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        float fraction = (event.getX() - getBarLeft()) / getBarWidth();
        int index = Math.round(fraction * (getTickCount() - 1));
        index = Math.max(0, Math.min(getTickCount() - 1, index));

        int leftDistance = Math.abs(index - leftIndex);
        int rightDistance = Math.abs(index - rightIndex);
        int newLeft = leftIndex;
        int newRight = rightIndex;
        if (leftDistance < rightDistance || (leftDistance == rightDistance && index <= leftIndex)) {
            newLeft = Math.min(index, rightIndex);
        } else {
            newRight = Math.max(index, leftIndex);
        }

        if (newLeft != leftIndex || newRight != rightIndex) {
            leftIndex = newLeft;
            rightIndex = newRight;
            invalidate();
            if (listener != null) {
                listener.onRangeChangeListener(this, leftIndex, rightIndex,
                        getTickValue(leftIndex), getTickValue(rightIndex));
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barY = getHeight() - getPaddingBottom() - PIN_RADIUS;
        canvas.drawLine(getBarLeft(), barY, getBarLeft() + getBarWidth(), barY, barPaint);
        for (int index : new int[]{leftIndex, rightIndex}) {
            float x = getTickX(index);
            canvas.drawCircle(x, barY, PIN_RADIUS / 2, pinPaint);
            String label = getTickValue(index);
            if (formatter != null) {
                label = formatter.format(label);
            }
            // Kept inside the view, so the labels of pins at either end are not cut off.
            float halfLabel = labelPaint.measureText(label) / 2;
            float labelX = Math.max(halfLabel, Math.min(getWidth() - halfLabel, x));
            canvas.drawText(label, labelX, barY - PIN_RADIUS, labelPaint);
        }
    }
}
