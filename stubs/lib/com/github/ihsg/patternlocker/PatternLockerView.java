// Stand-in for the PatternLocker library's lock view (com.github.ihsg.patternlocker), which no
// registry here serves. Written from GestureSetAct's calls: a 3x3 grid of dots; a touch that
// moves over the cells collects their indexes 0..8 (each once) and hands them over on release.
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a 3x3 dot grid with lines joining hit cells in order. Each touch point maps to cell
 * row*3+col; a cell not yet visited is added and reported through onChange. Release calls
 * onComplete with a copy, then clears the grid and calls onClear.
 */
public class PatternLockerView extends View {
    private final List<Integer> hitList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternChangeListener listener;

    public PatternLockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
    }

    public void setOnPatternChangedListener(OnPatternChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 3f, h = getHeight() / 3f, r = Math.min(w, h) / 6;
        paint.setColor(Color.parseColor("#2196F3"));
        for (int i = 1; i < hitList.size(); i++) {
            int a = hitList.get(i - 1), b = hitList.get(i);
            canvas.drawLine(w * (a % 3 + 0.5f), h * (a / 3 + 0.5f), w * (b % 3 + 0.5f), h * (b / 3 + 0.5f), paint);
        }
        for (int i = 0; i < 9; i++) {
            paint.setColor(hitList.contains(i) ? Color.parseColor("#2196F3") : Color.GRAY);
            canvas.drawCircle(w * (i % 3 + 0.5f), h * (i / 3 + 0.5f), r, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hitList.clear();
                if (listener != null) listener.onStart(this);
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) listener.onComplete(this, new ArrayList<>(hitList));
                hitList.clear();
                if (listener != null) listener.onClear(this);
                invalidate();
                break;
        }
        return true;
    }

    private void hit(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) return;
        int col = (int) (x * 3 / getWidth()), row = (int) (y * 3 / getHeight());
        if (col < 0 || col > 2 || row < 0 || row > 2) return;
        int index = row * 3 + col;
        if (hitList.contains(index)) return;
        hitList.add(index);
        if (listener != null) listener.onChange(this, new ArrayList<>(hitList));
        invalidate();
    }
}
