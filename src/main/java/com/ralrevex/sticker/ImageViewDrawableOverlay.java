/*
 * Draws a list of highlight views over a zoomable image and routes touches to them before the
 * image gets them. A DOWN that lands on a highlight selects it and claims the gesture in
 * mMotionView, so later events go to that highlight and not to the pan and zoom of the superclass;
 * a DOWN elsewhere falls through to the superclass. Each change of the image matrix is passed on
 * to every highlight so that it follows the picture. Content drawables get this view as their
 * callback when added, so their own invalidations redraw the whole view.
 */
package com.ralrevex.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.aviary.android.feather.library.services.drag.DragView;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's image view with {@link DrawableHighlightView}s drawn over it. A touch on a highlight
 * selects it; dragging its body moves it, dragging its resize knob scales and turns it, a tap on
 * its delete knob or text anchor calls its listeners and a tap on its body is reported as a click.
 * Touches elsewhere pan and zoom the image as in {@link ImageViewTouch2}.
 */
public class ImageViewDrawableOverlay extends ImageViewTouch2 implements DropTarget {

    /**
     * onFocusChange comes from setSelectedHighlightView, and either argument may be null; onDown
     * comes after the touched highlight is selected; onMove comes once per applied drag step past
     * the touch slop; onClick comes only for a tap on the body.
     */
    public interface OnDrawableEventListener {
        void onFocusChange(DrawableHighlightView newFocus, DrawableHighlightView oldFocus);

        void onDown(DrawableHighlightView view);

        void onMove(DrawableHighlightView view);

        void onClick(DrawableHighlightView view);
    }

    /**
     * Kept in the order added, which is also drawing order; hit testing walks it from the end so
     * the last added wins among overlapping views.
     */
    private final List<DrawableHighlightView> mOverlayViews = new ArrayList<DrawableHighlightView>();
    /**
     * The selected highlight, or null; it is hit-tested first and drawn last, so it sits above the
     * others.
     */
    private DrawableHighlightView mOverlayView;
    private OnDrawableEventListener mDrawableListener;
    private DropTargetListener mDropTargetListener;
    private boolean mForceSingleSelection = true;
    private boolean mScaleWithContent = true;

    /**
     * The highlight owning the current gesture; null means the gesture belongs to the image, or
     * none is running.
     */
    private DrawableHighlightView mMotionView;
    /**
     * The part of mMotionView hit at DOWN, which decides what MOVE and UP do.
     */
    private int mMotionHit;
    private float mDownX, mDownY, mLastX, mLastY;
    /**
     * Becomes true once the finger has gone mTouchSlop from the DOWN point, and stays true for the
     * gesture; only gestures where it stays false count as taps.
     */
    private boolean mMoved;
    /**
     * Scaled touch slop in pixels, read once from the platform for this context.
     */
    private final int mTouchSlop;

    public ImageViewDrawableOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewDrawableOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDrawableEventListener(OnDrawableEventListener listener) {
        mDrawableListener = listener;
    }

    @Override
    public void setDropTargetListener(DropTargetListener listener) {
        mDropTargetListener = listener;
    }

