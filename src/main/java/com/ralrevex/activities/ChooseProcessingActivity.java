/*
 * Drives the photo editing screen. It turns the launch intent into a list of source image paths,
 * shows the first image, and wires the panels from PanelManager to services from ServicesManager.
 * Each render builds one JSON preset chain in createJSONPreset from the chosen filter, fixed
 * filter lists, service presets, the two sticker orders, an optional watermark and the camera
 * preset. It then runs ImageProcessing twice, a 300x225 pass and a preview-size pass, and later
 * renders cancel a running job in favour of the newest request. Save and share render the chain
 * again at full AppSettings size into a new file. Back, share and save can pass through
 * LoadingAdsActivity first, while unlocks, purchases and the last effect chain are kept in
 * SharedPreferences.
 */
package com.ralrevex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.aviary.android.feather.library.services.drag.DragView;
import com.aviary.android.feather.library.utils.BitmapUtils;
import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.AppSettings;
import com.ralrevex.ProcessOrder;
import com.ralrevex.TypefaceManager;
import com.ralrevex.Utils;
import com.ralrevex.core.ActionCallback;
import com.ralrevex.core.Filter;
import com.ralrevex.core.Preset;
import com.ralrevex.core.Presets;
import com.ralrevex.core.ProcessingCallback;
import com.ralrevex.core.filters.BlendFilter;
import com.ralrevex.core.filters.FlipRotateFilter;
import com.ralrevex.core.filters.StickerFilter;
import com.ralrevex.gallery.ImageLoadTask;
import com.ralrevex.lib.ExceptionHandler;
import com.ralrevex.lib.SettingsHelper;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.HDRPanel;
import com.ralrevex.panels.IPanel;
import com.ralrevex.panels.LauncherItemView;
import com.ralrevex.panels.LauncherPanel;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.SliderPanel;
import com.ralrevex.panels.fragment.grid.GridPagerPanel;
import com.ralrevex.panels.okcancel.IOkCancel;
import com.ralrevex.panels.okcancel.IOkCancelListener;
import com.ralrevex.panels.okcancel.SlidersBarsPanel;
import com.ralrevex.service.CombinePhotosService;
import com.ralrevex.service.StickerService;
import com.ralrevex.service.base.IService;
import com.ralrevex.service.base.ServicesManager;
import com.ralrevex.sticker.CropImageView;
import com.ralrevex.sticker.DragControllerService;
import com.ralrevex.sticker.DrawableHighlightView;
import com.ralrevex.sticker.DropTarget;
import com.ralrevex.sticker.FocusImageView;
import com.ralrevex.sticker.ImageViewDrawableOverlay;
import com.ralrevex.sticker.ImageViewTouch2;
import com.ralrevex.util.RateUs;
import com.ralrevex.views.FaceInHoleView;
import com.wisesharksoftware.core.ImageProcessing;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChooseProcessingActivity extends AppCompatActivity implements DropTarget.DropTargetListener {

    /**
	 * Preset to be applied on camera every time.
	 */
	private Preset cameraPreset;

	/**
	 * All processing presets available
	 */
	public Preset[] processingPresets;

	/**
	 * Main Image View
	 */
	public ImageViewTouch2 mImageView;

    /**
     * Main Original Image (Bitmap)
     */
    public Bitmap mBitmap;

    private Bitmap mBlurBitmap;

    /**
     * Main Preview
     */
    public Bitmap mPreview;

    /**
     * Main Canvas
     */
    public Canvas mCanvas;

	/**
	 * Progress bar to show during processing
	 */
	private ProgressDialog progressBar;
	
	/**
	 * Set to null in onCreate; the saveHDImage callbacks and onDestroy dismiss it when it is set
	 * and null it again.
	 */
	private ProgressDialog saveProgressBar;

	/**
	 * Grid Pager
	 */
	private GridPagerPanel grid;
	
	/**
	 * Processing result callback
	 */
	private ProcessingCallback processImageCallback;
	
	/**
	 * Face in hole view
	 */
	public FaceInHoleView faceInHole;
	
	/**
	 * Crop view
	 */
	private CropImageView mCropImageView;
	
	/**
	 * Configured in onCreate as a fit-to-screen view with double tap, scaling and scrolling turned
	 * off.
	 */
	private FocusImageView mFocusImageView;
	
    private ImageView imgShowOriginal;
	private ImageView imgLockScreen;
	/**
	 * Shown over the whole screen while a full-size save that blocks the UI is running, and hidden
	 * again when that save succeeds or fails.
	 */
	private ImageView imgFullLockScreen;
	/**
	 * Each processing pass disables this button in onStart, and processImage2 enables it again on
	 * success or failure, so a revert cannot start in the middle of a render.
	 */
	private ImageView imgRevert;

	/**
	 * Copied into lastSavedSelection when a full-size save starts; lastSavedSelection is -1 until
	 * the first save of this instance.
	 */
	private int currentSelection;
	private int lastSavedSelection;
	/**
	 * Path of the last full-size file written by saveHDImage; null until one succeeds in this
	 * instance.
	 */
	private String lastHDFileName;
	/**
	 * One-shot override: when it is set, the next successful full-size save passes its file here
	 * instead of to the callback given to saveHDImage, then clears it.
	 */
	private ActionCallback<String> lastOnSuccessCallback;
	public static Class returnToCameraClass;
	
	/**
	 * Original Image Path
	 */
	public List<String> originalFileNames;
    
    /**
     * Kept index-aligned with originalFileNames. True marks a file taken from a plain path (the
     * files extra, or a URI that gave no cursor), and only such files are deleted by
     * deleteOriginalFiles. Every filter over the names rebuilds both lists together.
     */
    private List<Boolean> originalFileTypes;
	
	/**
	 * Processed Image Pathes
	 */
	List<String> processedPathes;	

	/**
	 * Extra holding a Parcelable array of image URIs; it is ignored when the files extra is also
	 * present.
	 */
	public static final String INTENT_PARAM_URIS = "uris";
	/**
	 * Extra holding one file path; it takes precedence over the URI extra.
	 */
	public static final String INTENT_PARAM_FILES = "files";

    /**
     * Path of the latest preview-size render from processImage2; savePhoto adds it to the gallery
     * when the preview and save sizes match.
     */
    private String resultFileName;
    /**
     * Follows resultFileName after save and share clicks. Once shareAndSyncTempState sets it to
     * null, that method leaves it null.
     */
    private String tempFileName = "";
    private static final Integer[] procIds = null;
    
    /**
     * Receives the loaded file when a photo picked through selectPhoto comes back.
     */
    private ImageLoadTask.OnCompleteListener onCompleteListener;
    
    /**
     * True while the small pass of processImage is running; it goes back to false when that pass
     * succeeds or fails.
     */
    public boolean processPreview = false;
    /**
     * Name of a processing preset put first in the chain; an empty string means none.
     * processImage2 fills it after the first successful render and empties it after each later
     * one, so it applies to a single re-render.
     */
    private String choosedFilterPreset = "";
    
	/**
	 * Preset builder object which is used while stickers are applied
	 */
	public ProcessOrder processOrder = new ProcessOrder();
	/**
	 * Sticker entries emitted later than processOrder: createJSONPreset writes processOrder's
	 * presets before the low-priority face-in-hole presets, and this order's presets after them.
	 */
	public ProcessOrder processOrderHigh = new ProcessOrder();

    private final boolean new_values = false;

	/**
	 * Container for the banner; setupBannerAd returns early when the layout has none.
	 */
	private FrameLayout adContainerView;
	private BannerAdView adView;
	private static final String PACK_ALL_ID = "pack_all";
    /**
     * Settings key whose stored purchase flag hides ads and, in onCreate, unlocks one pack.
     */
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	
	/**
	 * Set while LoadingAdsActivity is out for a result, so a second request returns instead of
	 * stacking another ad screen. It is cleared in onActivityResult, or when the launch fails.
	 */
	private boolean isWaitingLoadingAdsResult;
	/**
	 * Set in onCreate when ads are shown, and again when the banner loads; onStart shows the
	 * remove-ads button only while it is set.
	 */
	private boolean firstAdRecieved;
	/**
	 * Set before an interstitial so that handleAdResultAction runs the deferred back or share
	 * once, then clears the flag.
	 */
	private boolean pendingBackAfterAd;
	private boolean pendingShareAfterAd;
	private LinearLayout shareMenu;
	/**
	 * Request codes for LoadingAdsActivity. onActivityResult routes all three to
	 * handleAdResultAction, which has a deferred action only for back and share, because saving
	 * starts before the ad.
	 */
	private static final int ADS_REQUEST_BACK = 10021;
	private static final int ADS_REQUEST_SHARE = 10023;
	private static final int ADS_REQUEST_SAVE = 10022;
	private boolean isFirstTime = true;
	
	private PanelManager manager;
	private View topPanel;
	private View dragLayer;
    /**
     * Lock state of the current slider panel, captured when save, share or back is pressed. A
     * cancelled purchase dialog restores and leaves that panel only when this is true.
     */
    private boolean sliderLocked = false;
    /**
     * When true, a cancelled purchase keeps the slider changes; it is reset after every purchase
     * result.
     */
    private boolean showBuyDialogFromSavePhoto = false;

    List<String> stickerProductIds = new ArrayList<String>();
    List<String> cropProductIds = new ArrayList<String>();
    DrawableHighlightView hvRestoreOriginal = null;
    /**
     * Becomes true after both camera-only passes of processSmallImage finish. From then on
     * processSmallImage goes straight to processImage, and full-size saves leave out the
     * always-used filters.
     */
    private boolean imagePrepared = false;


	/**
	 * The callback receives the start, success, failure and cancellation of the preview-size pass
	 * in processImage2, not of the small pass.
	 */
	public void setOnProcessingCallback(ProcessingCallback callback){
		this.processImageCallback = callback;
	}
	
	public void setOnCompleteListener(ImageLoadTask.OnCompleteListener listener){
		this.onCompleteListener = listener;
	}

    @Override
    public void onResume()
    {
        // Runs on every resume, including the first one after onCreate. Originals deleted while
        // the activity was paused are dropped, and if none remain the user is sent home.
        // originalFileTypes is filtered alongside, so each flag stays with its file.
        List<String> existsOriginals = new ArrayList<String>();
        List<Boolean> existsTypes = new ArrayList<Boolean>();
        for (int i = 0; i < originalFileNames.size(); i++)
        {
            if ((originalFileNames.get(i) != null) && (new File(originalFileNames.get(i)).exists()))
            { existsOriginals.add(originalFileNames.get(i)); existsTypes.add(originalFileTypes.get(i)); }
        }
        originalFileNames = existsOriginals;
        originalFileTypes = existsTypes;

        if (originalFileNames.size() == 0)
        {
            // finish() follows so that back from the home screen does not return to an editor with
            // no image.
            startActivity(new Intent(this, HomeScreenActivity.class));
            finish();
        }

        super.onResume();
    }

	
	/**
	 * The setup order matters. Services are dropped before panels subscribe to new ones, originals
	 * are resolved before the first preview is shown, and the first render starts only after every
	 * panel and button is wired, since its callbacks touch them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // Reset for each instance; processImage2 sets it after every successful render except the
        // first.
        faceInHoleProcessedFileReady = false;
	    setContentView(R.layout.choose_processing_portrait);
          
		// A fresh id for each instance; createJSONPreset compares it with the id stored in a saved
		// chain to tell an earlier session's edits from this one's.
		uid = UUID.randomUUID().toString();
        
        // Services left from an earlier instance are dropped, so the panels below subscribe to new
        // ones bound to this activity.
        ServicesManager.instance().dropAll();

        // Turns on the back, save and share interstitial placements; displayInterstitialAd reads
        // these same keys.
        if (!IsAdsHidden(this))
        {
            SettingsHelper.setBoolean(self(), "back", true);
            SettingsHelper.setBoolean(self(), "save", true);
            SettingsHelper.setBoolean(self(), "share", true);

            setupBannerAd();
            // Set before any ad loads, so onStart can show the remove-ads button straight away.
            firstAdRecieved = true;
        }

        lastSavedSelection = -1;
        lastHDFileName = null;
        saveProgressBar = null;

        // clear all files in sticker folders which start with ".colorchange"
        try {
            File dir = new File(getExternalFilesDir(null) + "/assets/sd/stickers/");
            File[] files = dir.listFiles();
            // Only one folder level below stickers is scanned. Files lying directly in stickers
            // are kept, and any error ends the cleanup silently.
            if (files != null) {
                int len = files.length;
                for (int i = 0; i < len; i++) {
                    File file = files[i];
                    if (file.isDirectory())
                    {
                        final File[] files2 = file.listFiles();
                        if (files2 != null) {
                            for (int j = 0; j < files2.length; j++) {
                                File file2 = files2[j];
                                if (file2.getName().startsWith(".colorchange"))
                                    file2.delete();
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {}

		Intent intent = getIntent();
		Parcelable[] uris = null;
		String path = null;
		// A view intent carries a single image in its data; other launches read both extras.
		if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			uris = new Parcelable[] { intent.getData() };
		} else {
			uris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
			path = intent.getStringExtra(INTENT_PARAM_FILES);
		}
        
        try{
	        // Index 0 throws when there are no camera presets, and the catch then leaves
	        // cameraPreset null, so the preset builders skip it.
	        cameraPreset = Presets.getPresets(this).getCameraPresets()[0];
        } catch (Exception e){}
        
        processingPresets = Presets.getPresets(this).getProcessingPresets();
        
		originalFileNames = new ArrayList<String>();
        originalFileTypes = new ArrayList<Boolean>();
		// A plain path wins over URIs and is marked deletable.
		if (path != null) {			
			originalFileNames.add(path);
            originalFileTypes.add(true);
		} else if (uris != null) {
			// Only the file-path column is requested, because the processing code reads files by
			// path.
			String[] projection = { MediaStore.Images.Media.DATA };
			int len = uris.length;
			for(int i=0; i<len; i++){
				Cursor cursor = null;
				// Tracks whether the cursor belongs to the activity; only a cursor from the
				// fallback query is closed below.
				boolean managed = true;
				try{
					// When managedQuery throws, the same query is retried on the ContentResolver,
					// and that unmanaged cursor is closed here.
					cursor = managedQuery((Uri) uris[i], projection, null, null, null);
				} catch (Exception ex){
					managed = false;
					cursor = getContentResolver().query((Uri) uris[i], projection, null, null, null);
				}
				if(cursor != null) {
                    try {
                        // A provider without the DATA column, or an empty cursor, throws here, and
                        // the path is then taken from Utils.getFilePathFromURI.
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        originalFileNames.add(cursor.getString(column_index));
                        originalFileTypes.add(false);
                    } catch (IllegalArgumentException | CursorIndexOutOfBoundsException ex) {
                        originalFileNames.add(Utils.getFilePathFromURI(this, Uri.parse(uris[i].toString())));
                        originalFileTypes.add(false);
                    } finally {
                        if (!managed) cursor.close();
                    }
				} else {
					// Without a cursor the URI's own path is used, and it is marked deletable like
					// a plain path.
					originalFileNames.add(((Uri) uris[i]).getPath());
                    originalFileTypes.add(true);
				}
			}
		}

        edDummyText = (EditText) findViewById(R.id.edDummyText);
        edDummyText.setFocusable(true);

        // undo, redo
        btnUndo = (ImageView) findViewById(R.id.btnUndo);
        // Undo and redo act on the sticker history that StickerService keeps.
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerService.undoSticker(ChooseProcessingActivity.this);
            }
        });
        btnRedo = (ImageView) findViewById(R.id.btnRedo);
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerService.redoSticker(ChooseProcessingActivity.this);
            }
        });

		imgRevert = (ImageView) findViewById(R.id.imgRevert);
		// Revert drops every edit: the stored chain, the undo history, all services, both sticker
		// orders and the overlays. Each panel returns to its original state. The checks below then
		// leave editing sub-panels one at a time, each test seeing the panel left by the previous
		// upLevel, before a fresh render runs.
		imgRevert.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                // Cleared first so the render at the end cannot replay an earlier session's chain.
                ChooseProcessingActivity.setSavedEffects(self(), null);
                StickerService.clearUndoOrders(ChooseProcessingActivity.this);

                ServicesManager.instance().clearServices();
                processOrder = new ProcessOrder();
                processOrderHigh = new ProcessOrder();

                // clear stickers overlays
                ((ImageViewDrawableOverlay)mImageView).clearOverlays();

                // restore original state on all panels
                for (int i = 0; i < manager.panels.size(); i++)
                {
                    IPanel panel = manager.panels.get(i);
                    panel.restoreOriginal();
                }

                if ((manager.getCurrPanel().getPanelType().equals("ok_cancel_panel")) && (manager.getCurrPanel().getPanelName().equals("OKCancel")))
                    manager.upLevel();
                if ((manager.getCurrPanel().getPanelType().equals("ok_cancel_panel")) && (manager.getCurrPanel().getPanelName().equals("LockedOKCancel")))
                    manager.upLevel();
                if ((manager.getCurrPanel().getPanelType().equals("ok_cancel_panel")) && (manager.getCurrPanel().getPanelName().equals("OKCancelBars")))
                    manager.upLevel();
                if ((manager.getCurrPanel().getPanelType().equals("ok_cancel_panel")) && (manager.getCurrPanel().getPanelName().equals("OKCancelFaceInHole")))
                    manager.upLevel();
                if ((manager.getCurrPanel().getPanelType().equals("slider_panel")) && (manager.getCurrPanel().getPanelName().equals("Effect_Alpha")))
                    manager.upLevel();
                if ((manager.getCurrPanel().getPanelType().equals("slider_panel")) && (manager.getCurrPanel().getPanelName().equals("Modes_Alpha")))
                    manager.upLevel();

                // reset panels and proccess
                processImage();
			}
        });


        imgShowOriginal = (ImageView) findViewById(R.id.imgShowOriginal);

		processedPathes = null;
        
        topPanel = findViewById(R.id.proc_header);
        manager = (PanelManager) findViewById(R.id.categoryPanel);

        // Any of these flags unlocks every panel: the stored posted flag, or one of the
        // store-version bool resources.
        if (isFacebookPosted())
        {
            manager.unlockAll();
            Log.d("unlock", "facebook posted: unlockAll()");
        }
        if (isSamsungStoreVersion())
        {
            manager.unlockAll();
            Log.d("unlock", "samsung version: unlockAll()");
        }
        if (isAmazonStoreVersion())
        {
            manager.unlockAll();
            Log.d("unlock", "amazon version: unlockAll()");
        }
        // The remove-ads purchase unlocks one pack: the product id named by the optional string
        // resource, or pack1 when the resource is absent.
        if (isItemPurchased(this, getRemoveAdsPurchaseId()))
        {
            int unlockPackId = getResources().getIdentifier("unlock_pack_if_ads_removed", "string", getPackageName());
            String unlockPack;
            if (unlockPackId != 0)
                unlockPack = getResources().getString(unlockPackId);
            else
                unlockPack = "pack1";
            manager.unlockByProductId(unlockPack);
            Log.d("unlock", "remove ads purchased: unlock " + unlockPack);
        }
        // Product ids recorded through addProductId or setProductIds are unlocked one by one.
        List<String> productIds = getProductIds();
        for (int i = 0; i < productIds.size(); i++)
            manager.unlockByProductId(productIds.get(i));

        // The layout view is an ImageViewDrawableOverlay, and the casts below rely on that to
        // reach its overlay methods.
        mImageView = (ImageViewDrawableOverlay) findViewById(R.id.image_overlay);
        mImageView.setDoubleTapEnabled(false);

        dragLayer = findViewById(R.id.dragLayer);

        faceInHole = (FaceInHoleView) findViewById(R.id.faceInHole);

        mCropImageView = (CropImageView) findViewById(R.id.crop_image);
        mFocusImageView = (FocusImageView) findViewById(R.id.focus_image);

        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);

        // Инициализируем картинку для превью
        createAndConfigurePreview(originalFileNames.get(0), true);

        // The crop and focus views only display; their gestures are turned off.
        mCropImageView.setDoubleTapEnabled(false);
        mCropImageView.setScaleEnabled(false);
        mCropImageView.setScrollEnabled(false);
        mCropImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        mFocusImageView.setDoubleTapEnabled(false);
        mFocusImageView.setScaleEnabled(false);
        mFocusImageView.setScrollEnabled(false);
        mFocusImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        // The screen starts with crop, focus and face-in-hole modes off and the main image view
        // showing.
        disableFocus();
        disableCrop();
        disableFaceInHole();

        mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        ((ImageViewDrawableOverlay) mImageView).setForceSingleSelection(false);
        ((ImageViewDrawableOverlay) mImageView).setDropTargetListener(this);
        ((ImageViewDrawableOverlay) mImageView).setScaleWithContent(true);
		
		// Binds each panel by kind. The launcher gets grid and toast handling, and OkCancel panels
		// forward to whichever service is current. Other panels with a non-empty, non-slider
		// action subscribe to the service for their action and group.
		for (int i = 0; i < manager.panels.size(); i++)
        {
            IPanel panel = manager.panels.get(i);
            String panelName = panel.getPanelName();
            panel.getPanelType();
            if (panelName.equals("launcherPanel"))
            {
                ((LauncherPanel)panel).setOnLaunchPanelListener(new LauncherPanel.OnLaunchPanelListener() {
                    @Override
                    public void onLaunchPanelSelected(String name) {
                        // The grid stays only when the chosen panel shows a GridPager fragment
                        // with exactly one item. Any other case, including an exception such as a
                        // failed cast, hides it.
                        try {
                            ButtonPanel subpanel = (ButtonPanel)manager.getPanel(name);
                            if (subpanel.getPanelInfo().getWithFragment() != null)
                            {
                                if (subpanel.getPanelInfo() != null)
                                {
                                    if ((subpanel.getPanelInfo().getWithFragment().equals("GridPager")==false) || (subpanel.getItems().size()!=1))
                                        hideGrid();
                                }
                                else
                                    hideGrid();
                            } else
                                hideGrid();


                        } catch (Exception ex)
                        {
                            hideGrid();
                        }
                        showCustomToast(name);
                    }
                });
            } else {
                Log.d("PANEL", "ACTION="+panel.getAction()+"   GROUP="+panel.getActionGroup());
                // These listeners are not tied to one service. Each event first sets the current
                // service's priority from the current panel, then forwards to that service's own
                // OkCancel listener when it has one.
                if (panel.getAction().equals("OkCancel"))
                {
                    ((IOkCancel)panel).setListener(new IOkCancelListener() {
                        @Override
                        public void onStop(Object... params) {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (listener!=null) listener.onStop(params);
                        }

                        @Override
                        public void onOK() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (listener!=null) listener.onOK();
                        }

                        @Override
                        public void onLocked(boolean locked) {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (listener!=null) listener.onLocked(locked);
                        }

                        @Override
                        public void onChange(Object... params) {
                            try{
                                ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                                IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                                if (listener!=null) listener.onChange(params);
                            } catch (Exception ex)
                            {ex.printStackTrace();}
                        }

                        @Override
                        public void onCancel() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (listener!=null) listener.onCancel();
                        }

                        @Override
                        public void onRestore() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (listener!=null) listener.onRestore();
                        }

                        @Override
                        public void onShow() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (listener!=null) listener.onShow();
                        }

                        @Override
                        public void onChangeFromUser(Object... params)
                        {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener listener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (listener!=null) listener.onChangeFromUser(params);
                        }
                    });
                }
                else
                if ((!panel.getAction().equals("slider")) && (!panel.getAction().equals("")))
                {
                    // The panel is tried as a ButtonPanel first. A ClassCastException falls back
                    // to IOkCancel, and if that also fails the panel stays unbound.
                    try {
                        // subscribe service to button panel
                        ButtonPanel subpanel = (ButtonPanel) panel;
                        IService service = ServicesManager.instance().getService(this, manager, panel.getAction(), panel.getActionGroup());
                        if (service!=null)
                        {
                            Log.d("SERVICE", service.getClass().getSimpleName());
                            service.setPriority(panel.getPriority());

                            subpanel.setOnItemListener(service.getOnItemListener(), false);
                            subpanel.setOnLaunchListener(service.getOnLaunchPanelListener());
                            subpanel.setOnStateListener(service.getOnStateListener());
                        }
                    }
                    catch (ClassCastException ex)
                    {
                        try {
                            // subscribe service to ok/cancel panel
                            IOkCancel okcancelpanel = (IOkCancel) panel;
                            IService service = ServicesManager.instance().getService(this, manager, panel.getAction(), panel.getActionGroup());
                            if (service!=null)
                            {
                                Log.d("SERVICE", service.getClass().getSimpleName());
                                service.setPriority(panel.getPriority());
                                okcancelpanel.setListener(service.getOkCancelListener());
                                panel.setOnStateListener(service.getOnStateListener());
                            }
                        } catch (Exception ex2){}
                    }
                }
                // Panels whose name contains start are shown during setup.
                if (panelName.contains("start")) manager.showPanel(panelName,null);
								
                // In the HDR start panel, action 0 acts as back and action 1 toggles the share
                // menu; opening a sub-panel hides the menu.
                if (panelName.contains("hdr_panel_start")){
                    ((HDRPanel)panel).setOnLaunchListener(new ButtonPanel.OnLaunchPanelListener() {
                        @Override
                        public void onLaunchPanelSelected(LauncherItemView item, String name, List<String> additionalInfo)
                        {
                            shareMenu.setVisibility(View.INVISIBLE);
                        }
                    });
                    ((HDRPanel)panel).setOnActionListener(new HDRPanel.OnActionListener() {
                        @Override
                        public void onAction(int action) {
                            switch (action){
                                case 0:
                                    onBackPressed();
                                    break;
                                case 1:
                                    if (shareMenu.getVisibility() == View.INVISIBLE){
                                        shareMenu.setVisibility(View.VISIBLE);
                                    } else {
                                        shareMenu.setVisibility(View.INVISIBLE);
                                    }
                            }
                        }
                    });
                }

                if ((panelName.equals("ChoosePanel")) || (panelName.equals("ChooseFiltersPanel")))
                    ((ButtonPanel)panel).setOnLaunchListener(new ButtonPanel.OnLaunchPanelListener() {
                        @Override
                        public void onLaunchPanelSelected(LauncherItemView item, String name, List<String> additionalInfo)
                        {
                            showCustomToast(name);
                        }
                    });
            }
        }
        
		View shareView = findViewById(R.id.processing_share);
		// Share waits for the interstitial when ads are on and the share placement is on;
		// otherwise it shares at once.
		shareView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                hideRemoveAdsButton();
                String panelType = manager.getCurrPanel().getPanelType();
                if (panelType.equals("slider_panel"))
                    sliderLocked = ((SliderPanel)manager.getCurrPanel()).isLocked();
                else
                if (panelType.equals("sliders_bars_panel"))
                    sliderLocked = ((SlidersBarsPanel)manager.getCurrPanel()).isLocked();
                else
                    sliderLocked = false;

                if (!IsAdsHidden(self()) && SettingsHelper.getBoolean(self(), "share", false))
				{
					pendingShareAfterAd = true;
					displayInterstitialAd("share", ADS_REQUEST_SHARE);
				} else {
					shareAndSyncTempState();
				}
			}
		});
        
		View saveView = findViewById(R.id.btnSavePhoto);
		// Saving starts before the ad, so the ad result has nothing left to do for a save.
		saveView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
                    hideRemoveAdsButton();

                    String panelType = manager.getCurrPanel().getPanelType();
                    if (panelType.equals("slider_panel"))
                        sliderLocked = ((SliderPanel)manager.getCurrPanel()).isLocked();
                    else
                    if (panelType.equals("sliders_bars_panel"))
                        sliderLocked = ((SlidersBarsPanel)manager.getCurrPanel()).isLocked();
                    else
                        sliderLocked = false;

                    savePhoto();
					
					if (!IsAdsHidden(self()) && SettingsHelper.getBoolean(self(), "save", false))
					{
						displayInterstitialAd("save", ADS_REQUEST_SAVE);
					}

                    // resultFileName here is still the preview render; the full-size save finishes
                    // later.
                    if ((resultFileName != null) && (!tempFileName.equals(resultFileName)))
                        tempFileName = resultFileName;
				}catch(Exception e){ e.printStackTrace(); }
			}
		});
		
		View backView = findViewById(R.id.processing_back);
		// Back always goes through displayInterstitialAd. That method runs handleAdResultAction at
		// once when ads are hidden or the placement is off, so home is reached either way.
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingBackAfterAd = true;
				displayInterstitialAd("back", ADS_REQUEST_BACK);
			}
		});
        
    	shareMenu = (LinearLayout)findViewById(R.id.shareMenu);

        imgLockScreen = (ImageView) findViewById(R.id.imgLockScreen);
        imgFullLockScreen = (ImageView) findViewById(R.id.imgFullLockScreen);
        progressBarProcessing = (ProgressBar)findViewById(R.id.progressBarProcessing);
        progressBarHorProcessing = (ProgressBar)findViewById(R.id.progressBarHorProcessing);

        // Share and save from the share menu skip the interstitial.
        ImageButton imgShareHdr = (ImageButton)findViewById(R.id.imgShareHdr);
        imgShareHdr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
			try{
				shareMenu.setVisibility(View.INVISIBLE);
                hideRemoveAdsButton();

                String panelType = manager.getCurrPanel().getPanelType();
                if (panelType.equals("slider_panel"))
                    sliderLocked = ((SliderPanel)manager.getCurrPanel()).isLocked();
                else
                if (panelType.equals("sliders_bars_panel"))
                    sliderLocked = ((SlidersBarsPanel)manager.getCurrPanel()).isLocked();
                else
                    sliderLocked = false;

				share();

                if ((resultFileName != null) && (!tempFileName.equals(resultFileName)))
                    tempFileName = resultFileName;
			}catch(Throwable e){ e.printStackTrace(); }
            }
        });

        ImageButton imgSaveHdr = (ImageButton)findViewById(R.id.imgSaveHdr);
        imgSaveHdr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    shareMenu.setVisibility(View.INVISIBLE);
                    hideRemoveAdsButton();

                    String panelType = manager.getCurrPanel().getPanelType();
                    if (panelType.equals("slider_panel"))
                        sliderLocked = ((SliderPanel)manager.getCurrPanel()).isLocked();
                    else
                    if (panelType.equals("sliders_bars_panel"))
                        sliderLocked = ((SlidersBarsPanel)manager.getCurrPanel()).isLocked();
                    else
                        sliderLocked = false;

                    savePhoto();

                    if ((resultFileName != null) && (!tempFileName.equals(resultFileName)))
                        tempFileName = resultFileName;
                }catch(Exception e){ e.printStackTrace(); }
            }
        });

        // Builds whose workflow string contains MIRROR preselect the MIRROR1 item in every button
        // panel.
        if (getString(R.string.workflow).contains("MIRROR"))
        {
            for (int i = 0; i < manager.panels.size(); i++)
            {
                IPanel panel = manager.panels.get(i);
                if (panel.getPanelType().equals("button_panel"))
                {
                    ((ButtonPanel)panel).setItemClicked("MIRROR1");
                }
            }
        }

        // Two or more originals are merged first, and CombinePhotosTask starts processing when the
        // merge ends; a single original is processed directly.
        if (originalFileNames.size()>1) combineImages(); else
        if (originalFileNames.size()>0) processImage();

        RateUs.showLikeOurAppDialog(this);
	}

    /**
     * Shows the grid for groupName. The grid is rebuilt only when the container's tag names
     * another group; otherwise the one already inside is simply shown again. An empty data list
     * returns early. With more than one item, the button panel's item listener is replaced by the
     * grid's own listener.
     */
    public void showGrid(ButtonPanel buttonPanel, String groupName, List<LauncherItemView> data, GridPagerPanel.OnGridItemClickListener listener)
    {
        FrameLayout gridParent = (FrameLayout) findViewById(R.id.launcher_screen_container);
        if ((data != null) && (data.size() == 0)) return;

        if (gridParent != null)
        {
            if ((gridParent.getTag() == null) || (!((String) gridParent.getTag()).equals(groupName)))
            {
                // The old grid's cache is cleared before its view is removed.
                if (gridParent.getChildAt(0)!=null)
                {
                    View v = gridParent.getChildAt(0);
                    if (v instanceof GridPagerPanel)
                        ((GridPagerPanel)v).clearCache();
                }
                gridParent.removeAllViews();
                gridParent.setTag(groupName);
                GridPagerPanel _grid = new GridPagerPanel(this);
                _grid.setPath(groupName);
                _grid.setOnGridItemClickListener(listener);

                ButtonPanel.OnItemListener listenerBP = _grid.getOnItemListener();
                if (data.size()!=1) buttonPanel.setOnItemListener(listenerBP, true);

                _grid.setItemsWithAssetsFolders(data, gridParent.getWidth(), buttonPanel.getHorizontalScrollView(), buttonPanel.getRoot());
                gridParent.addView(_grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                grid = _grid;
            }
            gridParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both orientations use the portrait layout.
     */
    protected int getPortraitLayout(){
        return R.layout.choose_processing_portrait;
    }

    protected int getLandscapeLayout(){
        return R.layout.choose_processing_portrait;
    }
	
	/**
	 * Leaves the screen only from a top panel. In advanced mode (homescreen_type hdr or
	 * promoteapps) the current panel must have start in its name; otherwise it must have no root
	 * panel. When the launcher or a start panel is current and the grid is showing, back only
	 * hides the grid. Leaving deletes .temp2.jpg and, unless originals are kept, the deletable
	 * originals, then goes home through the back interstitial. Example: a normal-mode sub-panel
	 * that has a root panel does nothing here.
	 */
	@Override
	public void onBackPressed() {
		if((!(manager.getCurrPanel().getPanelName().equals("launcherPanel")||manager.getCurrPanel().getPanelName().contains("start")))||
        (findViewById(R.id.launcher_screen_container).getVisibility()!=View.VISIBLE)){
            boolean isAdvancedMode = false;
            if(getResources().getString(R.string.homescreen_type).equals("hdr")||
            		getResources().getString(R.string.homescreen_type).equals("promoteapps"))
                    isAdvancedMode = true;
            if(!(isAdvancedMode&&!manager.getCurrPanel().getPanelName().contains("start"))&&
        		!(!isAdvancedMode&&manager.getCurrPanel().getRootPanel()!=null)){
                deleteOldProcessedFile();		
	            deleteOriginalFiles();
	            pendingBackAfterAd = true;
				displayInterstitialAd("back", ADS_REQUEST_BACK);
            }
        } else {
        	hideGrid();
        }
	}

    public void hideGrid()
    {
        FrameLayout gridParent = (FrameLayout) findViewById(R.id.launcher_screen_container);
        if (gridParent!=null) gridParent.setVisibility(View.GONE);
    }

    /**
     * Methods about ADS
     */

	private boolean showRemoveAdsButton = false;
	private ImageView backgroundImage;
    private ProgressBar progressBarProcessing;
    private ProgressBar progressBarHorProcessing;
    public EditText edDummyText;
    public ImageView btnUndo;
    public ImageView btnRedo;

    /**
     * Ads are hidden when the show_ads resource is false, when the package name contains full, or
     * when the remove-ads item or any listed pack is stored as purchased.
     */
    public static boolean IsAdsHidden(Context context){
        if (!context.getResources().getBoolean(R.bool.show_ads))
            return true;
        if (context.getPackageName().contains("full")) return true;
        return isItemPurchased(context, REMOVE_ADS_PUCHASE_ID) || isOneofPacksPurchased(context);
    }

    /**
     * Buying any one of these packs also removes ads.
     */
    public static boolean isOneofPacksPurchased(Context context)
    {
        String packs[] = {"pack1", "pack2", "comicpack", "framepack", "glassespack", "hairstylespack", "hipsterspack", "linepack", "lovepack", "effects_premium_pack", REMOVE_ADS_PUCHASE_ID};
        for (int i = 0; i < packs.length; i++)
            if(ChooseProcessingActivity.isItemPurchased(context, packs[i]))
                return true;
        return false;
    }
	
	/**
	 * Runs after onCreate, so on the first start firstAdRecieved is already set when ads are on.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if(!IsAdsHidden(this)){
			if(firstAdRecieved){
				showRemoveAdsButton();
			}
		} else {
			hideAds();
		}
	}
	
	/**
	 * Runs the action for requestKey at once when ads are hidden or the placement key is off. A
	 * request made while another ad screen is out returns without acting.
	 */
	public void displayInterstitialAd(String key, int requestKey)
	{
		if(IsAdsHidden(this) || !SettingsHelper.getBoolean(self(), key, false)) {
			handleAdResultAction(requestKey);
			return;
		}
		
		if (isWaitingLoadingAdsResult)
			return;
		
		try{
			isWaitingLoadingAdsResult = true;
			Intent intent = new Intent(this, LoadingAdsActivity.class);
			intent.putExtra("placementKey", key);
			// The result comes back in onActivityResult under requestKey.
			startActivityForResult(intent, requestKey);
		} catch (Throwable ex) {
			// If the ad screen cannot start, the action runs without it.
			isWaitingLoadingAdsResult = false;
			handleAdResultAction(requestKey);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Releases resources in order: services, banner, bitmaps, temporary and deletable files,
	 * dialogs and face-in-hole resources. Any error during cleanup is reported, and
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		ServicesManager.instance().clear();
		if (adView != null) adView.destroy();
		try {
			// clear all bitmaps
			if ((mBitmap!=null)&&(!mBitmap.isRecycled()))
			{
				mBitmap.recycle();
				mBitmap = null;
			}
            if ((mBlurBitmap != null) && (!mBlurBitmap.isRecycled()))
            {
                mBlurBitmap.recycle();
                mBlurBitmap = null;
            }
			if ((mPreview!=null)&&(!mPreview.isRecycled()))
				mPreview.recycle();


			deleteOldProcessedFile();
			deleteOriginalFiles();

			if (progressBar != null)
			{ progressBar.dismiss(); progressBar = null; }

			if (saveProgressBar != null)
			{ saveProgressBar.dismiss(); saveProgressBar = null; }

            if (faceInHole!=null)
                faceInHole.unloadAll();
		}catch(Throwable ex) { ex.printStackTrace(); new ExceptionHandler(ex, "ChooseSticker::onDestroyError"); }
		super.onDestroy();
	}
	
	/**
	 * Renders at the full AppSettings size, with the watermark where the build uses one, and without
	 * the pending sticker.
	 */
	private void saveHDImage(final ActionCallback<String> onSuccessCallback, final boolean showProgress, final boolean blockUI){
		final int w = AppSettings.getWidth(this);
		final int h = AppSettings.getHeight(this);

		// The chain is built now, so edits made while the save runs are not part of this file.
		ImageProcessing processing = new ImageProcessing(getApplicationContext(), createJSONPreset(true, false), w, h, new ProcessingCallback() {
			@Override
			public void onSuccess(String file) {
				try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
				((ProgressBar)findViewById(R.id.progressBarSavePhoto)).setVisibility(View.INVISIBLE);
				if (blockUI) imgFullLockScreen.setVisibility(View.INVISIBLE);
				try{
					if(saveProgressBar != null){
						saveProgressBar.dismiss();
						saveProgressBar = null;
					}
				}catch(Exception e){
					e.printStackTrace();
					new ExceptionHandler(e, "ImageProcessing:onSuccess");
				}
				lastHDFileName = file;
				Utils.addPhotoToGallery(self(), file);

				// A pending override callback wins once; otherwise the caller's callback runs.
				if (lastOnSuccessCallback != null) {
					lastOnSuccessCallback.onAction(file);
					lastOnSuccessCallback = null;
				} else {
					onSuccessCallback.onAction(file);
				}
				Log.d("processing", "SaveHDResult OK");
			}
			
			@Override
			public void onFail(Throwable error) {
                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // turboscan builds show progress in the processing bar instead of the save bar.
                if(getString(R.string.workflow).equals("turboscan"))
                    ((ProgressBar)findViewById(R.id.progressBarProcessing)).setVisibility(View.INVISIBLE);
                else
				    ((ProgressBar)findViewById(R.id.progressBarSavePhoto)).setVisibility(View.INVISIBLE);
				if (blockUI) imgFullLockScreen.setVisibility(View.INVISIBLE);
				try{

					if(saveProgressBar != null){
						saveProgressBar.dismiss();
						saveProgressBar = null;
					}
					Toast.makeText(self(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
					Log.d("processing", "SaveHDResult Error");
				}catch(Exception e){	
					e.printStackTrace();
				} finally {
					error.printStackTrace();
					new ExceptionHandler(error, "PROCESSING_HD_FAILED");
					Log.d("processing", "PROCESSING_HD_FAILED");
				}
			}
			
			@Override
			public void onStart() {
				try {
                    // The screen stays on from the start of the render until onSuccess or onFail
                    // clears the flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // Without showProgress, the saved toast appears as soon as the save starts, before
                // the file is written.
                lastSavedSelection = currentSelection;
                if (!showProgress)
                    Toast.makeText(self(), getString(R.string.saved_notification), Toast.LENGTH_SHORT).show();
                else {
                    if(getString(R.string.workflow).equals("turboscan"))
                       ((ProgressBar)findViewById(R.id.progressBarProcessing)).setVisibility(View.VISIBLE);
                    else {
                        ProgressBar progressBarSavePhoto = (ProgressBar)findViewById(R.id.progressBarSavePhoto);
                        progressBarSavePhoto.setVisibility(View.VISIBLE);
                    }
                    if (blockUI) imgFullLockScreen.setVisibility(View.VISIBLE);
                }
			}
			
			@Override
			public void onCancelled() {}
			@Override
			public void onBitmapCreated(Bitmap bitmap) {}

			@Override
			public void onBitmapCreatedOpenCV() {

			}
		});
		
		// A new file name is taken for every save, and all originals are passed in as input.
		String fileName = getProcessedFileName();
		processing.processPictureAsync(originalFileNames, fileName);
	}

    /**
     * Turns each processOrder entry into presets. Its filters become one preset named allstickers,
     * and a non-zero angle or any flip adds a second preset holding a single FlipRotateFilter.
     * Example: an entry with two filters and angle 90 adds two presets, while an entry with no
     * filters and no transform adds none. fs is only reassigned locally, so the caller's variable
     * keeps its value.
     */
    private void stickerProcessOrder(ArrayList<Filter> filters, Filter[] fs, ArrayList<Preset> all_presets)
    {
        Log.d("sticker","processOrder.size = "+processOrder.size()+"");
        for(int i = 0; i < processOrder.size(); i++){
            List _filters  = processOrder.order.get(i).filters;
            int angle = processOrder.order.get(i).angle;
            boolean flipVertical = processOrder.order.get(i).flipVertical;
            boolean flipHorizontal = processOrder.order.get(i).flipHorizontal;

            if (_filters!=null)
            if (!_filters.isEmpty()) {
                Preset preset = new Preset();
                preset.setName("allstickers");
                preset.setFilters((Filter[]) _filters.toArray(new Filter[_filters.size()]));
                all_presets.add(preset);
            }
            // добавить свойства фильтров
            if ((angle != 0) || (flipVertical) || (flipHorizontal))
            {
                FlipRotateFilter flipRotateFilter = new FlipRotateFilter();
                flipRotateFilter.setAngle(angle);
                flipRotateFilter.setFlipHorizontal(flipHorizontal);
                flipRotateFilter.setFlipVertical(flipVertical);
                ArrayList<Filter> rotateFilters = new ArrayList<>();
                rotateFilters.add(flipRotateFilter);
                fs = new Filter[rotateFilters.size()];
                rotateFilters.toArray(fs);
                Preset flipRotatePreset = new Preset();
                flipRotatePreset.setFilters(fs);
                all_presets.add(flipRotatePreset);
            }
        }
    }

    /**
     * Same conversion as stickerProcessOrder, applied to processOrderHigh.
     */
    private void stickerProcessOrderHigh(ArrayList<Filter> filters, Filter[] fs, ArrayList<Preset> all_presets)
    {
        Log.d("sticker","processOrderHigh.size = "+processOrderHigh.size()+"");
        for(int i = 0; i < processOrderHigh.size(); i++){
            List _filters  = processOrderHigh.order.get(i).filters;
            int angle = processOrderHigh.order.get(i).angle;
            boolean flipVertical = processOrderHigh.order.get(i).flipVertical;
            boolean flipHorizontal = processOrderHigh.order.get(i).flipHorizontal;

            if (_filters!=null)
                if (!_filters.isEmpty()) {
                    Preset preset = new Preset();
                    preset.setName("allstickers");
                    preset.setFilters((Filter[]) _filters.toArray(new Filter[_filters.size()]));
                    all_presets.add(preset);
                }
            // добавить свойства фильтров
            if ((angle != 0) || (flipVertical) || (flipHorizontal))
            {
                FlipRotateFilter flipRotateFilter = new FlipRotateFilter();
                flipRotateFilter.setAngle(angle);
                flipRotateFilter.setFlipHorizontal(flipHorizontal);
                flipRotateFilter.setFlipVertical(flipVertical);
                ArrayList<Filter> rotateFilters = new ArrayList<>();
                rotateFilters.add(flipRotateFilter);
                fs = new Filter[rotateFilters.size()];
                rotateFilters.toArray(fs);
                Preset flipRotatePreset = new Preset();
                flipRotatePreset.setFilters(fs);
                all_presets.add(flipRotatePreset);
            }
        }
    }

	/**
	 * Sticker filter to be applied on image
	 */
	public StickerFilter saveStickerFilter = null;

	
	/**
	 * Chain for preview renders: no watermark and no pending sticker.
	 */
	private String createJSONPreset(){
		return createJSONPreset(false,false);
	}

    /**
     * Holds only the camera preset, or is an empty chain when there is none; processSmallImage
     * uses it to prepare the base images.
     */
    private String createSmallJSONPreset(){
        ArrayList<Preset> all_presets = new ArrayList<Preset>();
        if (cameraPreset != null) all_presets.add(cameraPreset);
        Preset presets[] = new Preset[all_presets.size()];
        all_presets.toArray(presets);

        return new Presets(null, presets, null).convertToJSON();
    }
	
	/**
	 * Builds the chain in this order: chosen filter, always-used filters, high-priority service
	 * presets, processOrder stickers, low-priority face-in-hole presets, processOrderHigh
	 * stickers, other low-priority presets, watermark, post-processing filters, camera preset.
	 * Always-used filters enter preview chains only on first launch, and saves only before
	 * imagePrepared. Watermark and post-processing never enter a first-launch chain. An earlier
	 * session's stored chain goes in front of everything.
	 */
	private String createJSONPreset(boolean includeWaterMark, boolean includeStickers){
		ArrayList<Preset> all_presets = new ArrayList<Preset>();
		Preset choosedFilterPresetObject = null;
		if (!choosedFilterPreset.equals(""))
		{
			// Index into processingPresets for the named preset; a null entry is skipped.
			int idToUse = Presets.getProcessingIndex(this,choosedFilterPreset);
			choosedFilterPresetObject = processingPresets[idToUse];
		}
        if (choosedFilterPresetObject != null) all_presets.add(choosedFilterPresetObject);
		// Example: a preview render after the first one (no watermark, first_launch false) skips
		// this loop, while a save before imagePrepared adds every listed filter.
		String[] seffects = getResources().getStringArray(R.array.always_used_filters);
		if (first_launch||includeWaterMark)
		if (seffects.length!=0)
		if ((!includeWaterMark)||(!imagePrepared))
		for (int j = 0; j<seffects.length; j++) {
			int idToUse = Presets.getProcessingIndex(this,seffects[j]);
			Preset preset = processingPresets[idToUse];
			if (preset!= null) all_presets.add(preset);
		}


        // The pending sticker is appended to the order chosen by its highOrder flag for this chain
        // only, and it is taken out again near the end.
        if (includeStickers)
		if (saveStickerFilter != null)
		{
			if (saveStickerFilter.highOrder)
			    processOrderHigh.addFilter(saveStickerFilter, "Sticker", false);
			else
                processOrder.addFilter(saveStickerFilter, "Sticker", false);
		}

		ServicesManager.instance();
		// High-priority service presets come before every sticker.
		for (IService serv : ServicesManager.getServicesQueueHighPriority())
		{
			ArrayList<Preset> filterPreset = serv.getFilterPreset();
			if (filterPreset!=null)
			{
				all_presets.addAll(filterPreset);
			}
		}
		

        Filter[] fs = null;


        stickerProcessOrder(null, fs, all_presets);

        ServicesManager.instance();
        // Low-priority presets whose JSON mentions faceinhole sit between the two sticker orders;
        // the rest follow processOrderHigh in the next loop.
        for (IService serv : ServicesManager.getServicesQueueLowPriority())
        {
            ArrayList<Preset> filterPreset = serv.getFilterPreset();
            if (filterPreset!=null)
            {
                for (int i=0; i<filterPreset.size(); i++)
                    if (filterPreset.get(i).convertToJSON().contains("faceinhole"))
                         all_presets.add(filterPreset.get(i));
            }
        }

        stickerProcessOrderHigh(null, fs, all_presets);

        ServicesManager.instance();
        for (IService serv : ServicesManager.getServicesQueueLowPriority())
        {
            ArrayList<Preset> filterPreset = serv.getFilterPreset();
            if (filterPreset!=null)
            {
                for (int i=0; i<filterPreset.size(); i++)
                    if (!filterPreset.get(i).convertToJSON().contains("faceinhole"))
                        all_presets.add(filterPreset.get(i));
            }
        }
		
		// use_watermark is an optional bool resource; without it no watermark is added.
		int waterMarkId = getResources().getIdentifier("use_watermark", "bool", getPackageName());
		boolean useWaterMark = false;
		if (waterMarkId != 0)
			useWaterMark = getResources().getBoolean(waterMarkId);
		// The watermark is an overlay blend of the watermark.png asset, placed before
		// post-processing and the camera preset.
		if (!first_launch && useWaterMark && includeWaterMark){
			ArrayList<Filter> fList = new ArrayList<Filter>();
			BlendFilter blendFilter = new BlendFilter();
			blendFilter.setAlgorithm(BlendFilter.Algorithm.overlay); 
			blendFilter.setBlendSrc("watermark.png");
			fList.add(blendFilter);
			fs = new Filter[fList.size()];
			fList.toArray(fs);
			Preset preset = new Preset();
			preset.setFilters(fs);
			all_presets.add(preset);
		}
        
		// Post-processing presets are looked up by name, like the always-used ones.
		String[] effects = getResources().getStringArray(R.array.post_processing_filters);
		if (!first_launch)
		if (effects.length!=0)
		for (int j = 0; j<effects.length; j++) {
			int idToUse = Presets.getProcessingIndex(this,effects[j]);
			Preset preset = processingPresets[idToUse];
			if (preset!= null) all_presets.add(preset);
		}
        
		// The camera preset comes last whenever it is present.
		if (cameraPreset != null){
			Log.d("processing", "cameraPreset = " + cameraPreset.convertToJSON());
			all_presets.add(cameraPreset);
		}

		Preset presets[] = new Preset[all_presets.size()];
		all_presets.toArray(presets);
		
        Presets globalPresets = new Presets(null, presets, null);
        
        // загружаем сохранённые эффекты
        String savedEffects = getSavedEffects(this);
        // uid is a fresh UUID per activity instance. A chain stored by another instance is placed
        // in front, so the earlier session's edits replay under the new ones. A chain stored by
        // this same instance, or one that can no longer be read, is discarded instead.
        if (savedEffects!=null)
        if (!first_launch) {
            Presets oldPresets = (Presets) stringToObject(savedEffects);
            if ((oldPresets != null)&&(!uid.equals(oldPresets.uid))&&(!uid.equals("")))
                globalPresets.addPresetFirst(oldPresets);
                else setSavedEffects(this, null);
        }

        // сохраняем эффекты:
        if (includeStickers)
        {
            // The stored chain already includes any earlier chain put in front above, so saved
            // chains build up across sessions.
            globalPresets.uid = uid;
            setSavedEffects(this, objectToString(globalPresets));
        }

        if (includeStickers)
        if (saveStickerFilter != null)
        {
            if (saveStickerFilter.highOrder) processOrderHigh.order.remove(processOrderHigh.order.size()-1); else
                processOrder.order.remove(processOrder.order.size()-1);
        }

		String json = globalPresets.convertToJSON();
		Log.d("processing", json);
		return json;
	}

    /**
     * Java-serializes the object and Base64-encodes the bytes with DEFAULT flags, which wrap
     * lines; an IOException gives null. stringToObject reverses the process.
     */
    public static String objectToString(Serializable o) {
        String encoded = "";
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(o);
            objectOutputStream.close();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return encoded;
    }

    /**
     * Returns null when the bytes cannot be read back, the class is not found, or the result is
     * not Serializable.
     */
    public static Serializable stringToObject(String object) {
        byte[] bytes = Base64.decode(object, Base64.DEFAULT);
        Serializable result = null;
        try
        {
            ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            result = (Serializable)objectInputStream.readObject();
        }
        catch (IOException e) { e.printStackTrace(); }
        catch (ClassNotFoundException e) { e.printStackTrace(); }
        catch (ClassCastException e) { e.printStackTrace(); }

        return result;
    }
	
	/**
	 * Starts a render as two chained passes: this 300x225 pass, then processImage2 at preview
	 * size, started after this pass succeeds or fails. First and restore launches read the
	 * originals and write .smalltemp.jpg. Later calls read .smalltemp.jpg and write
	 * .smalltemp2.jpg, so each new chain is applied to the first-launch base, not on top of the
	 * last result.
	 */
	public synchronized void processImage(){

        Log.d("processImage", "processImage");
        processPreview = true;

		ImageProcessing processing = new ImageProcessing(getApplicationContext(), createJSONPreset(), 300, 225, new ProcessingCallback() {
			@Override
			public void onSuccess(String file) {
                Log.d("processImage", "onSuccess");
                // After the first render, the leading sticker highlight is removed from the
                // overlay.
                if (!first_launch)
                    onClearCurrent(true);

                createAndConfigurePreview(file, true);

				hideCustomToast();
                // turboscan builds leave the processing bar as it is.
                if(getString(R.string.workflow).equals("turboscan"))
                    ;
                else
                progressBarProcessing.setVisibility(View.INVISIBLE);

                processPreview = false;
                currentProcessing = null;
                // The preview-size pass starts whether this pass succeeded or failed.
                processImage2();
			}

			@Override
			public void onStart() {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("processImage", "onStart");
                    imgRevert.setEnabled(false);
                } catch (Throwable th)
                {th.printStackTrace();}
			}
			
			@Override
			public void onFail(Throwable error) {
                Log.d("processImage", "onFail");
                processPreview = false;
                currentProcessing = null;
                processImage2();
			}
			
			@Override
			public void onCancelled() {
                // The cancelled job hands over to the newest request, which reads the small base
                // again, and that request becomes the current job.
                if (nextProcessing != null)
                {
                    List<String> previewPathes = getSmallTempProcessedFileName();
                    List<String> truePreviewPathes = new ArrayList<String>();
                    for (String file : previewPathes)
                        if (new File(file).exists()) truePreviewPathes.add(file);

                    if (truePreviewPathes.size()!=0)
                        nextProcessing.processPictureAsync(truePreviewPathes, getSmallTempProcessedFileName2());

                    currentProcessing = nextProcessing;
                    nextProcessing = null;
                }
			}

			@Override
			public void onBitmapCreated(Bitmap bitmap) {}

			@Override
			public void onBitmapCreatedOpenCV() {

			}
		});

        // First and restore launches drop missing originals and render from the rest; when none
        // are left, the user is sent home.
        if ((first_launch)||(restore_launch)) {
            List<String> existingFiles = new ArrayList<String>();
            List<Boolean> existingTypes = new ArrayList<Boolean>();
            for (int i = 0; i < originalFileNames.size(); i++)
                if ((originalFileNames.get(i) != null) && (new File(originalFileNames.get(i)).exists()))
                { existingFiles.add(originalFileNames.get(i)); existingTypes.add(originalFileTypes.get(i)); }
            originalFileNames = existingFiles;
            originalFileTypes = existingTypes;
            if (originalFileNames.size() != 0)
                processing.processPictureAsync(originalFileNames, getSmallTempProcessedFileName().get(0));
            else
            {
                startActivity(new Intent(this, HomeScreenActivity.class));
                finish();
            }
        }
            else
        {
            // Cancel-and-replace: if a job is running, it is cancelled and this one waits in
            // nextProcessing until that job's onCancelled starts it. Example: three quick calls
            // while job A runs cancel A and park B, then park C over B, so only C runs after A
            // stops.
            processing.setCancellable(true);

            List<String> previewPathes = getSmallTempProcessedFileName();
            List<String> truePreviewPathes = new ArrayList<String>();
            for (String file : previewPathes)
                if (new File(file).exists()) truePreviewPathes.add(file);

            if (truePreviewPathes.size() != 0)
            {
                if (currentProcessing != null)
                {
                    currentProcessing.cancel();
                    nextProcessing = processing;
                }
                else {
                    processing.processPictureAsync(truePreviewPathes, getSmallTempProcessedFileName2());
                    currentProcessing = processing;
                }
            }
            else
            if (currentProcessing != null)
            {
                restore_launch = true;
                processImage();
            }
        }
	}

    /**
     * Prepares both base files with only the camera preset: a 300x225 pass into .smalltemp.jpg,
     * then processSmallImage2 at preview size into .temp.jpg, which sets imagePrepared and
     * renders. Once the image is prepared, a call renders directly. Failures and cancellations end
     * the chain quietly, and imagePrepared stays false.
     */
    public synchronized void processSmallImage(){

        if (imagePrepared)
        {
            processImage();
            return;
        }

        ImageProcessing processing = new ImageProcessing(getApplicationContext(), createSmallJSONPreset(), 300, 225, new ProcessingCallback() {
            @Override
            public void onSuccess(String file) {
                processSmallImage2();
            }

            @Override
            public void onStart() {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable th)
                {th.printStackTrace();}
            }

            @Override
            public void onFail(Throwable error) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onBitmapCreated(Bitmap bitmap) {}

            @Override
            public void onBitmapCreatedOpenCV() {

            }
        });
    
        // Missing originals are dropped; if none remain, nothing runs.
        List<String> existingFiles = new ArrayList<String>();
        List<Boolean> existingTypes = new ArrayList<Boolean>();
        for (int i = 0; i < originalFileNames.size(); i++)
            if ((originalFileNames.get(i)!=null)&&(new File(originalFileNames.get(i)).exists()))
            { existingFiles.add(originalFileNames.get(i)); existingTypes.add(originalFileTypes.get(i)); }
        originalFileNames = existingFiles;
        originalFileTypes = existingTypes;
        if (originalFileNames.size()!=0) 
          processing.processPictureAsync(originalFileNames, getSmallTempProcessedFileName().get(0));
    }


    public synchronized void processSmallImage2(){

        // Preview-size camera-only pass that writes .temp.jpg, the base that processImage2 later
        // reads.
        ImageProcessing processing = new ImageProcessing(getApplicationContext(), createSmallJSONPreset(), AppSettings.getPreviewWidth(this), AppSettings.getPreviewHeight(this), new ProcessingCallback() {
            @Override
            public void onSuccess(String file) {
                imagePrepared = true;
                processImage();
            }

            @Override
            public void onStart() {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable th)
                {th.printStackTrace();}
            }

            @Override
            public void onFail(Throwable error) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onBitmapCreated(Bitmap bitmap) {}

            @Override
            public void onBitmapCreatedOpenCV() {

            }
        });

        List<String> existingFiles = new ArrayList<String>();
        List<Boolean> existingTypes = new ArrayList<Boolean>();
        for (int i = 0; i < originalFileNames.size(); i++)
            if ((originalFileNames.get(i)!=null)&&(new File(originalFileNames.get(i)).exists()))
            { existingFiles.add(originalFileNames.get(i)); existingTypes.add(originalFileTypes.get(i)); }
        originalFileNames = existingFiles;
        originalFileTypes = existingTypes;
        if (originalFileNames.size()!=0)
            processing.processPictureAsync(originalFileNames, getTempProcessedFileName().get(0));
    }
	
	/**
	 * The cancellable job currently running, shared by both passes; null when idle.
	 */
	private ImageProcessing currentProcessing = null;
	/**
	 * The newest request waiting for the current job's cancellation to finish; only one is kept.
	 */
	private ImageProcessing nextProcessing = null;

    /**
     * Second image of a merge, remembered on the first merge; empty until then.
     */
    private String combineImagePath = "";
    /**
     * Set after each successful preview render other than the first.
     */
    public boolean faceInHoleProcessedFileReady = false;

    /**
     * Runs the preview-size pass. First and restore launches read the originals and write
     * .temp.jpg. Later calls read .temp.jpg and write .temp2.jpg, with the same cancel-and-replace
     * as processImage. Success enables the UI again, leaves focus and crop panels, shows the
     * result and records it in resultFileName.
     */
    private synchronized void processImage2(){
		ImageProcessing processing = new ImageProcessing(getApplicationContext(),
				createJSONPreset(),
				AppSettings.getPreviewWidth(this), 
				AppSettings.getPreviewHeight(this), 
				new ProcessingCallback() {
			@Override
			public void onSuccess(String file) {

                try {
                    Log.d("processImage", "onSuccess2");

                    // The timing is only logged.
                    endTime = System.nanoTime();
                    Log.d("TimeProcessing", "Elapsed time: " + (endTime - startTime));

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    manager.enableViews();
                    imgLockScreen.setVisibility(View.INVISIBLE);
                    imgRevert.setEnabled(true);

                    if (!first_launch)
                        onClearCurrent(true);

                    // disableFocus and disableCrop run only when upLevel reports that the level
                    // changed.
                    if ((manager.getCurrPanel().getPanelType().equals("ok_cancel_panel")) && (manager.getCurrPanel().getPanelName().equals("OKCancelFocus")))
                        if (manager.upLevel()) disableFocus();
                    if ((manager.getCurrPanel().getPanelType().equals("ok_cancel_panel")) && (manager.getCurrPanel().getPanelName().equals("OKCancelCrop")))
                        if (manager.upLevel()) disableCrop();
                    disableFaceInHole();

                    if(processImageCallback != null){
                        processImageCallback.onSuccess(file);
                    }
                    hideCustomToast();
                    progressBarProcessing.setVisibility(View.INVISIBLE);
                    // The bar is not cut off; it runs its fast tail to the end.
                    hideOnePixelProgress(false);
                    createAndConfigurePreview(file, true);
                    resultFileName = file;

                    Log.d("processing", "onSuccess processing");

                    // On the first success, if the choosed_filter resource is empty or a chain is
                    // stored, the choosed_filter_preset resource becomes the chosen filter. A
                    // non-empty choice or a stored chain then triggers a second render. Example:
                    // with no stored chain, choosed_filter empty and choosed_filter_preset naming
                    // X, the screen re-renders with X first, and the next success clears X. A
                    // non-empty choosed_filter is then clicked in every button panel.
                    if (first_launch) {
                        first_launch = false;

                        // choose original selection from earlier session
                        String preselectedSelection = getApplicationContext().getResources().getString(R.string.choosed_filter);
                        String preselectedSave = getSavedEffects(self());
                        if ((preselectedSelection.equals(""))||(preselectedSave!=null)) {
                            choosedFilterPreset = getApplicationContext().getResources().getString(R.string.choosed_filter_preset);
                            if ((!choosedFilterPreset.equals(""))||(preselectedSave!=null))
                                processImage();
                        }

                        // correct selections on all panels
                        if ((preselectedSelection != null) && (!preselectedSelection.equals("")))
                        {
                            for (int i = 0; i < manager.panels.size(); i++)
                            {
                                IPanel panel = manager.panels.get(i);
                                if (panel.getPanelType().equals("button_panel")) {
                                    ((ButtonPanel)panel).callOnClickItem(preselectedSelection);
                                }
                            }
                        }

                    } else {
                        choosedFilterPreset = "";
                        faceInHoleProcessedFileReady = true;
                    }

                    currentProcessing = null;
                } catch (Throwable e) { e.printStackTrace(); }
            }

			@Override
			public void onStart() {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("processImage", "onStart2");
                    startTime = System.nanoTime();
                    if(processImageCallback != null){
                        processImageCallback.onStart();
                    }
                    imgRevert.setEnabled(false);

                    // The one-pixel bar is skipped while a filter-name toast is showing.
                    if (!toastVisible)
                        showOnePixelProgress();
                } catch (Throwable th)
                {th.printStackTrace();}
			}
			
			@Override
			public void onFail(Throwable error) {
                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("processImage", "onFail2");
                    endTime = System.nanoTime();
                    Log.d("TimeProcessing", "Elapsed time: " + (endTime - startTime));
                    Log.d("processing", "onFail");
                    if(processImageCallback != null){
                        processImageCallback.onFail(error);
                    }

                    imgLockScreen.setVisibility(View.INVISIBLE);
                    imgRevert.setEnabled(true);
                    manager.enableViews();
                    hideCustomToast();
                    progressBarProcessing.setVisibility(View.INVISIBLE);
                    hideOnePixelProgress(false);
                    if (first_launch && !firstLaunchRetried)
                    {
                        // no processing was successful at all, try again immediately, once
                        firstLaunchRetried = true;
                        first_launch = true;
                        processImage();
                    }
                    currentProcessing = null;
                } catch (Throwable th)
                {th.printStackTrace();}
			}
			
			@Override
			public void onCancelled() {

                if(processImageCallback != null){
                    processImageCallback.onCancelled();
                }
				// Same handover to the parked request as in processImage.
				if (nextProcessing != null)
                {
                    List<String> previewPathes = getSmallTempProcessedFileName();
                    List<String> truePreviewPathes = new ArrayList<String>();
                    for (String file : previewPathes)
                        if (new File(file).exists()) truePreviewPathes.add(file);

                    if (truePreviewPathes.size()!=0)
                        nextProcessing.processPictureAsync(truePreviewPathes, getSmallTempProcessedFileName2());

                    currentProcessing = nextProcessing;
                    nextProcessing = null;
                }

			}

			@Override
			public void onBitmapCreated(Bitmap bitmap) {}

			@Override
			public void onBitmapCreatedOpenCV() {

			}
		});

        if ((first_launch)||(restore_launch)) {
            List<String> existingFiles = new ArrayList<String>();
            List<Boolean> existingTypes = new ArrayList<Boolean>();
            for (int i = 0; i < originalFileNames.size(); i++)
                if ((originalFileNames.get(i) != null) && (new File(originalFileNames.get(i)).exists()))
                { existingFiles.add(originalFileNames.get(i)); existingTypes.add(originalFileTypes.get(i)); }
            originalFileNames = existingFiles;
            originalFileTypes = existingTypes;
            if (originalFileNames.size() != 0)
                processing.processPictureAsync(originalFileNames, getTempProcessedFileName().get(0));
            else
            {
                startActivity(new Intent(this, HomeScreenActivity.class));
                finish();
            }
        }
        else
        {
            processing.setCancellable(true);

            List<String> previewPathes = getTempProcessedFileName();
            List<String> truePreviewPathes = new ArrayList<String>();
            for (String file : previewPathes)
                if (new File(file).exists()) truePreviewPathes.add(file);

            if (truePreviewPathes.size() != 0)
            {
                if (currentProcessing != null)
                {
                    currentProcessing.cancel();
                    nextProcessing = processing;
                }
                else {
                    processing.processPictureAsync(truePreviewPathes, getTempProcessedFileName2());
                    currentProcessing = processing;
                }
            }
            else
            if (currentProcessing != null)
            {
                restore_launch = true;
                processImage();
            }
        }
	}
	
	/**
	 * Screen height minus the visible header and panel bar; hidden parts count as 0. Example: 1920
	 * minus 150 and 300 gives 1470.
	 */
	public int getProcImageViewHeight(){
		int topPanelHeight = 0;
		if (topPanel.getVisibility() == View.VISIBLE)
			topPanelHeight = topPanel.getHeight();
		
		int bottomManagerHeight = 0;
		if (manager.getVisibility() == View.VISIBLE)
			bottomManagerHeight = manager.getHeight();
		return getWindowManager().getDefaultDisplay().getHeight() - topPanelHeight - bottomManagerHeight;				
	}

	
	public int getProcImageViewWidth(){
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	/**
	 * A new name in photoFolder on each call, as produced by Utils.getFullFileName.
	 */
	public String getProcessedFileName(){
		return Utils.getFullFileName(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder), "jpg");
	}
	
	/**
	 * Four fixed hidden files in photoFolder hold the renders. .temp.jpg and .smalltemp.jpg are
	 * the bases made from the originals; .temp2.jpg and .smalltemp2.jpg are the later renders.
	 */
	public List<String> getTempProcessedFileName(){
		List<String> list = new ArrayList<String>();
		list.add(Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder)) + "/.temp.jpg");
		return list;
	}

    public List<String> getSmallTempProcessedFileName(){
        List<String> list = new ArrayList<String>();
        list.add(Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder)) + "/.smalltemp.jpg");
        return list;
    }

    public String getTempProcessedFileName2(){
        return Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder)) + "/.temp2.jpg";
    }

    public String getSmallTempProcessedFileName2(){
        return Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder)) + "/.smalltemp2.jpg";
    }
	
	
	/**
	 * Deletes original images if the settings are set not save them
	 */
	private void deleteOriginalFiles(){
		// .temp.jpg is deleted in every case; the originals only when the keep-original setting is
		// off.
		List<String> previewFileName = getTempProcessedFileName();
		for (int i = 0; i < previewFileName.size(); i++){
			File file = new File(previewFileName.get(i));
			if(file.exists())
				file.delete();			
		}
        previewFileName.clear();
		if (AppSettings.isSaveOriginal(this)){
			return;
		}
		try{
			for (int i = 0; i < originalFileNames.size(); i++){
                // Only originals marked deletable are removed; the bounds check covers a types
                // list shorter than the names.
                if ((i < originalFileTypes.size()) && (originalFileTypes.get(i)))
                {
                    File file = new File(originalFileNames.get(i));
                    if (file.exists())
                        file.delete();
                }
			}
			// Both lists are emptied, so a later onResume sends the user home.
			originalFileNames.clear();
            originalFileTypes.clear();
		} catch (Exception ex){ ex.printStackTrace(); new ExceptionHandler(ex, "DeleteOriginalFiles"); }
	}
	
	/**
	 * Removes only .temp2.jpg; the base files stay.
	 */
	private void deleteOldProcessedFile(){
        String file = getTempProcessedFileName2();
        if (file != null) {
            File fileToDelete = new File(file);
            if (fileToDelete.exists()) fileToDelete.delete();
        }
	}
	
	
	/**
	 * Tells whether the preview already has the full save size, so it can be saved as it is
	 */
	private boolean usePreview(){
		return AppSettings.getPreviewWidth(this) == AppSettings.getWidth(this) && AppSettings.getPreviewHeight(this) == AppSettings.getHeight(this);
	}
	
	/**
	 * Renders at full size with the progress bar showing and the screen blocked, then shares the
	 * new file.
	 */
	private void share(){
		Log.d("processing", "share");
		saveHDImage(new ActionCallback<String>() {
			@Override
			public void onAction(String path) {
				// send broadcast to add photo to gallery
				self().sendBroadcast(new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
				share(path);
				((ProgressBar)findViewById(R.id.progressBarSavePhoto)).setVisibility(View.INVISIBLE);
			}
		}, true, true);
	}
	
	
	/**
	 * Sharing photo directly to other social networks
	 */
	private void share(String fileName){
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			share.setType("image/jpeg");
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The authority is the package name plus .genericfileprovider and must match a
			// provider declared for this app; the read grant lets the receiving app open the URI.
			share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".genericfileprovider", new File(fileName)));
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.look_over_here) + " https://play.google.com/store/apps/details?id="+getPackageName() );
			startActivity(share);
	}
	
	/**
	 * Supposed to save the photo by user desire
	 */
	private void savePhoto() {
		Log.d("processing", "save");
        // When the preview and save sizes match, the last preview render is added to the gallery
        // right away with a saved toast; in both branches a full-size save still follows.
        if (usePreview()) {
	        if (resultFileName != null)
	        {
	        	Utils.addPhotoToGallery(this, resultFileName);
                Toast.makeText(this, getString(R.string.saved_notification), Toast.LENGTH_SHORT).show();
	        }
            saveHDImage(new ActionCallback<String>() {
                @Override
                public void onAction(String path) {
                    // send broadcast to add photo to gallery
                    self().sendBroadcast(new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                }
            }, false, false);
		} else {
	        saveHDImage(new ActionCallback<String>() {
	            @Override
	            public void onAction(String path) {
	                // send broadcast to add photo to gallery
	                self().sendBroadcast(new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	            }
	        }, false, false);
		}
	}

    /**
     * share() is asynchronous, so resultFileName here is the preview render as it was at the time
     * of the click.
     */
    private void shareAndSyncTempState() {
        share();
        if (tempFileName == null)
            return;

        if (resultFileName == null)
        { tempFileName = null; return; }

        if (!tempFileName.equals(resultFileName))
            tempFileName = resultFileName;
    }

	private void navigateHomeAfterBack() {
		startActivity(new Intent(this, HomeScreenActivity.class));
		finish();
	}
	
	/**
	 * Back and share run only if their pending flag is set, and the flag is cleared first, so a
	 * repeated result does nothing; a save result has no action.
	 */
	private void handleAdResultAction(int requestKey) {
		if ((ADS_REQUEST_SHARE == requestKey)) {
			if (pendingShareAfterAd) {
				pendingShareAfterAd = false;
				shareAndSyncTempState();
			}
		} else if ((ADS_REQUEST_BACK == requestKey)) {
			if (pendingBackAfterAd) {
				pendingBackAfterAd = false;
				navigateHomeAfterBack();
			}
		}
	}
	
	/**
	 * Used when ads turn off: the grid adapter is refreshed and the remove-ads button slides away.
	 */
	private void hideAds(){
		if(grid != null){
			grid.updateAdapter();
		}
		hideRemoveAdsButton();
	}

    /**
     * Slides the button left by its own width over 500 ms and makes it invisible at the end;
     * nothing happens when the button is absent or not visible.
     */
    public void hideRemoveAdsButton()
    {
        final View ads = getRemoveAdsButton();
        if(ads == null || ads.getVisibility() != View.VISIBLE)
            return;
        TranslateAnimation animation = new TranslateAnimation(0, -ads.getWidth(), 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {       
            @Override
            public void onAnimationStart(Animation animation) {}         
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
            	ads.setVisibility(View.INVISIBLE);
            }
        });
        ads.startAnimation(animation);
    }
	
	/**
	 * Slides the button in from the left. It stays hidden when the showRemoveAdsButton flag is
	 * off, when the button is absent or already visible, or when remove-ads is stored as
	 * purchased.
	 */
	protected void showRemoveAdsButton(){
		final View ads = getRemoveAdsButton();
		if(ads == null || ads.getVisibility() == View.VISIBLE || !showRemoveAdsButton || isItemPurchased(this, getRemoveAdsPurchaseId())){
			return;
		}
		
        TranslateAnimation animation = new TranslateAnimation(-ads.getWidth(), 0, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {       
            @Override
            public void onAnimationStart(Animation animation) {
            	ads.setVisibility(View.VISIBLE);
            }         
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {}
        });
        ads.startAnimation(animation);
	}
	
	private void showAds(){
		showRemoveAdsButton();
	}

    /**
     * Reads the purchase flag stored locally under the product id; no store is queried here.
     */
    public static boolean isItemPurchased(Context context, String productId)
    {
        // try to load from settings
        boolean isPurchased = SettingsHelper.getBoolean(context, productId, false);
        return isPurchased;
    }

	/**
	 * Returns null when the show_remove_ads_button resource is off, or when the store-version flag
	 * checked first is set.
	 */
	protected View getRemoveAdsButton(){
		if(getResources().getBoolean(R.bool.show_remove_ads_button)){
			if(isSamsungStoreVersion())
				return null;
			return findViewById(R.id.remove_ads);
		}
		return null;
	}

	protected String getRemoveAdsPurchaseId(){
		return REMOVE_ADS_PUCHASE_ID;
	}

    protected int getRootLayout(){
        return R.id.processing_root_view;
    }

	/**
	 * Back on a start panel goes to onBackPressed. Elsewhere it hides an open sticker grid, or
	 * goes up a panel level while clearing overlays and turning off crop, focus and face-in-hole.
	 * Only when neither applies is the key passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (manager.getCurrPanel().getPanelName().contains("start"))
            {
                onBackPressed();
                // Without super the key is not tracked, so its release runs no second back.
                return false;
            } else {
                String panelType = manager.getCurrPanel().getPanelType();
                if (panelType.equals("slider_panel"))
                    sliderLocked = ((SliderPanel) manager.getCurrPanel()).isLocked();
                else if (panelType.equals("sliders_bars_panel"))
                    sliderLocked = ((SlidersBarsPanel) manager.getCurrPanel()).isLocked();
                else
                    sliderLocked = false;

                if ((manager.getCurrPanel().getPanelName().contains("holdstickers")) && (findViewById(R.id.launcher_screen_container).getVisibility() == View.VISIBLE))
                {
                    hideGrid();
                    return false;
                }

                if (manager.upLevel())
                {
                    ((ImageViewDrawableOverlay)mImageView).clearOverlays();
                    disableCrop();
                    disableFocus();
                    disableFaceInHole();
                    return false;
                }
                Log.d("processing", "BackPressed");
            }
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads fileName scaled to the image view and turned upright from its EXIF tag as mBitmap,
	 * then builds mPreview from it with BitmapUtils.copy in ARGB_8888, with mCanvas drawing on
	 * mPreview. Before layout the view size is 0, so the window-based sizes are used instead. If
	 * the bitmap cannot be made, mPreview stays null.
	 */
	private void createAndConfigurePreview(String fileName, boolean setImage) {
        try {
            // just clean and recycle previous bitmap
            if ((mBitmap != null) && (!mBitmap.isRecycled()))
                mBitmap.recycle();

            if ((mBlurBitmap != null) && (!mBlurBitmap.isRecycled()))
                mBlurBitmap.recycle();

            int width = mImageView.getWidth();
            int height = mImageView.getHeight();
            if (width <= 0) width = getProcImageViewWidth();
            if (height <= 0) height = getProcImageViewHeight();

            int rotationExif;
            try {
                ExifInterface exif = new ExifInterface(fileName);
                // Unreadable EXIF data counts as no rotation.
                rotationExif = Utils.exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e2) {
                e2.printStackTrace();
                rotationExif = 0;
            }

            // Example: a 1080x1500 view and a 90-degree tag ask for a 1500x1080 thumbnail, which
            // fits the view after rotation.
            if ((rotationExif == 90) || (rotationExif == 270))
                mBitmap = Utils.getThumbnailFromPath(fileName, height, width); // поменяли местами ширину и высоту, чтобы потом мы могли ровно поворачивать
            else {
                mBitmap = Utils.getThumbnailFromPath(fileName, width, height); // ширина-высота = размеры экрана
            }
            mBitmap = Utils.rotateBitmap(mBitmap, rotationExif);

            if((mPreview!=null)&&(!mPreview.isRecycled()))
            {
                mPreview.recycle();
                mPreview = null;
            }

            if(mBitmap!=null){
                mImageView.setImageBitmap(mBitmap, null, -1, 1f);

                mPreview = BitmapUtils.copy(mBitmap, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mPreview);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            new ExceptionHandler(ex, "CreateAndConfigurePreviewError");
        }
	}

    /**
     * Skips the recycle when mPreview equals mBitmap, which the view is still showing.
     */
    protected void recyclePreview()
    {
        if((mPreview!=null)&&(!mPreview.isRecycled()) && (mPreview.equals(mBitmap)==false))
            mPreview.recycle();
    }

    /**
     * Takes bitmap as the new preview; the previous one is recycled unless it is the same bitmap.
     * A null argument recycles the current preview and leaves the field null.
     */
    public void onPreviewChanged(Bitmap bitmap, boolean update, boolean saveState)
    {
        if ((bitmap==null) || (!bitmap.equals(mPreview)))
            recyclePreview();

        mPreview = bitmap;
    }

    /**
     * Removes the first sticker highlight view when any are on screen.
     */
    private void onClearCurrent(boolean store)
    {
        if (stickersOnScreen())
        {
            DrawableHighlightView hvRemove = ((ImageViewDrawableOverlay)mImageView).getHighlightViewAt(0);
            onClearCurrent(hvRemove, store);
        }
    }

    /**
     * Nothing happens unless store is set and a view is given; the delete listener is dropped
     * before the view is removed.
     */
    private void onClearCurrent(DrawableHighlightView hvRemove, boolean store)
    {
        Log.d("sticker", "onClearCurrent");
        if (store
                && hvRemove != null) {
            hvRemove.setOnDeleteClickListener(null);
            ((ImageViewDrawableOverlay)mImageView).removeHighlightView(hvRemove);
        }
    }

    private boolean stickersOnScreen()
    {
        return (((ImageViewDrawableOverlay)mImageView).getHighlightCount() > 0);
    }

    public void disableFocus() {}

    /**
     * Face-in-hole mode swaps the drag layer for the face-in-hole view, and disableFaceInHole
     * swaps them back.
     */
    public void enableFaceInHole()
    {
        dragLayer.setVisibility(View.INVISIBLE);
        faceInHole.setVisibility(View.VISIBLE);
    }
    public void disableFaceInHole()
    {
        dragLayer.setVisibility(View.VISIBLE);
        faceInHole.setVisibility(View.INVISIBLE);
    }

    public void disableCrop() {
        mImageView.setVisibility(View.VISIBLE);
        mCropImageView.setVisibility(View.GONE);
    }
	  /**
	   * The stored chain lives under saved_effects in the state preferences; null means none.
	   */
	  public static String getSavedEffects(Context context)
	    {
	        return context.getSharedPreferences("state", Context.MODE_PRIVATE).getString("saved_effects", null);
	    }
	
   /**
    * A null value removes the key, as SharedPreferences does, and commit writes synchronously.
    */
   public static void setSavedEffects(Context context,String json)
   {
       SharedPreferences.Editor editor = context.getSharedPreferences("state", Context.MODE_PRIVATE).edit();
       editor.putString("saved_effects", json);
       editor.commit();
   }
   
	public static boolean isPromoAppAlreadyChecked(Context context)
    {
        return context.getSharedPreferences("promo_app", Context.MODE_PRIVATE).getBoolean("promo_app_installed", false);
    }
	
	
	public void selectPhoto(){
		try{
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			// The result arrives in onActivityResult under SELECT_PHOTO.
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
		}catch (Exception ex) { ex.printStackTrace(); new ExceptionHandler(ex, "selectPhoto"); }
	}

    public static final int BUY_DIALOG_CODE = 1;
	
	public static final int SELECT_PHOTO = 10;
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

        // Purchase dialog: a success hides ads, and a cancel undoes a locked slider only when the
        // dialog did not come from saving.
        if (reqCode==BUY_DIALOG_CODE)
        {
            if (resultCode == RESULT_OK) {
                try {
                    Log.d("ads", "hideAds on ActivityResult");
                    hideAds();
                } catch (Exception ex) { ex.printStackTrace(); }
            }

            // restore original state if the purchase of a locked slider was cancelled
            if (resultCode == RESULT_CANCELED) {
                if ((sliderLocked)&&(!showBuyDialogFromSavePhoto))
                { manager.getCurrPanel().restoreOriginal(true); manager.upLevel(); }
            }
            showBuyDialogFromSavePhoto = false;
        }
        else
		if ((reqCode == ADS_REQUEST_BACK) || (reqCode == ADS_REQUEST_SHARE) || (reqCode == ADS_REQUEST_SAVE)) {
			isWaitingLoadingAdsResult = false;
			handleAdResultAction(reqCode);
		} 
		else
		if ((reqCode == SELECT_PHOTO) && (resultCode == RESULT_OK)) {
			// The picked picture is loaded to a file and handed to the listener set before selectPhoto().
			new ImageLoadTask(this, onCompleteListener).execute(data.getData());
		}
	}
	
	public String getPath(){
		return Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder));	
	}

    private boolean progressAnimEnded = false;
    private boolean showProgressTail = false;

    /**
     * Starts a new bar task on the thread pool so it does not queue behind other AsyncTasks; a
     * previous unfinished task is cancelled first.
     */
    private void showOnePixelProgress()
    {
        // do not show progress bar on first launch
        if (!first_launch)
        {
            if (progressTask == null)
            {
                progressTask = new ProgressTask();
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // cancel the previous task if it is still running
                if (!progressTask.isFinished()) progressTask.cancel(true);
                progressTask = new ProgressTask();
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * With immediately set, the running task is cancelled. Otherwise the task switches to 1 ms per
     * unit and runs to the end. A task that has already finished just has its bar reset.
     */
    private void hideOnePixelProgress(boolean immediately)
    {
        Log.d("onepixelprogressbar",  "hideOnePixelProgress()");
        if (progressTask!=null)
        {
            if (!progressTask.isFinished())
            {
                if (immediately)
                {
                    Log.d("onepixelprogressbar", "progressTask.cancel(true);");
                    progressTask.cancel(true);
                }
                else
                    progressTask.animateTail();
            } else
                progressBarHorProcessing.setProgress(0);
        }
    }

    /**
     * Copies one file to another path. Both streams close on exit, and a failed copy is logged and
     * gives false.
     */
    private static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(new File(from));
             OutputStream out = new FileOutputStream(new File(to))) {
            copyFile(in, out);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e("AssetsUtils", "Failed to copy file: " + from, e);
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The hdr workflow uses ALGORITHM_GETFIRST and other workflows use ALGORITHM_SCREEN, both with
     * 0 as the parameter.
     */
    public void combineImages()
    {
        if (getResources().getString(R.string.workflow).equals("hdr"))
            combineImages(CombinePhotosService.ALGORITHM_GETFIRST, 0);
        else
            combineImages(CombinePhotosService.ALGORITHM_SCREEN, 0);
    }

    /**
     * On the first call, the first original is copied to temp_orig.jpg and the second path is
     * remembered; later calls reuse that copy and path. The task gets the copy, the second image,
     * the first original's path, the algorithm and its parameter, in that order.
     */
    public void combineImages(int algorithm, int param)
    {
        CombinePhotosTask task = new CombinePhotosTask();
        String origCopyPath = Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder)) + "/temp_orig.jpg";
        if (combineImagePath.equals(""))
        {
            copyFile(originalFileNames.get(0), origCopyPath);
            combineImagePath = originalFileNames.get(1);
        }
        task.execute(origCopyPath, combineImagePath, originalFileNames.get(0), algorithm, param);
    }

    /**
     * Accepts only drags started by this activity; onDrop below does nothing.
     */
    @Override
    public boolean acceptDrop(DragControllerService.DragSource source, int x, int y,
                              int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return source == this;
    }

    @Override
    public void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

    }

    /**
     * Empty until onCreate sets it; createJSONPreset puts a stored chain in front only while it is
     * non-empty.
     */
    private String uid = "";

    /**
     * Lets anonymous listeners reach the activity as a Context.
     */
    public Activity self() { return this; }

    protected void startProcessingActivity() {}

    private Long startTime;
    private Long endTime;

    /**
     * Drives a simulated progress bar with a maximum of 500 units while a render runs; it does not
     * read real progress. The bar advances by elapsed time divided by a per-unit duration, at
     * least 1 unit per step, and step toasts appear at fixed percentages.
     */
    public class ProgressTask extends AsyncTask<Void, Integer, Void> {

        private boolean finished;

        public boolean isFinished() {
            return finished;
        }

        boolean cancelled;

        /**
         * Per-unit durations derived below: 750 / 250 = 3 ms for the first half, 30000 / 250 = 120
         * ms for the second half, and 500 / 500 = 1 ms in tail mode.
         */
        int max_value = 500;
        int stop_point = max_value / 2;
        int duration_first_interval = 350 + 400;
        int duration_second_interval = 30000;
        int duration_tail = 500;
        private boolean animateTail;
        int progress_duration = duration_first_interval / (stop_point);
        int slow_progress_duration = duration_second_interval / (max_value - stop_point);
        int quick_progress_duration = duration_tail / (max_value);

        /**
         * Switches both halves to the 1 ms rate so the bar finishes quickly.
         */
        public void animateTail()
        {
            animateTail = true;
        }

        public ProgressTask() {
            cancelled = false;
            finished = false;
            animateTail = false;
        }

        @Override
        protected void onPreExecute() {
            Log.d("progressBarHorProcess",  "onPreExecute");
            progressBarHorProcessing.setProgress(0);
            progressBarHorProcessing.setMax(max_value);
        }

        Long progressBarStartTime = 0L;
        Long progressBarEndTime = 0L;

        /**
         * Loops until the bar reaches the maximum. Each step measures the milliseconds since the
         * previous step and divides them by the rate of the current half, or by the tail rate.
         * Example: 9 ms at the first-half rate gives 9 / 3 = 3 units, and a quotient of 0 still
         * adds 1. Cancellation publishes a marker that resets the bar, and the interrupt from
         * cancel(true) breaks the sleep.
         */
        @Override
        protected Void doInBackground(Void... params) {
            progressBarStartTime = System.nanoTime();
            while (progressBarHorProcessing.getProgress() < max_value) {
                try {
                    if (isCancelled())
                    {
                        cancelled = true;
                        publishProgress(1);
                        return null;
                    }
                    progressBarEndTime = System.nanoTime();
                    Long timePassed = (progressBarEndTime - progressBarStartTime) / 1000000;
                    progressBarStartTime = System.nanoTime();

                    if (progressBarHorProcessing.getProgress() < stop_point)
                    {
                        if (animateTail)
                            publishProgress((int)(timePassed / quick_progress_duration) == 0?1:(int)(timePassed / quick_progress_duration));
                        else
                            publishProgress((int)(timePassed / progress_duration) == 0?1:(int)(timePassed / progress_duration));
                    } else
                    {
                        if (animateTail)
                            publishProgress((int)(timePassed / quick_progress_duration) == 0?1:(int)(timePassed/ quick_progress_duration));
                        else
                            publishProgress((int)(timePassed / slow_progress_duration) == 0?1:(int)(timePassed/ slow_progress_duration));
                    }
                    // Every step sleeps for the first-half unit of 3 ms.
                    Thread.sleep(progress_duration);
                } catch (InterruptedException e) {
                    break;
                }
            }

            return null;
        }

        /**
         * Each percent covers five units (progress 100 to 104 all give 20), so a step of five or
         * more units can pass a toast by, and several updates inside one range show it again. The
         * toasts use the filtername_step strings and do not stop the bar.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (cancelled) {
                progressBarHorProcessing.setProgress(0);
                return;
            }
            progressBarHorProcessing.incrementProgressBy(values[0]);
            int percent = progressBarHorProcessing.getProgress() * 100 / max_value;
            if (percent == 20) showCustomToast("step1", 0, true, true, true, false);
            if (percent == 40) showCustomToast("step2", 0, true, true, true, false);
            if (percent == 60) showCustomToast("step3", 0, true, true, true, false);
            if (percent == 80) showCustomToast("step4", 0, true, true, true, false);
            if (percent == 90) showCustomToast("step5", 0, true, true, true, false);

        }

        /**
         * A tail-mode or cancelled run ends at 0, and a normal run ends full. finished is set only
         * here, so a task stopped through onCancelled never reports finished.
         */
        @Override
        protected void onPostExecute(Void result) {
            this.finished = true;
            Log.d("progressBarHorProcess",  "onPostExecute");
            if ((animateTail)||(cancelled))
                progressBarHorProcessing.setProgress(0);
            else
                progressBarHorProcessing.setProgress(max_value);
            hideCustomToast();
        }

        @Override
        protected void onCancelled() {
            progressBarHorProcessing.setProgress(0);
            hideCustomToast();
            super.onCancelled();
        }

    }

    private ProgressTask progressTask;

    /**
     * Merges two photos on a background thread with ImageProcessing.combinePhotos; params are
     * three paths and two Integers, in the order combineImages passes them. When it is done, the
     * second name is removed and a first-launch render starts from the remaining original.
     */
    class CombinePhotosTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("combinephotos", "CombinePhotosTask : onPreExecute()");
        }

        @Override
        protected Void doInBackground(Object... params) {
            ImageProcessing.combinePhotos((String)params[0], (String)params[1], (String)params[2], (Integer)params[3], (Integer)params[4]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // delete after photos from list
            if (originalFileNames.size() > 1) originalFileNames.remove(1);

            // launch processing
            first_launch = true;
            processImage();
        }
    }

    /**
     * True until the first successful preview render. It makes passes read the original files, and
     * it limits which fixed filters enter the chain.
     */
    private boolean first_launch = true;
    private boolean firstLaunchRetried = false;
    /**
     * Set when a render finds its base file gone while a job runs; it makes the following passes
     * read the originals again.
     */
    private boolean restore_launch = false;

    /**
     * Set when the six-argument showCustomToast fades in a filter-name toast; hideCustomToast
     * fades the toast out only while it is set.
     */
    private boolean toastVisible = false;

    /**
     * Reads the stored posted flag; onCreate unlocks every panel when it is true.
     */
    public boolean isFacebookPosted() {
        SharedPreferences prefs = getSharedPreferences("facebook", Context.MODE_PRIVATE);
        boolean result = prefs.getBoolean("facebook_posted", false);
        Log.d("facebook", "facebook_posted = "+result);
        return result;
    }

    /**
     * commit writes the flag synchronously, so the next onCreate sees it.
     */
    public void setFaceBookPosted() {
        Log.d("facebook","set facebook_posted to true");
        SharedPreferences.Editor editor = getSharedPreferences("facebook", Context.MODE_PRIVATE).edit();
        editor.putBoolean("facebook_posted", true);
        editor.commit();
    }

    public static final String INTENT_PARAM_START_FROM_CAMERA = "start_from_camera";
    public static final String INTENT_PARAM_POINTS = "points";
    public static final String INTENT_PARAM_ANGLE = "angle";

    /**
     * Optional bool resources: a missing one counts as false.
     */
    public boolean isSamsungStoreVersion()
    {
        int samsungStoreId = getResources().getIdentifier("samsung_store", "bool", getPackageName());
        if (samsungStoreId==0) return false;
        return getResources().getBoolean(samsungStoreId);
    }

    public boolean isAmazonStoreVersion()
    {
        int amazonStoreId = getResources().getIdentifier("amazon_store", "bool", getPackageName());
        if (amazonStoreId==0) return false;
        return getResources().getBoolean(amazonStoreId);
    }

    /**
     * Ids are stored as a count plus productId0, productId1 and so on; a missing entry reads as an
     * empty string.
     */
    public List<String> getProductIds()
    {
        SharedPreferences prefs = getSharedPreferences("productIds", Context.MODE_PRIVATE);
        List<String> productIds = new ArrayList<String>();
        int count = prefs.getInt("ProductIdsCount", 0);
        for (int i = 0; i < count; i++)
            productIds.add(prefs.getString("productId" + i, ""));
        return productIds;
    }

    /**
     * Entries above the new count, left from a longer earlier list, stay stored but are not read
     * by getProductIds, which stops at the count.
     */
    public void setProductIds(List<String> productIds)
    {
        SharedPreferences.Editor editor = getSharedPreferences("productIds", Context.MODE_PRIVATE).edit();
        editor.putInt("ProductIdsCount", productIds.size());
        for (int i = 0; i < productIds.size(); i++)
            editor.putString("productId" + i, productIds.get(i));
        editor.commit();
    }

    /**
     * Appends without a duplicate check, so the same id can be stored twice.
     */
    public void addProductId(String productId)
    {
        List<String> productIds = getProductIds();
        productIds.add(productId);
        setProductIds(productIds);
    }
    
    /**
     * Shorthand for an 800 ms filter-name fade that keeps its end state and stops the progress
     * bar.
     */
    public void showCustomToast(String stringname, boolean fade)
    {
    	showCustomToast(stringname,800,true,true, fade, true);
    }

    public void showCustomToast(String stringname, boolean fade, boolean stopProgress)
    {
        showCustomToast(stringname,800,true,true, fade, stopProgress);
    }
    
    /**
     * Shows the filter name held in the filtername_ string resource, fading in over 800 ms. When
     * the fade-in ends, a fade-out is attached that starts 1500 ms later, so the name stays up for
     * about 1.5 s. Unknown names show nothing, and this path does not set toastVisible.
     */
    public void showCustomToast(String stringname)
    {
        int field = getResources().getIdentifier("filtername_" + stringname, "string", getPackageName());
        if (field==0) return;
        final TextView toast = (TextView) findViewById(R.id.tvToast);
        toast.setText(field);
        toast.setTypeface(TypefaceManager.createFromAsset(getAssets(), "fonts/BebasNeue.otf"));
        toast.setTextColor(Color.WHITE);

        AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setDuration(800);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(800);
        fadeOut.setFillAfter(true);
        // fade out after the text has been shown for a while
        fadeOut.setStartOffset(fadeIn.getStartOffset() + 1500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                toast.setAnimation(fadeOut);
            }
        });
        toast.clearAnimation();
        toast.setAnimation(fadeIn);
    }

    /**
     * Shows a plain text line in its own view, separate from the filter-name toast.
     */
    public void showProgressToast(String text)
    {
        TextView progressToast = (TextView) findViewById(R.id.tvProgressToast);
        progressToast.setText(text);
        progressToast.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.otf"));
        progressToast.setTextColor(Color.WHITE);
        progressToast.setVisibility(View.VISIBLE);
    }

    public void hideProgressToast()
    {
        TextView progressToast = (TextView) findViewById(R.id.tvProgressToast);
        progressToast.setVisibility(View.INVISIBLE);
    }

    /**
     * With fade off, the duration and isFilter arguments are ignored and the one-argument version
     * runs. With isFilter, the text comes from a filtername_ resource and the call returns when
     * that resource is missing; otherwise stringname is shown as it is.
     */
    public void showCustomToast(String stringname, int duration, boolean isFilter, boolean fillAfter, boolean fade, boolean stopProgress)
    {
        if (stopProgress)
            hideOnePixelProgress(true);
        if (fade)
        {
        	TextView toast = (TextView) findViewById(R.id.tvToast);

        	if (isFilter) {
            int field = getResources().getIdentifier("filtername_" + stringname, "string", getPackageName());
            if (field==0) return;
                toastVisible = true;
            toast.setText(field);
        	} else {
            	toast.setText(stringname);
        	}
            toast.setTypeface(TypefaceManager.createFromAsset(getAssets(), "fonts/BebasNeue.otf"));
            toast.setTextColor(Color.WHITE);

            AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
            fadeIn.setDuration(duration);

            fadeIn.setFillAfter(fillAfter);
            toast.clearAnimation();
            toast.setAnimation(fadeIn);
        }
        else {
            showCustomToast(stringname);
        }
    }


    /**
     * Fades the toast out over 800 ms only when a filter-name toast is marked visible, then clears
     * the mark.
     */
    public void hideCustomToast()
    {
        if (toastVisible)
        {
            TextView toast = (TextView) findViewById(R.id.tvToast);
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(800);
            fadeOut.setFillAfter(true);
            toast.clearAnimation();
            toast.setAnimation(fadeOut);
            toastVisible = false;
        }
    }

    /**
     * Builds a banner for the adUnitId string, adds it as the container's only child and requests
     * an ad. A loaded ad sets firstAdRecieved and shows the remove-ads button; the other events
     * are ignored.
     */
    private void setupBannerAd()
    {
        adContainerView = findViewById(R.id.adViewContainer);
        if (adContainerView == null)
            return;

        adView = new BannerAdView(this);
        adView.setAdUnitId(getString(R.string.adUnitId));
        adView.setAdSize(getAdSize());
        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                firstAdRecieved = true;
                showRemoveAdsButton();
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onLeftApplication() {

            }

            @Override
            public void onReturnedToApplication() {

            }

            @Override
            public void onImpression(ImpressionData impressionData) {

            }
        });

        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Computes a sticky banner size from the width in density-independent pixels. When called from
     * onCreate, the container is usually not laid out yet, so its width of 0 falls back to the
     * screen width. Example: 1080 px at density 2.75 gives 392 dp.
     */
    private BannerAdSize getAdSize()
    {
        int origWidth = adContainerView.getWidth();
        int adWidth = origWidth;
        if (origWidth == 0)
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            adWidth = metrics.widthPixels;
        }
        return BannerAdSize.stickySize(this, (int) (adWidth / getResources().getDisplayMetrics().density));
    }
}
