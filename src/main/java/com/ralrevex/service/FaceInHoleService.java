/*
 * Lets the user fit a photo into a face-in-hole template and turns the placement into a sticker
 * filter for rendering. A tap in the template grid goes through onGridItemClickListener. If a
 * face-in-hole step is already queued, it is removed and the image is rendered again, and the
 * registered callback then resumes the same choice. prepareFaceInHole finds the template's
 * companion files, locates the hole, loads template, photo, cake and effect into the activity's
 * FaceInHoleView, and shows the OK/cancel panel. On OK the service queues itself, and
 * getFilterPreset reads the photo's position, scale and angle from the view into a StickerFilter;
 * a template whose name ends in 00.png opens the photo picker instead, and onBitmapReady uses the
 * picked image as the template.
 */
package com.ralrevex.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.ralrevex.ProcessOrder;
import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.core.Filter;
import com.ralrevex.core.Preset;
import com.ralrevex.core.ProcessingCallback;
import com.ralrevex.core.filters.StickerFilter;
import com.ralrevex.gallery.ImageLoadTask;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.IPanel;
import com.ralrevex.panels.LauncherItemView;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.bars.BarTypes;
import com.ralrevex.panels.fragment.grid.GridPagerPanel;
import com.ralrevex.panels.okcancel.IOkCancelListener;
import com.ralrevex.panels.okcancel.OKCancelBarsPanel;
import com.ralrevex.panels.okcancel.OKCancelPanel;
import com.ralrevex.service.base.IService;
import com.ralrevex.service.base.ServicesManager;
import com.ralrevex.views.FaceInHoleView;
import com.wisesharksoftware.core.AllocationMemory;
import com.wisesharksoftware.core.ImageProcessing;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Works on the activity and panel manager passed to the ShapeService constructor, and receives the
 * picker's loaded image as an ImageLoadTask.OnCompleteListener.
 */
public class FaceInHoleService extends ShapeService implements ImageLoadTask.OnCompleteListener {
    /**
     * Path of the current template; prepareFaceInHole switches it from .jpg to the generated .png
     * when an alpha file exists, and every companion path in getFilterPreset is derived from it.
     */
    private String faceInHoleName;
    /**
     * False for grid templates and true for a photo picked through onBitmapReady; getFilterPreset
     * reads it to switch the sticker to two-image blending with halved alpha.
     */
    private boolean algBlend = false;
    private String cakeName;
    /**
     * Cached sticker: getFilterPreset builds it once and returns it until onOK clears it, so each
     * OK re-reads the current placement.
     */
    private StickerFilter filter;
    /**
     * Item count of the FaceInHole button panel at the last setup; onOK moves up a panel level
     * only when it is above 1.
     */
    private int categoryCount = 0;
    /**
     * Multiplier from the opacity bar, 0.4 at bar value 0 and 1.0 at 60, passed to the view and to
     * the sticker.
     */
    private float brightness = 1.0f;

    public FaceInHoleService(ChooseProcessingActivity chooseProcessing,
                         PanelManager panelManager, String group, String action) {
        super(chooseProcessing, panelManager, group, action);
    }

