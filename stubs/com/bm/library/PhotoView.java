// Stands for the PhotoView library's zoomable ImageView: once enabled, double tap and pinch zoom the picture, and a drag moves it.
package com.bm.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private boolean zoomEnabled;
    private float scale = 1f;
    private ScaleType fitScaleType;
    private Matrix baseMatrix;
    private Matrix zoomMatrix;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fitScaleType = getScaleType();
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    zoomMatrix.postTranslate(-dx, -dy);
                    boolean atEdge = applyZoom(dx);
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(!atEdge);
                    }
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Turns zooming on.
     */
    public void enable() {
        zoomEnabled = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix != null) {
            resetZoom();
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        if (zoomMatrix != null && scale == 1f) {
            fitScaleType = scaleType;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled || getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && scale > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (scale == 1f) {
            // The picture's fitted place is the start of the zoom.
            baseMatrix.set(getImageMatrix());
            zoomMatrix.reset();
            super.setScaleType(ScaleType.MATRIX);
        }
        // Each zoom step and each reset takes effect at once in this stub, while the library
        // animates them.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (newScale <= 1.01f) {
            resetZoom();
            return;
        }
        zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        applyZoom(0);
    }

    /**
     * Keeps the zoomed picture over the view (centred where it is smaller) and shows it. Returns
     * true when a horizontal move of dx has the picture against its edge, so the parent may take
     * the drag.
     */
    private boolean applyZoom(float dx) {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float width = getWidth();
        float height = getHeight();
        float shiftX;
        float shiftY;
        if (rect.width() <= width) {
            shiftX = (width - rect.width()) / 2 - rect.left;
        } else {
            shiftX = rect.left > 0 ? -rect.left : rect.right < width ? width - rect.right : 0;
        }
        if (rect.height() <= height) {
            shiftY = (height - rect.height()) / 2 - rect.top;
        } else {
            shiftY = rect.top > 0 ? -rect.top : rect.bottom < height ? height - rect.bottom : 0;
        }
        zoomMatrix.postTranslate(shiftX, shiftY);
        matrix.postTranslate(shiftX, shiftY);
        setImageMatrix(matrix);
        return (dx < 0 && rect.left + shiftX >= 0) || (dx > 0 && rect.right + shiftX <= width);
    }

    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        if (getScaleType() != fitScaleType) {
            super.setScaleType(fitScaleType);
        }
    }
}
