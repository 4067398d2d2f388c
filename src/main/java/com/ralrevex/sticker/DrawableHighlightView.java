package com.ralrevex.sticker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.TextDrawable;

/**
 * A movable, resizable and rotatable drawable shown over an {@link ImageViewDrawableOverlay}.
 * Its rect is kept in bitmap coordinates (unrotated) and mapped to the screen through the image
 * view's matrix. When selected it draws its frame and knobs: delete at the top left, resize/rotate
 * at the bottom right and, when shown, the text anchor at the top right.
 */
public class DrawableHighlightView {

    public interface OnDeleteClickListener {
        void onDeleteClick();
    }

    public interface OnTextClickListener {
        void onTextClick();
    }

    static final int NONE = 0;
    static final int MOVE = 1;
    static final int GROW = 2;
    static final int DELETE = 3;
    static final int TEXT = 4;

    private static final int[] STATE_NORMAL = new int[0];
    private static final int[] STATE_FOCUSED = new int[]{android.R.attr.state_focused};

    private final View mView;
    private final Drawable mContent;
    private final Drawable mBackground;
    private final Drawable mDeleteKnob;
    private final Drawable mResizeKnob;
    private final Drawable mTextKnob;
    private final int mPadding;
    private final int mMinSize;
    private final boolean mMoveEnabled;
    private final boolean mResizeEnabled;
    private final boolean mRotateEnabled;

    private boolean mSelected;
    private boolean mFocused;
    private boolean mShowTextAnchor;
    private boolean mMaintainAspectRatio;

    /** bitmap to view */
    private final Matrix mMatrix = new Matrix();
    private final RectF mCropRect = new RectF();
    /** bitmap pixels per content pixel */
    private float mContentScaleX = 1f;
    private float mContentScaleY = 1f;
    private int mContentWidth;
    private int mContentHeight;
    private float mRotation;
    private int mAlpha = 255;

    private OnDeleteClickListener mDeleteClickListener;
    private OnTextClickListener mTextClickListener;

    /**
     * @param view  the view it is drawn in
     * @param styleId  a style with the AviaryDrawableHighlightView attributes
     * @param content  what is moved and resized
     * @param selected whether it starts selected
     */
    public DrawableHighlightView(View view, int styleId, Drawable content, boolean selected) {
        mView = view;
        mContent = content;
        mSelected = selected;
        TypedArray a = view.getContext().obtainStyledAttributes(styleId, styleableAttrs(view.getContext()));
        mBackground = a.getDrawable(R.styleable.AviaryDrawableHighlightView_android_background);
        mPadding = a.getDimensionPixelSize(R.styleable.AviaryDrawableHighlightView_android_padding, 0);
        mDeleteKnob = a.getDrawable(R.styleable.AviaryDrawableHighlightView_aviary_deleteDrawable);
        mResizeKnob = a.getDrawable(R.styleable.AviaryDrawableHighlightView_aviary_rotateDrawable);
        mTextKnob = a.getDrawable(R.styleable.AviaryDrawableHighlightView_aviary_textDrawable);
        mMinSize = a.getDimensionPixelSize(R.styleable.AviaryDrawableHighlightView_aviary_minSize, 0);
        mMoveEnabled = a.getBoolean(R.styleable.AviaryDrawableHighlightView_aviary_moveEnabled, true);
        mResizeEnabled = a.getBoolean(R.styleable.AviaryDrawableHighlightView_aviary_resizeEnabled, true);
        mRotateEnabled = a.getBoolean(R.styleable.AviaryDrawableHighlightView_aviary_rotateEnabled, true);
        a.recycle();
    }

    private static final String[] ATTR_NAMES = new String[]{"background", "padding", "aviary_deleteDrawable",
            "aviary_flipDrawable", "aviary_flipDrawableMirrored", "aviary_minSize", "aviary_moveEnabled",
            "aviary_resizeEdgeMode", "aviary_resizeEnabled", "aviary_rotateDrawable", "aviary_rotateEnabled",
            "aviary_tallDrawable", "aviary_textDrawable", "aviary_thinDrawable"};