    @Override
    public boolean onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset,
                          DragView dragView, Object dragInfo) {
        // With no listener, or one that refuses, the drop is not taken and onDrop is never called
        // on the listener.
        if (mDropTargetListener == null
                || !mDropTargetListener.acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo)) {
            return false;
        }
        mDropTargetListener.onDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
        return true;
    }

    /** When true a selection stays once made; when false a touch outside every highlight clears it. */
    public void setForceSingleSelection(boolean value) {
        mForceSingleSelection = value;
    }

    /**
     * When true the highlights zoom and pan with the image; when false they pan with it but keep
     * their size on the screen.
     */
    public void setScaleWithContent(boolean value) {
        mScaleWithContent = value;
    }

    public void addHighlightView(DrawableHighlightView hv) {
        mOverlayViews.add(hv);
        // The content now invalidates through this view; see invalidateDrawable.
        hv.getContent().setCallback(this);
        invalidate();
    }

    public void removeHighlightView(DrawableHighlightView hv) {
        // Only a view that was in the list is detached; the selection and the running gesture are
        // dropped with it, but onFocusChange is not sent.
        if (mOverlayViews.remove(hv)) {
            hv.getContent().setCallback(null);
            if (mOverlayView == hv) mOverlayView = null;
            if (mMotionView == hv) mMotionView = null;
            invalidate();
        }
    }

    /**
     * Every content callback is cleared before the list is emptied, so no removed drawable can
     * still invalidate this view.
     */
    public void clearOverlays() {
        for (DrawableHighlightView hv : mOverlayViews) {
            hv.getContent().setCallback(null);
        }
        mOverlayViews.clear();
        mOverlayView = null;
        mMotionView = null;
        invalidate();
    }

    public int getHighlightCount() {
        return mOverlayViews.size();
    }

    public DrawableHighlightView getHighlightViewAt(int index) {
        // Index is in add order and must be from 0 to getHighlightCount() - 1, or the list throws.
        return mOverlayViews.get(index);
    }

    /**
     * Picking the already selected view does nothing and sends no event; null clears the
     * selection. The view is not checked against the list.
     */
    public void setSelectedHighlightView(DrawableHighlightView hv) {
        DrawableHighlightView old = mOverlayView;
        if (old == hv) return;
        if (old != null) old.setSelected(false);
        if (hv != null) hv.setSelected(true);
        mOverlayView = hv;
        if (mDrawableListener != null) mDrawableListener.onFocusChange(hv, old);
        invalidate();
    }

    @Override
    protected void onImageMatrixChanged() {
        super.onImageMatrixChanged();
        // the super constructors may get here before the fields are set
        if (mOverlayViews == null) return;
        Matrix m = getImageViewMatrix();
        for (DrawableHighlightView hv : mOverlayViews) {
            if (mScaleWithContent) {
                hv.setMatrix(m);
            } else {
                // the old matrix's scale is kept, with the new translation applied to the same
                // bitmap point under the rect's center
                RectF crop = hv.getCropRectF();
                float[] c = new float[]{crop.centerX(), crop.centerY()};
                m.mapPoints(c);
                Matrix keep = new Matrix(hv.getMatrix());
                float[] old = new float[]{crop.centerX(), crop.centerY()};
                keep.mapPoints(old);
                keep.postTranslate(c[0] - old[0], c[1] - old[1]);
                hv.setMatrix(keep);
            }
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Until the list exists this defers to the superclass; afterwards each content drawable
        // counts as this view's own.
        if (mOverlayViews == null) return super.verifyDrawable(who);
        for (DrawableHighlightView hv : mOverlayViews) {
            if (hv.getContent() == who) return true;
        }
        return super.verifyDrawable(who);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (mOverlayViews == null) {
            super.invalidateDrawable(who);
            return;
        }
        for (DrawableHighlightView hv : mOverlayViews) {
            // rotated content reaches past its bounds: redraw the whole view
            if (hv.getContent() == who) {
                invalidate();
                return;
            }
        }
        super.invalidateDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawableHighlightView hv : mOverlayViews) {
            // The selected view is skipped here and drawn after the loop so it lands on top.
            if (hv != mOverlayView) hv.draw(canvas);
        }
        // The contains check keeps a selection that is not in the list from being drawn.
        if (mOverlayView != null && mOverlayViews.contains(mOverlayView)) mOverlayView.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMotionView = null;
                DrawableHighlightView target = null;
                // If no view is hit, hit is left as NONE by the last check.
                int hit = DrawableHighlightView.NONE;
                if (mOverlayView != null) {
                    hit = mOverlayView.getHit(x, y);
                    if (hit != DrawableHighlightView.NONE) target = mOverlayView;
                }
                // The selected view was already tested, so this loop only runs when it missed; it
                // stops at the first hit from the end.
                for (int i = mOverlayViews.size() - 1; target == null && i >= 0; i--) {
                    hit = mOverlayViews.get(i).getHit(x, y);
                    if (hit != DrawableHighlightView.NONE) target = mOverlayViews.get(i);
                }
                if (target != null) {
                    setSelectedHighlightView(target);
                    mMotionView = target;
                    mMotionHit = hit;
                    mDownX = mLastX = x;
                    mDownY = mLastY = y;
                    mMoved = false;
                    if (mDrawableListener != null) mDrawableListener.onDown(target);
                    // Returning true claims the stream, so the superclass sees none of this
                    // gesture.
                    return true;
                }
                // The DOWN is then left to the superclass for pan and zoom.
                if (!mForceSingleSelection) setSelectedHighlightView(null);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotionView != null) {
                    // mLastX and mLastY stay at the DOWN point during the slop, so the first
                    // applied step covers the whole distance: with slop 16, DOWN (100, 100) and
                    // MOVE (112, 116), hypot is 20 and moveBy(12, 16) runs.
                    if (!mMoved && Math.hypot(x - mDownX, y - mDownY) < mTouchSlop) return true;
                    mMoved = true;
                    if (mMotionHit == DrawableHighlightView.MOVE) {
                        mMotionView.moveBy(x - mLastX, y - mLastY);
                    } else if (mMotionHit == DrawableHighlightView.GROW) {
                        mMotionView.growBy(mLastX, mLastY, x, y);
                    }
                    mLastX = x;
                    mLastY = y;
                    if (mDrawableListener != null) mDrawableListener.onMove(mMotionView);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMotionView != null) {
                    // The gesture owner is cleared before any callback runs, so the next DOWN
                    // starts fresh whatever the callbacks do.
                    DrawableHighlightView view = mMotionView;
                    mMotionView = null;
                    // CANCEL, or an UP after a drag, ends the gesture with no tap event; a tap on
                    // the GROW knob fires nothing either.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && !mMoved) {
                        if (mMotionHit == DrawableHighlightView.DELETE) {
                            view.fireDeleteClick();
                        } else if (mMotionHit == DrawableHighlightView.TEXT) {
                            view.fireTextClick();
                        } else if (mMotionHit == DrawableHighlightView.MOVE && mDrawableListener != null) {
                            mDrawableListener.onClick(view);
                        }
                    }
                    invalidate();
                    return true;
                }
                break;
            default:
                // Other actions, such as extra pointers, are swallowed while a highlight owns the
                // gesture.
                if (mMotionView != null) return true;
        }
        return super.onTouchEvent(event);
    }
}
