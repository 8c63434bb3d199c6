/*
 * Keeps its own image matrix and zoom level: fit() puts the whole image at zoom 1, centred, each
 * time a bitmap is set or the view is resized. The ScaleGestureDetector scales that matrix around
 * the pinch focus and keeps the total zoom between 1 and MAX_ZOOM. onTouchEvent turns one-finger
 * moves into translations only while zoomed, and tells the parent whether it may intercept.
 * matrix, zoom and lastX/lastY are shared by the gesture callback, onTouchEvent and fit().
 */
package bravivel.belita;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows the whole image centred, zooms it with a pinch (up to four times) and
 * lets one finger drag it while it is zoomed. A zoomed image keeps the drag from the pager.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Holds the fit transform, then every pinch scale and drag translation after it; fit() is the
     * only reset.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Product of the pinch factors applied since the last fit, relative to the fitted size; 1
     * means fitted.
     */
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only in MATRIX mode does setImageMatrix decide how the drawable is drawn.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped to [1/zoom, MAX_ZOOM/zoom], so zoom * factor stays within
                // [1, 4]. For example, at zoom 3 a detector factor of 1.5 becomes 4/3 and zoom
                // becomes exactly 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // The 0.001 margin absorbs float rounding. Snapping back through fit() also
                // discards any drag offset, so the image is centred again.
                if (zoom <= 1.001f) {
                    fit();
                } else {
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The fit rectangle depends on the view size. Before layout the size is 0, and fit() falls
        // back to the identity matrix.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so isInProgress() below reflects this same event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on from a finger that stays down, so the image does not jump.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The last position is updated even when no drag happens, so a drag after a pinch
                // starts from where the finger is now.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // While zoomed the pager may not take the gesture; at zoom 1 it can swipe pages.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        return true;
    }

    /** Fits the whole image into the view, centred, at zoom 1. */
    private void fit() {
        zoom = 1f;
        matrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales uniformly so the whole image fits, then centres it. For example, a
            // 1000x500 image in a 500x800 view is scaled by 0.5 to 500x250 and moved down 275.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }
}