    /**
     * Handles a tap in the template grid. The callback is registered before the queue scan, so
     * when a pending face-in-hole step forces a re-render, the same choice resumes in onSuccess
     * once that render finishes.
     */
    final GridPagerPanel.OnGridItemClickListener onGridItemClickListener = new GridPagerPanel.OnGridItemClickListener() {

        public void onClick(final String buttonName, final LauncherItemView item, final boolean lock) {

            chooseProcessing.setOnProcessingCallback(new ProcessingCallback() {

                @Override
                public void onFail(Throwable e) {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String path) {

                    // Names ending in "00.png" open the photo picker instead of a template. The
                    // chosen image arrives in onBitmapReady. The callback is dropped first, so no
                    // later render opens the picker again.
                    if(buttonName.endsWith("00.png")){
                        chooseProcessing.setOnProcessingCallback(null);
                        chooseProcessing.setOnCompleteListener(FaceInHoleService.this);
                        chooseProcessing.selectPhoto();
                        return;
                    }

                    algBlend = false;
                    chooseProcessing.faceInHole.setAlgBlend(algBlend);

                    prepareFaceInHole(buttonName, item, lock);
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onBitmapCreated(Bitmap bitmap) {
                }

                @Override
                public void onBitmapCreatedOpenCV() {
                }
            });

            // If a face-in-hole step is already queued, the first such entry is removed, both
            // process orders are replaced with new ones, and the image is rendered again; the
            // template is then opened from onSuccess above instead of here.
            List<IService> queue = ServicesManager.instance().getServicesQueue();
            for (int i = 0; i < queue.size(); i++) {
                String key = queue.get(i).getActionGroup();
                if (key.equals("faceinhole")) {
                    queue.remove(i);
                    chooseProcessing.processOrder = new ProcessOrder();
                    chooseProcessing.processOrderHigh = new ProcessOrder();
                    chooseProcessing.processImage();
                    return;
                }
            }

            // Reached only when no face-in-hole step was queued, so the choice is handled at once
            // without waiting for a render.
            if(buttonName.endsWith("00.png")){
                chooseProcessing.setOnProcessingCallback(null);
                chooseProcessing.setOnCompleteListener(FaceInHoleService.this);
                chooseProcessing.selectPhoto();
                return;
            }

            // Grid templates use the ordinary sticker blend; onBitmapReady sets the opposite.
            algBlend = false;
            chooseProcessing.faceInHole.setAlgBlend(algBlend);

            prepareFaceInHole(buttonName, item, lock);
        }
    };

    /**
     * Loads a template and the photo into the face-in-hole view and shows the OK/cancel panel.
     * Companion files are found by renaming the template path: for /x/background_beach.jpg it
     * looks for background_beach-alpha.png, -overlay.png and -cake.jpg, and for
     * /x/beach_blendeffect.png. A NullPointerException anywhere is printed and ends the setup at
     * that point.
     */
    private void prepareFaceInHole(String buttonName, LauncherItemView item, boolean lock){
        try{

            // Clears the callback set by the grid click so later renders do not rerun this setup.
            chooseProcessing.setOnProcessingCallback(null);
            chooseProcessing.enableFaceInHole();

            faceInHoleName = buttonName;
            // The endsWith test passes only when the name contained .jpg, since replace leaves
            // other names unchanged.
            String alpha = faceInHoleName.replace(".jpg", "-alpha.png");
            if (alpha.endsWith("-alpha.png")){
                File f = new File(alpha);
                if (f.exists()){

                    File ff = new File(faceInHoleName.replace(".jpg", ".png"));
                    // The merged .png is built once from the .jpg, alpha and mask files and reused
                    // on later taps.
                    if(!ff.exists()) {
                        AllocationMemory.addAlphaChannel(
                                faceInHoleName,
                                faceInHoleName.replace(".jpg", "-alpha.png"),
                                faceInHoleName.replace(".jpg", "-mask.png"),
                                faceInHoleName.replace(".jpg", ".png"));
                    }
                    faceInHoleName = faceInHoleName.replace(".jpg", ".png");
                }
            }

            double[] holeRect;

            // For a name that is still .jpg, the replace changes nothing, so the endsWith test
            // keeps the template itself from being taken as its own overlay.
            String overlay = faceInHoleName.replace(".png", "-overlay.png");
            if (new File(overlay).exists() && overlay.endsWith("-overlay.png")) {
                // Composes the template, overlay, shadow and first original photo into a
                // -ready.png, which then stands in for the template both in hole detection and in
                // the view.
                AllocationMemory.addOverlay(
                        faceInHoleName,
                        faceInHoleName.replace(".png", "-overlay.png"),
                        faceInHoleName.replace(".png", "-shadow.png"),
                        chooseProcessing.originalFileNames.get(0),
                        faceInHoleName.replace(".png", "-ready.png"));
                String readyName = faceInHoleName.replace(".png", "-ready.png");
                // holeRect holds four values, logged below and passed with the photo to addPhoto.
                holeRect = ImageProcessing.defineHole(readyName);

                Log.d("FaceInHole", "hole = " + holeRect[0] +" "+ holeRect[1]+ " "+holeRect[2] +" "+ holeRect[3]);

                chooseProcessing.faceInHole.addFaceInHole(readyName);
            }

            else {
                holeRect = ImageProcessing.defineHole(faceInHoleName);
                Log.d("FaceInHole", "hole = " + holeRect[0] +" "+ holeRect[1]+ " "+holeRect[2] +" "+ holeRect[3]);
                chooseProcessing.faceInHole.addFaceInHole(faceInHoleName);
            }

            // Cake and effect layers are optional, and null is passed explicitly when the file is
            // missing.
            cakeName = faceInHoleName.replace(".png", "-cake.jpg");
            if(new File(cakeName).exists()){
                chooseProcessing.faceInHole.addCake(cakeName);
            }
            else{
                chooseProcessing.faceInHole.addCake(null);
            }


            String blendeffect = faceInHoleName.replace("background_","").replace(".png", "")+"_blendeffect.png";
            if(new File(blendeffect).exists()){
                chooseProcessing.faceInHole.addEffect(blendeffect);
            }
            else{
                chooseProcessing.faceInHole.addEffect(null);
            }


            // Uses the processed temp file once the activity marks it ready, otherwise the first
            // original photo.
            if(chooseProcessing.faceInHoleProcessedFileReady) {
                chooseProcessing.faceInHole.addPhoto(
                        chooseProcessing.getTempProcessedFileName2(), holeRect);
            }
            else {
                chooseProcessing.faceInHole.addPhoto(
                        chooseProcessing.originalFileNames.get(0), holeRect);
            }

            // Product ids decide in onLocked whether OK may proceed; picker photos (item null) and
            // unlocked taps carry none.
            if(item!=null) {
                stickerProductIds = item.getProductIds();
            }
            else {
                stickerProductIds = null;
            }

            chooseProcessing.hideRemoveAdsButton();

            ServicesManager.instance().setCurrentService(FaceInHoleService.this);
            chooseProcessing.hideGrid();

            if(!lock){
                stickerProductIds = null;
            }

            // The panel shows as locked only when the item is locked and the tap was made with
            // lock set.
            IPanel panel = panelManager.getPanel("OKCancelFaceInHole2");

            if (panel != null) {
                ((OKCancelBarsPanel)panel).hideColorBar();

                if (item != null && item.locked && lock) {
                    ((OKCancelPanel) panel).setLocked(true);
                } else{
                    ((OKCancelPanel) panel).setLocked(false);
                }

                if(((ButtonPanel)panelManager.getPanel("FaceInHole")).getItems().size()!=1) {
                    panel.setRootPanel(panelManager.getCurrPanel());
                    panelManager.showPanel("OKCancelFaceInHole2", panelManager.getCurrPanel());
                }
                else{
                    panel.setRootPanel(panelManager.getCurrPanel());
                    panelManager.showPanel("OKCancelFaceInHole2", panelManager.getCurrPanel());
                }
            }

            // Recorded for onOK's decision to move up a level.
            categoryCount = ((ButtonPanel)panelManager.getPanel("FaceInHole")).getItems().size();

        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Each call returns a new listener bound to this service's fields.
     */
    @Override
    public IOkCancelListener getOkCancelListener() {
        return new IOkCancelListener() {

            @Override
            public void onCancel() {

                // Turns the face-in-hole view off and moves up one panel level without queuing
                // anything.
                chooseProcessing.disableFaceInHole();

                panelManager.upLevel();
            }

            @Override
            public void onOK() {

                Log.d("FaceInHole", "onOK()");

                // Forces getFilterPreset to rebuild the sticker from the current placement instead
                // of returning an older one.
                filter = null;

                // Queues this service and renders; a categoryCount above 1 means the grid holds
                // other templates, so the panel returns a level.
                ServicesManager.instance().addToQueue(self());
                chooseProcessing.processImage();

                if (categoryCount > 1) {
                    panelManager.upLevel();
                }

                chooseProcessing.hideGrid();
            }

            // OK goes through at once when the tap is not locked or lists no product ids;
            // otherwise it goes through only when at least one id is purchased, and nothing
            // happens when none is. The upLevel here runs after any upLevel done inside onOK.
            @Override
            public void onLocked(boolean locked) {
                if(!(locked && stickerProductIds != null && stickerProductIds.size() !=0)) {
                    onOK();
                    panelManager.upLevel();
                    return;
                }
                if(stickerProductIds!=null){
                    for(String key : stickerProductIds){
                        if(((ChooseProcessingActivity)chooseProcessing).isItemPurchased(chooseProcessing, key)){
                            onOK();
                            panelManager.upLevel();
                            return;
                        }
                    }
                }
            }

            @Override
            public void onChange(Object... params) {

                try {
                    // params are step, bar type and value; a mismatched type is swallowed by the
                    // catch below.
                    int step = (int) params[0];
                    BarTypes option = (BarTypes) params[1];
                    int value = (int) params[2];

                    if (step == 0) {
                        if (option == BarTypes.OPACITY) {
                            if (chooseProcessing.faceInHole != null) {
                                // Shifts the bar by 40 and scales by 100: value 0 gives 0.4, 60
                                // gives 1.0, 100 gives 1.4.
                                brightness = (value + 40) / 100.0f;
                                chooseProcessing.faceInHole.setBrightness(brightness);
                            }
                        }
                    }

                } catch (ClassCastException e) {
                }
            }

            @Override
            public void onChangeFromUser(Object... params) {
            }

            @Override
            public void onStop(Object... params) {
            }

            @Override
            public void onRestore() {
            }

            // Resets the bars whenever the panel opens.
            @Override
            public void onShow() {
                IPanel panel = panelManager.getPanel("OKCancelFaceInHole2");
                if(panel == null) return;

                ((OKCancelBarsPanel)panel).setToDefaultValues();
            }
        };
    }

    /**
     * Opens the template grid when the FaceInHole button panel is shown, routing taps to
     * onGridItemClickListener, and closes it on hide; a panel of another type is caught and
     * logged.
     */
    final ButtonPanel.OnStateListener onStateListener = new ButtonPanel.OnStateListener() {

        @Override
        public void onShow(List<LauncherItemView> items) {
            try {
                chooseProcessing.showGrid(
                        (ButtonPanel) panelManager.getPanel("FaceInHole"),
                        getActionGroup(),
                        items,
                        onGridItemClickListener);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHide() {
            chooseProcessing.hideGrid();
        }
    };

    @Override
    public ButtonPanel.OnStateListener getOnStateListener() {
        return onStateListener;
    }

    @Override
    public void onStartLoad() {

    }

    /**
     * The picked image becomes the template itself, so two-image blending is switched on and the
     * setup runs with no item and no lock.
     */
    @Override
    public void onBitmapReady(String path) {

        algBlend = true;
        chooseProcessing.faceInHole.setAlgBlend(algBlend);

        prepareFaceInHole(path, null, false);
    }

    @Override
    public void onBitmapLoadError(String uri, boolean blackImage, String errorMsg) {

    }

    /**
     * Returns a list with one preset holding the sticker filter, or an empty list when
     * chooseProcessing is null.
     */
    @Override
    public ArrayList<Preset> getFilterPreset() {
        Log.d("FaceInHole", "getFilterPreset");

        ArrayList<Preset> presets = new ArrayList<>();

        // Reuses the cached filter, so repeated calls for one OK give the same sticker.
        if(filter!=null){
            ArrayList<Filter> filters = new ArrayList<>();
            filters.add(filter);

            Filter[] filtersArray = new Filter[filters.size()];
            filters.toArray(filtersArray);

            Preset preset = new Preset();
            preset.setFilters(filtersArray);

            presets.add(preset);

            return presets;
        }

        if(chooseProcessing != null){

            FaceInHoleView.Img imgPhoto = chooseProcessing.faceInHole.getPhoto();
            FaceInHoleView.Img imgWithHole = chooseProcessing.faceInHole.getFaceInHole();

            double minX = imgWithHole.getMinX();
            double minY = imgWithHole.getMinY();

            Log.d("FaceInHole",
                    "minX = "+minX+" minY = "+minY+" maxX = "+imgWithHole.getMaxX()+" maxY = "+imgWithHole.getMaxY());

            // Photo center relative to the template, as a fraction of its drawn size: center 300,
            // minX 100 and scaled width 400 give 0.5.
            double photoX = (imgPhoto.getCenterX() - minX) / imgWithHole.getScaledWidth();
            double photoY = (imgPhoto.getCenterY() - minY) / imgWithHole.getScaledHeight();

            Log.d("FaceInHole", "imgPhoto.getWidth() = "+imgPhoto.getWidth()+" imgPhoto.getHeight() = "+imgPhoto.getHeight());
            Log.d("FaceInHole", "imgPhoto.getCenterX() = "+imgPhoto.getCenterX()+" photoX = "+photoX);
            Log.d("FaceInHole", "imgPhoto.getCenterY() = "+imgPhoto.getCenterY()+" photoY = "+photoY);

            Log.d("FaceInHole", "imgPhoto.getScaleX() = "+imgPhoto.getScaleX()
                    + " imgPhoto.getScaleY() = " + imgPhoto.getScaleY());

            Log.d("FaceInHole", "imgPhoto.getRealScaleX() = "+imgPhoto.getRealScaleX()
                    +" imgPhoto.getRealScaleY = "+imgPhoto.getRealScaleY());

            Log.d("FaceInHole", "imgPhoto.getScaledWidth() = "+imgPhoto.getScaledWidth()+
                    " imgPhoto.getScaledHeight() = "+imgPhoto.getScaledHeight());

            // Photo size in template pixels: photo scale 0.5 over template scale 0.25, times a
            // source width of 800, gives 1600.
            double stickerScaleW = (imgPhoto.getScaleX() / imgWithHole.getScaleX()) * imgPhoto.getSrcWidth();
            double stickerScaleH = (imgPhoto.getScaleY() / imgWithHole.getScaleY()) * imgPhoto.getSrcHeight();

            Log.d("FaceInHole", "imgWithHole.getScaledWidth() = "+imgWithHole.getScaledWidth()+" imgWithHole.getScaledHeight() = "+imgWithHole.getScaledHeight());
            Log.d("FaceInHole", "stickerScaleW = "+stickerScaleW+" stickerScaleH = "+stickerScaleH);

            double angle = imgPhoto.getAngle();

            filter = new StickerFilter();

            // Paths are stored relative to the assets/sd folder under the external files dir by
            // cutting that prefix; the -ready file is preferred when the overlay step made one.
            if(new File(faceInHoleName.replace(".png", "-ready.png")).exists()) {
                filter.setPath(faceInHoleName.replace(chooseProcessing.getExternalFilesDir(null).toString()+"/assets/sd/","").replace(".png", "-ready.png"));
            }
            else{
                filter.setPath(faceInHoleName.replace(chooseProcessing.getExternalFilesDir(null).toString()+"/assets/sd/", ""));
            }

            if(new File(faceInHoleName.replace(".png", "-cake.jpg")).exists()) {
                filter.setCakePath(faceInHoleName.replace(chooseProcessing.getExternalFilesDir(null).toString()+"/assets/sd/","").replace(".png", "-cake.jpg"));
            }

            String blendeffect = faceInHoleName.replace("background_","").replace(".png", "")+"_blendeffect.png";
            if(new File(blendeffect).exists()){
                filter.setPathEffect(blendeffect.replace(chooseProcessing.getExternalFilesDir(null).toString()+"/assets/sd/", ""));
            }

            filter.setX(photoX);
            filter.setY(photoY);

            filter.setScaleH(stickerScaleH);
            filter.setScaleW(stickerScaleW);

            filter.setAngle(angle);

            // Full alpha with a transparent tint by default, and reverse blend is set for each
            // sticker built here.
            filter.setAlpha(0xFF);
            filter.setColor(Color.TRANSPARENT);

            filter.setBrightness(brightness);
            filter.setReverseBlend(true);

            // For a picked photo the alpha follows brightness: 1.0 gives 127, and 0.4 gives 50
            // after truncation.
            if(algBlend){
                filter.setBlendTwoImages(true);
                filter.setAlpha((int)(127*brightness));
            }

            ArrayList<Filter> filters = new ArrayList<>();
            filters.add(filter);

            Filter[] filtersArray = new Filter[filters.size()];
            filters.toArray(filtersArray);

            Preset preset = new Preset();
            preset.setFilters(filtersArray);

            presets.add(preset);

            return presets;
        }

        // Reached only when chooseProcessing is null, giving an empty list.
        return presets;
    }
}
