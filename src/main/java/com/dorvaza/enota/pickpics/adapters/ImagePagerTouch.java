/*
 * Shows one picture fitted and centred in the view. A pinch zooms it between 1x and 4x around the
 * fingers, and a one-finger drag moves it while zoomed. All drawing goes through one shared
 * matrix: pasTengah resets it whenever the bitmap or the view size changes, the scale listener
 * multiplies onto it, and onTouchEvent adds translations. skala tracks the zoom relative to the
 * fitted state, so the clamp and the pan check agree. While zoomed, the parent is told not to
 * intercept touches.
 */
package com.dorvaza.enota.pickpics.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Preview image of the pager: fits the picture, pinch zooms (1x-4x) and pans while zoomed. */
public class ImagePagerTouch extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector skalaDetector;
    private float skala = 1f;
    private float lastX, lastY;

    public ImagePagerTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        skalaDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamps the running total, not the step: at skala 3.5 with a factor of 1.5 the
                // target 5.25 becomes 4, so f = 4 / 3.5 ≈ 1.14.
                float f = Math.max(1f, Math.min(4f, skala * d.getScaleFactor())) / skala;
                skala *= f;
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        pasTengah();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pasTengah();
    }

    private void pasTengah() {
        Drawable d = getDrawable();
        // Returns early until the view has a width and the drawable a size; onSizeChanged calls
        // again once layout gives the view its size.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        skala = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        skalaDetector.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && skala > 1f && !skalaDetector.isInProgress()) {
            matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
            setImageMatrix(matrix);
        }
        // After ACTION_POINTER_UP for index 0, that index still holds the lifted finger, so index
        // 1 is read to keep lastX and lastY on the finger that stays and avoid a jump on the next
        // move.
        int i = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == 0 ? 1 : 0;
        lastX = e.getX(i);
        lastY = e.getY(i);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(skala > 1f);
        return true;
    }
}