    /**
     * R.styleable.AviaryDrawableHighlightView with the app's own attrs given the ids the packaged
     * resources have for their names (the resource build cannot keep R.java's attr ids); the
     * R.styleable indices stay valid.
     */
    private static int[] styleableAttrs(Context context) {
        int[] attrs = R.styleable.AviaryDrawableHighlightView.clone();
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i] >>> 24 == 0x7f) {
                attrs[i] = context.getResources().getIdentifier(ATTR_NAMES[i], "attr", context.getPackageName());
            }
        }
        return attrs;
    }

    /**
     * @param m                   the image view's matrix (bitmap to view)
     * @param imageRect           the view's rect
     * @param cropRect            the content's rect in bitmap coordinates
     * @param maintainAspectRatio whether a resize without rotation keeps the content's proportions
     */
    public void setup(Context context, Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        mMatrix.set(m);
        mCropRect.set(cropRect);
        mMaintainAspectRatio = maintainAspectRatio;
        mRotation = 0;
        mContentWidth = mContent.getIntrinsicWidth();
        mContentHeight = mContent.getIntrinsicHeight();
        mContentScaleX = mContentWidth > 0 ? cropRect.width() / mContentWidth : 1f;
        mContentScaleY = mContentHeight > 0 ? cropRect.height() / mContentHeight : mContentScaleX;
        if (mContentWidth <= 0) mContentScaleX = mContentScaleY;
        invalidate();
    }

    /** A new image matrix, e.g. after a zoom; the rect stays where it is on the bitmap. */
    void setMatrix(Matrix m) {
        mMatrix.set(m);
    }

    Matrix getMatrix() {
        return mMatrix;
    }

    public Drawable getContent() {
        return mContent;
    }

    public void showTextAnchor(boolean value) {
        mShowTextAnchor = value;
        invalidate();
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
        invalidate();
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mDeleteClickListener = listener;
    }

    public void setOnTextClickListener(OnTextClickListener listener) {
        mTextClickListener = listener;
    }

    void fireDeleteClick() {
        if (mDeleteClickListener != null) mDeleteClickListener.onDeleteClick();
    }

    void fireTextClick() {
        if (mTextClickListener != null) mTextClickListener.onTextClick();
    }

    /** The unrotated rect of the content in bitmap coordinates. */
    public RectF getCropRectF() {
        syncContentSize();
        return new RectF(mCropRect);
    }

    /** Rotates bitmap coordinates by {@link #getRotation()} around the rect's center. */
    public Matrix getCropRotationMatrix() {
        syncContentSize();
        Matrix m = new Matrix();
        m.postRotate(mRotation, mCropRect.centerX(), mCropRect.centerY());
        return m;
    }

    /** Clockwise rotation in degrees. */
    public float getRotation() {
        return mRotation;
    }

    /** The opacity (0..255) of the content. */
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidate();
    }

    public int getAlpha() {
        return mAlpha;
    }

    /** The text colour of text content; 0 for content without one. */
    public int getColor() {
        return mContent instanceof TextDrawable ? ((TextDrawable) mContent).getTextColor() : 0;
    }

    /** The content's unrotated rect on the screen. */
    RectF getDisplayRect() {
        syncContentSize();
        RectF r = new RectF();
        mMatrix.mapRect(r, mCropRect);
        return r;
    }

    /** Text typed into the content changes its size: the rect follows, at the same scale and center. */
    private void syncContentSize() {
        int w = mContent.getIntrinsicWidth();
        int h = mContent.getIntrinsicHeight();
        if (w == mContentWidth && h == mContentHeight) return;
        mContentWidth = w;
        mContentHeight = h;
        if (w < 0 || h < 0) return;
        float cx = mCropRect.centerX();
        float cy = mCropRect.centerY();
        float hw = w * mContentScaleX / 2f;
        float hh = h * mContentScaleY / 2f;
        mCropRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
    }

    public void draw(Canvas canvas) {
        RectF r = getDisplayRect();
        int save = canvas.save();
        canvas.rotate(mRotation, r.centerX(), r.centerY());
        if (mSelected && mBackground != null) {
            mBackground.setState(mFocused ? STATE_FOCUSED : STATE_NORMAL);
            mBackground.setBounds(Math.round(r.left) - mPadding, Math.round(r.top) - mPadding,
                    Math.round(r.right) + mPadding, Math.round(r.bottom) + mPadding);
            mBackground.draw(canvas);
        }
        mContent.setBounds(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
        // the opacity is shown here only: the content itself stays opaque, so a picture made
        // from it does not carry it twice once a filter applies getAlpha()
        int layer = canvas.saveLayerAlpha(r, mAlpha);
        mContent.draw(canvas);
        canvas.restoreToCount(layer);
        if (mSelected) {
            r.inset(-mPadding, -mPadding);
            drawKnob(canvas, mDeleteKnob, r.left, r.top);
            if (mResizeEnabled || mRotateEnabled) drawKnob(canvas, mResizeKnob, r.right, r.bottom);
            if (mShowTextAnchor) drawKnob(canvas, mTextKnob, r.right, r.top);
        }
        canvas.restoreToCount(save);
    }

    private static void drawKnob(Canvas canvas, Drawable knob, float x, float y) {
        if (knob == null) return;
        knob.setBounds(knobRect(knob, x, y));
        knob.draw(canvas);
    }

    private static Rect knobRect(Drawable knob, float x, float y) {
        int hw = knob.getIntrinsicWidth() / 2;
        int hh = knob.getIntrinsicHeight() / 2;
        return new Rect(Math.round(x) - hw, Math.round(y) - hh, Math.round(x) + hw, Math.round(y) + hh);
    }

    private static boolean onKnob(Drawable knob, float x, float y, float[] p) {
        return knob != null && knobRect(knob, x, y).contains(Math.round(p[0]), Math.round(p[1]));
    }

    /** What a touch at view point x,y takes hold of: NONE, MOVE, GROW, DELETE or TEXT. */
    int getHit(float x, float y) {
        RectF r = getDisplayRect();
        float[] p = new float[]{x, y};
        Matrix unrotate = new Matrix();
        unrotate.setRotate(-mRotation, r.centerX(), r.centerY());
        unrotate.mapPoints(p);
        r.inset(-mPadding, -mPadding);
        if (mSelected) {
            if (onKnob(mDeleteKnob, r.left, r.top, p)) return DELETE;
            if (mShowTextAnchor && onKnob(mTextKnob, r.right, r.top, p)) return TEXT;
            if ((mResizeEnabled || mRotateEnabled) && onKnob(mResizeKnob, r.right, r.bottom, p)) return GROW;
        }
        return r.contains(p[0], p[1]) ? MOVE : NONE;
    }

    /** Moves the content by dx,dy view pixels. */
    void moveBy(float dx, float dy) {
        if (!mMoveEnabled) return;
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        float[] v = new float[]{dx, dy};
        inverse.mapVectors(v);
        mCropRect.offset(v[0], v[1]);
        invalidate();
    }

    /**
     * The resize knob dragged from x0,y0 to x1,y1 (view pixels): with rotation on it turns the
     * content around its center by the angle swept and scales it by the change of distance; with
     * rotation off it scales each side by the change along it (both alike when the aspect ratio is
     * kept). Neither side becomes smaller on the screen than the style's minimum size.
     */
    void growBy(float x0, float y0, float x1, float y1) {
        RectF r = getDisplayRect();
        float cx = r.centerX();
        float cy = r.centerY();
        float sx;
        float sy;
        if (mRotateEnabled) {
            double swept = Math.atan2(y1 - cy, x1 - cx) - Math.atan2(y0 - cy, x0 - cx);
            mRotation = (float) ((mRotation + Math.toDegrees(swept)) % 360.0);
            double d0 = Math.hypot(x0 - cx, y0 - cy);
            sx = sy = d0 > 0 && mResizeEnabled ? (float) (Math.hypot(x1 - cx, y1 - cy) / d0) : 1f;
        } else if (mResizeEnabled) {
            float[] p = new float[]{x0, y0, x1, y1};
            Matrix unrotate = new Matrix();
            unrotate.setRotate(-mRotation, cx, cy);
            unrotate.mapPoints(p);
            sx = p[0] != cx ? Math.abs(p[2] - cx) / Math.abs(p[0] - cx) : 1f;
            sy = p[1] != cy ? Math.abs(p[3] - cy) / Math.abs(p[1] - cy) : 1f;
            if (mMaintainAspectRatio) sx = sy = Math.max(sx, sy);
        } else {
            return;
        }
        if (r.width() > 0 && r.width() * sx < mMinSize) sx = mMinSize / r.width();
        if (r.height() > 0 && r.height() * sy < mMinSize) sy = mMinSize / r.height();
        if (mMaintainAspectRatio || mRotateEnabled) sx = sy = Math.max(sx, sy);
        float hw = mCropRect.width() * sx / 2f;
        float hh = mCropRect.height() * sy / 2f;
        float bx = mCropRect.centerX();
        float by = mCropRect.centerY();
        mCropRect.set(bx - hw, by - hh, bx + hw, by + hh);
        mContentScaleX *= sx;
        mContentScaleY *= sy;
        invalidate();
    }

    void invalidate() {
        mView.invalidate();
    }
}
