/*
 * Places an editable text sticker over the photo being processed and, on OK, turns it into a
 * sticker filter. When the panel shows, a TextDrawable inside a DrawableHighlightView is added to
 * the overlay image view, and a hidden edit field's TextWatcher copies typed text into it. The
 * opacity and color bars, the font dialog and the filter builders all act on the shared hv field.
 * On OK, onApplyCurrent renders the text into a PNG under the external files directory, works out
 * center, scale and angle relative to the bitmap, and queues a StickerFilter in one of two process
 * orders.
 */
package com.ralrevex.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.aviary.android.feather.library.graphics.drawable.EditableDrawable;
import com.aviary.android.feather.library.graphics.drawable.StickerDrawable;
import com.aviary.android.feather.library.utils.MatrixUtils;
import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.FontListAdapter;
import com.ralrevex.TextDrawable;
import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.core.Filter;
import com.ralrevex.core.filters.StickerFilter;
import com.ralrevex.lib.ExceptionHandler;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.LauncherItemView;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.bars.BarTypes;
import com.ralrevex.panels.okcancel.IOkCancelListener;
import com.ralrevex.panels.okcancel.OKCancelBarsPanel;
import com.ralrevex.service.base.BaseService;
import com.ralrevex.service.base.IService;
import com.ralrevex.service.base.ServicesManager;
import com.ralrevex.sticker.DrawableHighlightView;
import com.ralrevex.sticker.ImageViewDrawableOverlay;
import com.ralrevex.sticker.ImageViewTouch2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class TextService extends BaseService {

    protected Context context;
    /**
     * Highlight view of the current text. addTextSticker or setDrawableHighlightView sets it; the
     * bar listener, the font dialog and getFilter read it.
     */
    protected DrawableHighlightView hv;
    protected ImageViewTouch2 mImageView;
    protected WeakReference<ApplicationInfo> applicationInfo;
    protected WeakReference<Resources> resources;
    protected String packageName;
    protected PackageManager packageManager;
    /**
     * Only onLocked reads this; while it is null or empty, a locked OK applies the text just as an
     * unlocked one does.
     */
    protected List<String> productIds;
    protected String stickerName;
    protected DrawableHighlightView.OnDeleteClickListener onDeleteClickListener;
    /**
     * Display names made from the same asset listing as fileNames, so index i in both arrays names
     * the same font; both go to the font adapter together.
     */
    private String[] fonts;
    private String[] fileNames;
    /**
     * Kept so the previous watcher can be detached before a new one is attached, leaving exactly
     * one drawable fed by the edit field.
     */
    private TextWatcher textWatcher = null;
    /**
     * Checked row of the font dialog; -1 checks no row, and each new text sticker resets it.
     */
    private int choosedFontPosition = -1;
    public final String DEFAULT_TEXT = "Text";
    /**
     * Static, so it keeps counting across instances in the process; each OK takes the next value
     * and gets a new PNG file name.
     */
    private static int textTempNumber;

    public TextService(ChooseProcessingActivity chooseProcessing, PanelManager panelManager, String action, String actionGroup) {
        setChooseProcessing(chooseProcessing);
        setPanelManager(panelManager);
        this.setActionGroup(actionGroup);
        this.setAction(action);

        this.context = chooseProcessing;
        // Later code casts this view to ImageViewDrawableOverlay in many places, so the view with
        // this id must be one.
        mImageView = (ImageViewDrawableOverlay) chooseProcessing.findViewById(R.id.image_overlay);
        this.packageName = context.getPackageName();
        this.packageManager = context.getPackageManager();

    }

    @Override
    public ButtonPanel.OnStateListener getOnStateListener() {
        return new ButtonPanel.OnStateListener() {
            @Override
            public void onShow(List<LauncherItemView> views) {
                chooseProcessing.hideRemoveAdsButton();
                ServicesManager.instance().setCurrentService(TextService.this);
                // A null crop rect makes addTextSticker size the box from the drawable's own text
                // size and center it when it is too big for the view.
                addTextSticker(null);
                ((OKCancelBarsPanel) panelManager.getPanel("Text")).hideHairColorBar();
            }

            @Override
            public void onHide() {
            }
        };
    }

    @Override
    public ButtonPanel.OnItemListener getOnItemListener() {
        return null;
    }

    @Override
    public IOkCancelListener getOkCancelListener() {
        return new IOkCancelListener() {

            @Override
            public void onOK() {
                // The path is the external files dir plus "/assets/sd/", a fixed prefix, the
                // counter and ".png". addStickerFilter later strips the same directory prefix, so
                // the filter keeps only the file name.
                onApplyCurrent(chooseProcessing.getExternalFilesDir(null).toString() + "/assets/sd/" + "stickerName" + (textTempNumber++) + ".png");
                // Runs after onApplyCurrent has queued the filter, so processing sees the new
                // text.
                chooseProcessing.processImage();
                StickerService.checkUndoRedoActive(chooseProcessing);
            }

            @Override
            public void onLocked(boolean isLocked) {
                // Unlocked, or locked with no product ids: apply, then leave the panel.
                if (!isLocked || productIds == null || productIds.size() == 0) {
                    onOK();
                    panelManager.upLevel();
                    return;
                }
                if (productIds != null) {
                    for (String name : productIds) {
                        ;
                    }
                }
            }

            @Override
            public void onCancel() {
                ((ImageViewDrawableOverlay) mImageView).clearOverlays();
                panelManager.upLevel();
            }

            @Override
            public void onChangeFromUser(Object... params) {
            }

            @Override
            public void onChange(Object... params) {
                try {
                    // params[1] must be a BarTypes and params[2] an Integer. A wrong type throws
                    // ClassCastException, which the catch swallows, so the change is ignored.
                    BarTypes barTypes = (BarTypes) params[1];
                    int progress = (int) params[2];
                    if (barTypes == BarTypes.OPACITY) {
                        if (hv != null) {
                            // Opacity progress becomes the highlight view's alpha, which
                            // onApplyCurrent later copies into the filter.
                            hv.setAlpha(progress);
                        }
                        // Redraws the overlay so the new alpha shows right away.
                        mImageView.invalidate();
                    } else if (barTypes == BarTypes.COLOR) {
                        if ((hv != null) && (hv.getContent() != null)) {
                            ((EditableDrawable) hv.getContent()).setTextColor(progress);
                        }
                        mImageView.invalidate();
                    }
                } catch (ClassCastException e) {

                }

            }


            @Override
            public void onStop(Object... params) {
            }

            @Override
            public void onRestore() {

            }

            @Override
            public void onShow() {

            }
        };
    }

    /**
     * Only the highlight view at index 0 is applied. It is drawn into the activity canvas, written
     * to a PNG at stickerPath, and turned into a StickerFilter. Any exception, including one from
     * a zero-size bitmap, goes to the outer catch.
     */
    public void onApplyCurrent(String stickerPath) {
        try {
            Log.d("sticker", "apply current");
            if (stickersOnScreen()) {
                Log.d("sticker", "sticker on screen");
                // This local hv shadows the field, so the overlay's first view is applied even if
                // the field points elsewhere.
                DrawableHighlightView hv = ((ImageViewDrawableOverlay) mImageView).getHighlightViewAt(0);
                if (hv != null) {
                    Log.d("sticker", "hv != null");
                    hv.setSelected(false);
                    TextDrawable sticker = (TextDrawable) hv.getContent();
                    // Ends editing on the drawable before it is drawn and measured.
                    sticker.endEdit();
                    RectF endRect = hv.getCropRectF();
                    // The float crop rect is truncated to int pixel bounds for setBounds.
                    Rect endBounds = new Rect((int) endRect.left, (int) endRect.top, (int) endRect.right, (int) endRect.bottom);
                    Matrix rotateMat = hv.getCropRotationMatrix();

                    Matrix mapMat = new Matrix(mImageView.getImageMatrix());
                    mapMat.invert(mapMat);

                    // save and restoreToCount keep the rotation concatenated below from staying on
                    // the shared canvas after the draw.
                    int saveCount = 0;
                    if (chooseProcessing.mCanvas != null) {
                        saveCount = chooseProcessing.mCanvas.save();
                        chooseProcessing.mCanvas
                                .concat(rotateMat);
                    }
                    hv.getContent().setBounds(endBounds);
                    if (chooseProcessing.mCanvas != null) {
                        hv.getContent().draw(chooseProcessing.mCanvas);
                        chooseProcessing.mCanvas.restoreToCount(saveCount);
                    }
                    mImageView.invalidate();
                    // The text's current size sets the PNG size and is the base of the scale
                    // ratio. A zero here makes createBitmap throw IllegalArgumentException.
                    int oWidth = (int) sticker.getCurrentWidth();
                    int oHeight = (int) sticker.getCurrentHeight();
                    // Render the text into its own PNG so the filter can load it by path
                    try {
                        Bitmap result = Bitmap.createBitmap(oWidth, oHeight, Bitmap.Config.ARGB_8888);
                        Canvas rCanvas = new Canvas(result);
                        // Bounds were set to the on-screen crop rect above; reset to the origin so
                        // the text fills the new bitmap.
                        sticker.setBounds(0, 0, oWidth, oHeight);
                        sticker.draw(rCanvas);

                        OutputStream fOut = null;

                        // assets/sd may not exist yet in a fresh install
                        new File(stickerPath).getParentFile().mkdirs();
                        fOut = new FileOutputStream(stickerPath);

                        // PNG is lossless, so the quality value of 100 does not change the output.
                        result.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        if (result != null && ! result.isRecycled()){
                            result.recycle();
                        }

                    } catch (FileNotFoundException e1) {
                        // Without its PNG the text gets no filter: the apply ends here.
                        e1.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Bitmap size, used to turn crop coordinates into fractions of the image.
                    int iWidth = chooseProcessing.mBitmap.getWidth();
                    int iHeight = chooseProcessing.mBitmap.getHeight();

                    float cropLeft = endRect.left;
                    float cropTop = endRect.top;
                    float cropRight = endRect.right;
                    float cropBottom = endRect.bottom;

                    // Center of the crop as a fraction of bitmap width. Example: left 100, right
                    // 300, width 1000 gives (0.1 + 0.3) / 2 = 0.2.
                    double centerW = ((double) (cropLeft / iWidth) + cropRight / iWidth) / 2.0;
                    double centerH = ((double) (cropTop / iHeight) + cropBottom / iHeight) / 2.0;

                    // Crop size over rendered text size. A 200-wide crop on 100-wide text gives
                    // 2.0; the call below divides it by a 1000-wide bitmap and passes 0.002.
                    double ratioScaleW = endRect.width() / oWidth;
                    double ratioScaleH = endRect.height() / oHeight;

                    // Rotation in degrees becomes radians for the filter.
                    double radAngle = Math.toRadians(hv.getRotation());
                    Log.d("sticker", "Cleft=" + endRect.left);
                    Log.d("sticker", "Ctop=" + endRect.top);
                    Log.d("sticker", "Cright=" + endRect.right);
                    Log.d("sticker", "Cbottom=" + endRect.bottom);

                    Log.d("sticker", "addStickerFilter with name = " + stickerPath);

                    int alpha = hv.getAlpha();
                    int color = hv.getColor();

                    // The argument order (scaleH, then scaleW) matches addStickerFilter's
                    // parameter list.
                    addStickerFilter(stickerPath.replace(chooseProcessing.getExternalFilesDir(null).toString() + "/assets/sd/", ""),
                            centerW, centerH, radAngle,
                            ratioScaleH / iHeight,
                            ratioScaleW / iWidth, alpha, color);

                }
                // Called once a highlight view is on screen, even if the view at index 0 was null.
                chooseProcessing.onPreviewChanged(chooseProcessing.mPreview,
                        false, false);
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Reports the failure under this tag. The text is then neither queued nor previewed.
            new ExceptionHandler(e, "ApplyCurrentStickerError");
        }
    }

    protected boolean stickersOnScreen() {
        // True when the overlay holds at least one highlight view of any kind.
        return ((ImageViewDrawableOverlay) mImageView).getHighlightCount() > 0;
    }

    /**
     * A null or empty path queues nothing. Otherwise the filter goes to the high-priority order if
     * any queued service's action group is "faceinhole", and to the normal order if none is.
     */
    private void addStickerFilter(String path, double X, double Y, double angle, double scaleH, double scaleW, int alpha, int color) {

        if (path != null && path.length() > 0) {
            StickerFilter newFilter = new StickerFilter();
            newFilter.setPath(path);
            newFilter.setAngle(angle);
            newFilter.setScaleH(scaleH);
            newFilter.setScaleW(scaleW);
            newFilter.setX(X);
            newFilter.setY(Y);
            newFilter.setAlpha(alpha);
            newFilter.setColor(color);
            Log.d("sticker", "add newFilter in addStickerFilter");
            List<IService> list = ServicesManager.getServicesQueue();

            // Face-in-hole sessions take the filter into the high-priority process order
            boolean addToFaceInHoleProcessOrder = false;

            // Stops at the first match; a single face-in-hole service is enough to reroute.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getActionGroup().equals("faceinhole")) {
                    addToFaceInHoleProcessOrder = true;
                    break;
                }
            }


            if (addToFaceInHoleProcessOrder) {
                chooseProcessing.processOrderHigh.addFilter(newFilter, "Sticker",
                        false);
            } else {
                chooseProcessing.processOrder.addFilter(newFilter, "Sticker",
                        false);
            }
        }
    }


    @Override
    public String getName() {
        return "Text";
    }


    @Override
    public DrawableHighlightView getHighlightView() {
        return hv;
    }

    /**
     * The watcher holds the given drawable. Each text change copies the whole field text to it,
     * not just the changed range, so the drawable always mirrors the field.
     */
    private void updateTextWatcher(final EditableDrawable view) {
        if (textWatcher != null) {
            // Without this removal, earlier drawables would keep receiving the typed text.
            chooseProcessing.edDummyText.removeTextChangedListener(textWatcher);
        }

        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (view != null) {
                    view.setText(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        chooseProcessing.edDummyText.addTextChangedListener(textWatcher);
    }

    private void addTextSticker(RectF cropRect) {

        try {
            // The assets are listed twice so the two arrays are separate and renaming fonts leaves
            // fileNames intact. If listing fails, both fields keep their previous values.
            fonts = chooseProcessing.getAssets().list("textfonts");
            fileNames = chooseProcessing.getAssets().list("textfonts");

            for (int i = 0; i < fonts.length; i++) {
                // Removes the extension and the "0_" and "1_" markers, so "1_Mightype Script.otf"
                // shows as "Mightype Script".
                fonts[i] = fonts[i].replace(".otf", "").replace(".ttf", "").replace("0_", "").replace("1_", "");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Starts with DEFAULT_TEXT at size 40, the same text put into the edit field below, so
        // field and drawable begin equal.
        final TextDrawable dr = new TextDrawable(DEFAULT_TEXT, 40);
        dr.setStrokeEnabled(false);
        Typeface defaultTypeface = null;
        try {
            // Any failure to load this font is ignored, and the drawable keeps its own typeface.
            defaultTypeface = Typeface.createFromAsset(chooseProcessing.getAssets(), "textfonts/1_Mightype Script.otf");
        } catch (Throwable t) {
        }

        if (defaultTypeface != null) {
            dr.changeTypeface(defaultTypeface);
        }
        // Each call builds a new highlight view and replaces the field, so later listeners and the
        // bar act on this text.
        hv = new DrawableHighlightView(mImageView, R.style.AviaryGraphics_StickerHighlightView, dr, false);
        hv.showTextAnchor(true);
        choosedFontPosition = -1;
        final InputMethodManager imm = (InputMethodManager) chooseProcessing.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open for the hidden edit field, which is the only input route to the
        // drawable.
        imm.showSoftInput(chooseProcessing.edDummyText, InputMethodManager.SHOW_FORCED);

        hv.setFocused(true);

        chooseProcessing.edDummyText.setText(DEFAULT_TEXT);
        // Puts the cursor after the seeded text so typing appends.
        chooseProcessing.edDummyText.setSelection(DEFAULT_TEXT.length());
        updateTextWatcher(dr);

        ((ImageViewDrawableOverlay) chooseProcessing.mImageView).setOnDrawableEventListener(new ImageViewDrawableOverlay.OnDrawableEventListener() {
            @Override
            public void onMove(DrawableHighlightView hv) {
                // Dragging a sticker hides the keyboard and drops text focus.
                imm.hideSoftInputFromWindow(chooseProcessing.edDummyText.getWindowToken(), 0);
                hv.setFocused(false);
            }

            @Override
            public void onFocusChange(DrawableHighlightView newFocus,
                                      DrawableHighlightView oldFocus) {
                // The hv here is the field, not a parameter, so only losing focus from the current
                // text hides the keyboard.
                if (oldFocus == hv) {
                    imm.hideSoftInputFromWindow(chooseProcessing.edDummyText.getWindowToken(), 0);
                    hv.setFocused(false);
                }
            }

            @Override
            public void onDown(DrawableHighlightView hv) {
            }

            @Override
            public void onClick(DrawableHighlightView view) {
                // Reads the field hv rather than the clicked view. The keyboard is shown once now
                // and again after 100 ms, once the edit field has focus.
                if (hv.getContent() != null && hv.getContent() instanceof EditableDrawable) {
                    InputMethodManager imm = (InputMethodManager) chooseProcessing.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(chooseProcessing.edDummyText, InputMethodManager.SHOW_FORCED);
                    view.setFocused(true);
                    chooseProcessing.edDummyText.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            chooseProcessing.edDummyText.requestFocus();
                            imm.showSoftInput(chooseProcessing.edDummyText, 0);
                        }
                    }, 100);

                    String editTextText = chooseProcessing.edDummyText.getText().toString();

                    chooseProcessing.edDummyText.setSelection(editTextText.length());

                    // Rebinds the edit field to the field hv's drawable so typing edits that text.
                    updateTextWatcher((EditableDrawable) hv.getContent());
                }
            }
        });
        hv.setOnDeleteClickListener(new DrawableHighlightView.OnDeleteClickListener() {

            @Override
            public void onDeleteClick() {
                if (stickersOnScreen()) {
                    // Clears its own listener before removal. The reset and upLevel below run even
                    // when nothing was on screen.
                    hv.setOnDeleteClickListener(null);
                    ((ImageViewDrawableOverlay) mImageView).removeHighlightView(hv);
                    mImageView.invalidate();
                }

                stickerName = "";
                panelManager.upLevel();
            }
        });

        hv.setOnTextClickListener(new DrawableHighlightView.OnTextClickListener() {
            @Override
            public void onTextClick() {
                showFontDialog();
            }
        });

        Matrix imageMatrix = mImageView.getImageViewMatrix();

        int width = mImageView.getWidth();
        int height = mImageView.getHeight();

        // Box size in view pixels: the given rect's size, or the drawable's current text size.
        int cropWidth = 0;
        int cropHeight = 0;

        if (cropRect != null) {

            cropWidth = (int) cropRect.width();
            cropHeight = (int) cropRect.height();
        } else {
            cropWidth = (int) dr.getCurrentWidth();
            cropHeight = (int) dr.getCurrentHeight();
        }

        // Shrinks a box whose longer side exceeds the view's shorter side. Example: a 1080x1920
        // view and 1200x100 text give ratios 0.9 and 19.2; half the smaller, 0.45, yields 540x45,
        // and int truncation applies on assignment.
        if (Math.max(cropWidth, cropHeight) > Math.min(
                mImageView.getWidth(), mImageView.getHeight())) {

            float widthRatio =
                    (float) mImageView.getWidth()
                            / (float) cropWidth;
            float heightRatio =
                    (float) mImageView.getHeight()
                            / (float) cropHeight;

            float ratio;
            if (widthRatio < heightRatio) {
                ratio = widthRatio;
            } else {
                ratio = heightRatio;
            }
            ratio /= 2.0f;
            cropWidth *= ratio;
            cropHeight *= ratio;

            // With no rect given, a box of the shrunk size is centered in the view; the inset then
            // makes the rect match the shrunk size, absorbing int rounding of the halves.
            if (cropRect == null) {
                int cx = mImageView.getWidth() / 2;
                int cy = mImageView.getHeight() / 2;
                int dx = cropWidth / 2;
                int dy = cropHeight / 2;

                cropRect = new RectF(cx - dx, cy - dy, cx + dx, cy + dy);
            }
            float x_inset = (cropRect.width() - cropWidth) / 2.0f;
            float y_inset = (cropRect.height() - cropHeight) / 2.0f;
            cropRect.inset(x_inset, y_inset);
        }

        int x, y;
        if (cropRect != null) {
            x = (int) cropRect.left;
            y = (int) cropRect.top;
        } else {
            // Reached only when no rect was given and no shrink was needed: the text box is
            // centered in the view.
            x = (width - cropWidth) / 2;
            y = (height - cropHeight) / 2;
        }

        // The inverse image matrix maps the view-space corners into image space, which is the
        // space the crop rect passed to setup uses.
        Matrix inverseImageMatrix = new Matrix(imageMatrix);
        inverseImageMatrix.invert(inverseImageMatrix);

        float[] mapped_points = new float[]{x, y, x + cropWidth, y + cropHeight};

        MatrixUtils.mapPoints(inverseImageMatrix, mapped_points);

        RectF cropRectF = new RectF(mapped_points[0], mapped_points[1], mapped_points[2], mapped_points[3]);

        Rect viewRect = new Rect(0, 0, width, height);
        // The view bounds are the full image view size.
        hv.setup(context, imageMatrix, viewRect, cropRectF, false);

        // Turns on double tap, scroll and scale gestures on the image view while the text is
        // edited.
        mImageView.setDoubleTapEnabled(true);
        mImageView.setScrollEnabled(true);
        mImageView.setScaleEnabled(true);
        mImageView.setDoubleTapEnabled(true);
        ((ImageViewDrawableOverlay) mImageView).addHighlightView(hv);
        ((ImageViewDrawableOverlay) mImageView).setSelectedHighlightView(hv);
    }

    @Override
    public void setDrawableHighlightView(DrawableHighlightView dhv) {
        // Replaces the view that the bars, the font dialog and getFilter act on.
        hv = dhv;
    }

    /**
     * Builds a StickerFilter from the field hv without writing a file or queuing anything. name is
     * a path whose external-files prefix is stripped. The canvas, if not null, receives the drawn
     * sticker under the crop rotation.
     */
    public Filter getFilter(Bitmap original, String name, Canvas canvas) {

        Log.d("sticker", "hv != null");
        hv.setSelected(false);
        StickerDrawable sticker = (StickerDrawable) hv.getContent();
        RectF endRect = hv.getCropRectF();
        Rect endBounds = new Rect((int) endRect.left, (int) endRect.top, (int) endRect.right, (int) endRect.bottom);
        Matrix rotateMat = hv.getCropRotationMatrix();

        Matrix mapMat = new Matrix(mImageView.getImageMatrix());
        mapMat.invert(mapMat);

        int saveCount = 0;
        if (canvas != null) {
            saveCount = canvas.save();
            canvas.concat(rotateMat);
        }
        // The drop shadow is turned off before the draw into the canvas.
        sticker.setDropShadow(false);
        hv.getContent().setBounds(endBounds);
        if (canvas != null) {
            hv.getContent().draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        mImageView.invalidate();
        // Normalization here uses the given original bitmap, not the activity's bitmap.
        int oWidth = original.getWidth();
        int oHeight = original.getHeight();

        float cropLeft = endRect.left;
        float cropTop = endRect.top;
        float cropRight = endRect.right;
        float cropBottom = endRect.bottom;

        // Same fraction as in onApplyCurrent. Example: crop 50..150 on a 500-wide image gives (0.1
        // + 0.3) / 2 = 0.2.
        double centerW = (cropLeft / oWidth + (double) (cropRight / oWidth)) / 2.0;
        double centerH = (cropTop / oHeight + (double) (cropBottom / oHeight)) / 2.0;

        // Scale is based on the sticker's bitmap size, not on a rendered text size.
        int stickerWidth = sticker.getBitmapWidth();
        int stickerHeight = sticker.getBitmapHeight();

        double ratioScaleW = endRect.width() / stickerWidth;
        double ratioScaleH = endRect.height() / stickerHeight;

        double radAngle = Math.toRadians(hv.getRotation());
        Log.d("sticker", "Cleft=" + endRect.left);
        Log.d("sticker", "Ctop=" + endRect.top);
        Log.d("sticker", "Cright=" + endRect.right);
        Log.d("sticker", "Cbottom=" + endRect.bottom);

        Log.d("sticker", "addStickerFilter with name = " + name);

        int alpha = hv.getAlpha();
        int color = hv.getColor();


        StickerFilter newFilter = new StickerFilter();
        newFilter.setPath(name.replace(context.getExternalFilesDir(null).toString() + "/assets/sd/", ""));
        newFilter.setAngle(radAngle);
        // Dividing by the image size gives scale per image pixel, as onApplyCurrent does.
        newFilter.setScaleH(ratioScaleH / oHeight);
        newFilter.setScaleW(ratioScaleW / oWidth);
        newFilter.setX(centerW);
        newFilter.setY(centerH);
        newFilter.setAlpha(alpha);
        newFilter.setColor(color);


        return newFilter;
    }

    /**
     * Single-choice list of the font display names, with choosedFontPosition checked. A pick sets
     * the typeface when the adapter returns one, and records the position even if the typeface is
     * null. Any exception is swallowed, and the dialog is dismissed either way.
     */
    private void showFontDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        final FontListAdapter fontAdapter = new FontListAdapter(chooseProcessing, android.R.layout.select_dialog_singlechoice, fonts, fileNames);

        builder.setSingleChoiceItems(fontAdapter, choosedFontPosition, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Typeface tf = fontAdapter.getFont(which);

                    if (tf != null) {
                        ((TextDrawable) hv.getContent()).changeTypeface(tf);
                    }
                    choosedFontPosition = which;
                } catch (Exception e) {

                }

                dialog.dismiss();
            }
        });


        AlertDialog alert = builder.create();
        // Touching outside the dialog closes it without changing the font.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}
