/*
 * Runs the start screen. It gathers ad consent and starts the ad SDK when allowed. It opens
 * HairColorActivity behind a camera, audio and image-storage permission check, and edits
 * AppSettings through a settings panel. It also shows four promo tiles from bundled assets and
 * offers privacy-policy and privacy-options buttons. onCreate wires these in a fixed order:
 * consent, button listeners, the sorted promo list, the shared ImageLoader, then the tiles that
 * need both. Consent state flows from GoogleMobileAdsConsentManager into initializeMobileAdsSdk
 * and the privacy button's visibility, and onRequestPermissionsResult completes the photo-button
 * flow once the permission reply arrives.
 */
package com.ralrevex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.ralrevex.AppSettings;
import com.ralrevex.PermissionUtils;
import com.ralrevex.SquareImageView;
import com.ralrevex.TypefaceManager;
import com.ralrevex.ads.GoogleMobileAdsConsentManager;
import com.ralrevex.util.RateUs;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeScreenActivity extends Activity {
    private static final String TAG = "HomeScreenActivity";
    private View settingsPanel;
    private ImageLoader imageLoader;
    private DisplayImageOptions optionsPictures;
    private RelativeLayout full_screen;
    private ImageButton btnTakePhoto;
    private ImageButton btnSettings;
    private ImageButton btnMoreGooglePlay;
    private ImageButton btnPrivacySettings;

    private ImageView btnSettingsHd;
    private ImageView btnSettingsSave;
    private ImageView btnSettingsSquare;
    private SeekBar sbSettingsFramesNumber;
    private CheckBox btnSettingsGenerateMovie;
    private TextView tvSettingsFramesNumber;
    private ImageView imgTouchScreen;

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    private boolean moreAppsOpenned = false;
    /**
     * Static, so it can be read without an instance; onResume sets it to true and onPause sets it
     * back to false.
     */
    public static boolean isActivityActive = false;
    /**
     * Three quarters of the screen width in pixels, computed once in onCreate.
     */
    private int settingsDiv = 0;
    /**
     * Promo asset URLs in ascending numeric-prefix order; entries 0 to 3 feed the four tiles.
     */
    public List<String> imagePicturesUrls;
    private Typeface myTypeface;
    /**
     * The four promo tiles, kept so a touch on one can clear the selected state of the others.
     */
    private ArrayList<SquareImageView> images = new ArrayList<SquareImageView>();

    /**
     * Used below API 33; CAMERA and RECORD_AUDIO are asked for on every version.
     */
    public static String[] storage_permissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * From API 33 on, READ_MEDIA_IMAGES takes the place of WRITE_EXTERNAL_STORAGE.
     */
    public static String[] storage_permissions_33 = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_MEDIA_IMAGES,
    };

    /**
     * TIRAMISU is API 33, so a device on 33 or above gets storage_permissions_33 and any older one
     * gets storage_permissions.
     */
    public static String[] permissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? storage_permissions_33 : storage_permissions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        full_screen = (RelativeLayout) findViewById(R.id.full_screen);
        settingsPanel = findViewById(R.id.settingsPanel);
        btnTakePhoto = (ImageButton) findViewById(R.id.btnTakePhoto);
        btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        btnMoreGooglePlay = (ImageButton) findViewById(R.id.btnMoreGooglePlay);
        btnPrivacySettings = (ImageButton) findViewById(R.id.btnPrivacySettings);

        btnSettingsHd = (ImageView) findViewById(R.id.btnSettingsHd);
        btnSettingsSave = (ImageView) findViewById(R.id.btnSettingsSave);
        btnSettingsSquare = (ImageView) findViewById(R.id.btnSettingsSquare);
        btnSettingsGenerateMovie = (CheckBox) findViewById(R.id.btnSettingsGenerateMovie);
        sbSettingsFramesNumber = (SeekBar) findViewById(R.id.sbSettingsFramesNumber);
        tvSettingsFramesNumber = (TextView) findViewById(R.id.tvSettingsFramesNumber);
        imgTouchScreen = (ImageView) findViewById(R.id.imgTouchScreen);

        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(this);
        // The callback runs once gathering ends, with a FormError or null; ads start there only if
        // requests are allowed, and the privacy button is refreshed either way.
        googleMobileAdsConsentManager.gatherConsent(
                this,
                consentError -> {
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        Log.w(
                                TAG,
                                String.format(
                                        "%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                    }

                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        initializeMobileAdsSdk();
                    }

                    // Show the privacy options button.
                    applyPrivacyOptionsButtonVisibility();
                });

        // Checked right away as well, so ads can start without waiting for gathering when the
        // manager already allows requests.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }
        applyPrivacyOptionsButtonVisibility();

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // REQUEST_BUTTON_PHOTO lets onRequestPermissionsResult recognise the reply;
                // finish() closes this screen after starting the editor, so it is not left below
                // it in the back stack.
                PermissionUtils.askPermission(HomeScreenActivity.this, HomeScreenActivity.permissions(), REQUEST_BUTTON_PHOTO, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeScreenActivity.this.getApplicationContext(), HairColorActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }

        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Multiplying before the integer division keeps precision, e.g. a width of 1080 gives 1080
        // * 3 / 4 = 810.
        settingsDiv = displayMetrics.widthPixels * 3 / 4;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of 4 decodes at a quarter of the width and height, so a tile holds one
        // sixteenth of the source pixels.
        options.inSampleSize = 4;

        // Tiles are cached in memory and cleared before each load. RGB_565 uses two bytes per
        // pixel instead of four, and EXIF orientation is applied to the decoded image.
        optionsPictures = new DisplayImageOptions.Builder()
                .decodingOptions(options)
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        List<String> pictures = new ArrayList<String>();

        AssetManager assetManager = getAssets();

        try {
            // list returns bare file names without the directory; on an IOException the list stays
            // empty.
            String[] assets = assetManager.list("sd/promo");
            for (int i = 0; i < assets.length; i++) {
                pictures.add(assets[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sorts by the integer before the first underscore, so "2_a.png" comes before "10_b.png",
        // which a plain string sort would reverse; every name needs such a numeric prefix or
        // parseInt throws.
        Collections.sort(pictures, new Comparator<String>() {
            @Override
            public int compare(String item1, String item2) {
                return Integer.parseInt(item1.split("_")[0]) - Integer.parseInt(item2.split("_")[0]);
            }
        });

        // The loader must be initialised before displayImage is called in actionForPromoApp below.
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();

        imagePicturesUrls = new ArrayList<String>();
        for (int i = 0; i < pictures.size(); i++) {
            imagePicturesUrls.add("assets://sd/promo/" + pictures.get(i));
        }

        SquareImageView imageView1 = (SquareImageView) findViewById(R.id.squareImageView1);
        SquareImageView imageView2 = (SquareImageView) findViewById(R.id.squareImageView2);
        SquareImageView imageView3 = (SquareImageView) findViewById(R.id.squareImageView3);
        SquareImageView imageView4 = (SquareImageView) findViewById(R.id.squareImageView4);

        images.add(imageView1);
        images.add(imageView2);
        images.add(imageView3);
        images.add(imageView4);

        // Needs at least four promo assets, or get throws IndexOutOfBoundsException; the tiles
        // show the four lowest-numbered files.
        actionForPromoApp(imageView1, imagePicturesUrls.get(0));
        actionForPromoApp(imageView2, imagePicturesUrls.get(1));
        actionForPromoApp(imageView3, imagePicturesUrls.get(2));
        actionForPromoApp(imageView4, imagePicturesUrls.get(3));

        myTypeface = TypefaceManager.createFromAsset(getAssets(), "fonts/FredokaOne-Regular.ttf");
        TextView promoTitle = (TextView) findViewById(R.id.tvPromoTitle1);
        promoTitle.setTypeface(myTypeface, Typeface.BOLD);
        promoTitle.setTextColor(Color.parseColor("#693e51"));

        sbSettingsFramesNumber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar is offset by two: progress 0 shows "Max. frames 2", and the same offset
                // is added when saving and subtracted when loading.
                tvSettingsFramesNumber.setText("Max. frames " + (progress + 2));
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is only switched on from INVISIBLE; any other visibility is left as it
                // is.
                final View settingsPanel = findViewById(R.id.settingsPanel);
                if (settingsPanel.getVisibility() == View.INVISIBLE) {
                    settingsPanel.setVisibility(View.VISIBLE);
                }

                // OK stores the movie settings the panel shows; OK and Cancel both hide the panel
                // and the overlay. Listeners are set again on every open, and each call replaces
                // the previous one.
                findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettings.setDoGenerateMovie(getApplicationContext(), btnSettingsGenerateMovie.isChecked());
                        AppSettings.setFramesNumber(getApplicationContext(), sbSettingsFramesNumber.getProgress() + 2);
                        settingsPanel.setVisibility(View.INVISIBLE);
                        imgTouchScreen.setVisibility(View.INVISIBLE);
                    }
                });

                // The HD, save and square toggles write AppSettings on each tap, so Cancel only
                // discards changes to the movie checkbox and the frames bar.
                findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsPanel.setVisibility(View.INVISIBLE);
                        imgTouchScreen.setVisibility(View.INVISIBLE);
                    }
                });

                // HD shows as on for any stored resolution other than 0 or 1, e.g. 2 shows on
                // while 0 and 1 show off.
                if (AppSettings.getResolution(getApplicationContext()) != 0 &&
                        AppSettings.getResolution(getApplicationContext()) != 1) {
                    btnSettingsHd.setImageResource(R.drawable.settings_btn_hd_on);
                } else {
                    btnSettingsHd.setImageResource(R.drawable.settings_btn_hd_off);
                }

                btnSettingsSave.setImageResource(AppSettings.isSaveOriginal(getApplicationContext()) ? R.drawable.settings_save_on : R.drawable.settings_save_off);
                btnSettingsSquare.setImageResource(AppSettings.isDoSquarePhoto(getApplicationContext()) ? R.drawable.settings_square_on : R.drawable.settings_square_off);

                btnSettingsHd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips between 1 and 2: a stored 2 becomes 1 and shows off; a stored 0 or
                        // 1 becomes 2 and shows on.
                        if (AppSettings.getResolution(getApplicationContext()) != 0 &&
                                AppSettings.getResolution(getApplicationContext()) != 1) {
                            AppSettings.setResolution(getApplicationContext(), 1);
                            btnSettingsHd.setImageResource(R.drawable.settings_btn_hd_off);
                        } else {
                            AppSettings.setResolution(getApplicationContext(), 2);
                            btnSettingsHd.setImageResource(R.drawable.settings_btn_hd_on);
                        }
                    }
                });

                btnSettingsSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the inverse of the stored flag, then picks the icon from a fresh
                        // read so the icon always matches what was saved.
                        AppSettings.setSaveOriginal(getApplicationContext(), !AppSettings.isSaveOriginal(getApplicationContext()));
                        btnSettingsSave.setImageResource(AppSettings.isSaveOriginal(getApplicationContext()) ? R.drawable.settings_save_on : R.drawable.settings_save_off);
                    }
                });

                btnSettingsSquare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettings.setDoSquarePhoto(getApplicationContext(), !AppSettings.isDoSquarePhoto(getApplicationContext()));
                        btnSettingsSquare.setImageResource(AppSettings.isDoSquarePhoto(getApplicationContext()) ? R.drawable.settings_square_on : R.drawable.settings_square_off);
                    }
                });

                // The panel shows the stored movie settings.
                imgTouchScreen.setVisibility(View.VISIBLE);

                // setProgress fires onProgressChanged when the value differs from the current one,
                // so the label follows the stored frame count.
                btnSettingsGenerateMovie.setChecked(AppSettings.isDoGenerateMovie(getApplicationContext()));
                sbSettingsFramesNumber.setProgress(AppSettings.getFramesNumber(getApplicationContext()) - 2);
            }
        });

        btnMoreGooglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL from the privacy_policy_url string resource in whatever app
                // handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
            }
        });
        // Both here and in applyPrivacyOptionsButtonVisibility the button is null-checked, so a
        // layout without it still works.
        if (btnPrivacySettings != null) {
            btnPrivacySettings.setOnClickListener(
                    view -> {
                        googleMobileAdsConsentManager.showPrivacyOptionsForm(
                                this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        // Any form error is only shown as a toast; the visibility
                                        // refresh below runs whether or not there was an error.
                                        if (formError != null) {
                                            Toast.makeText(HomeScreenActivity.this, formError.getMessage(), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                        // Update the privacy options button visibility (it might have
                                        // changed).
                                        applyPrivacyOptionsButtonVisibility();
                                    }
                                });
                    });
        }
        ImageButton btnLoadFromGallery = (ImageButton) findViewById(R.id.btnLoadFromGallery);

        RateUs.showLikeOurAppDialog(this);
    }

    private void applyPrivacyOptionsButtonVisibility() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nearby views do
        // not shift when it appears.
        if (btnPrivacySettings != null && googleMobileAdsConsentManager != null) {
            btnPrivacySettings.setVisibility(
                    googleMobileAdsConsentManager.isPrivacyOptionsRequired()
                            ? View.VISIBLE
                            : View.INVISIBLE);
        }
    }

    /**
     * Passes the consent status to the Mobile Ads SDK and initializes it.
     */
    private void initializeMobileAdsSdk() {
        // Status is read straight from UserMessagingPlatform rather than through the manager.
        int consentStatus = UserMessagingPlatform.getConsentInformation(this).getConsentStatus();
        // NOT_REQUIRED and OBTAINED report consent to the ad SDK, and UNKNOWN and REQUIRED withhold
        // it. Any other value leaves the SDK's consent setting unchanged.
        switch (consentStatus) {
            case ConsentInformation.ConsentStatus.UNKNOWN:
                MobileAds.setUserConsent(false);
                break;
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                MobileAds.setUserConsent(true);
                break;
            case ConsentInformation.ConsentStatus.REQUIRED:
                MobileAds.setUserConsent(false);
                break;
            case ConsentInformation.ConsentStatus.OBTAINED:
                MobileAds.setUserConsent(true);
                break;
        }

        // Runs after setUserConsent so the SDK starts with the consent flag already set.
        MobileAds.initialize(this, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {

            }
        });
    }

    /**
     * Static, so any component can set up the shared loader. The threads run at priority
     * NORM_PRIORITY - 2 = 3, and LIFO loads the most recently requested image first. Memory keeps
     * one size per image, and disk-cache files are named by MD5 hash.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .writeDebugLogs()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Matched in onRequestPermissionsResult to tell the photo button's permission reply apart from
     * others.
     */
    public static final int REQUEST_BUTTON_PHOTO = 100;

    /**
     * Loads the tile's image with the shared options, then attaches a touch listener for selection
     * feedback and a click listener that opens the matching store page.
     */
    private void actionForPromoApp(SquareImageView imageView, final String url) {
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // Passing null gives no loading listener; the image appears once decoded.
        imageLoader.displayImage(url, imageView, optionsPictures, null);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the touched view stays selected. Returning false lets the click listener
                // still fire; the lift's deselect waits until the view has handled the lift, as
                // deselecting also clears the pressed state that the click needs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setSelected(true);
                }
                // Runs for every action, not only the press, so any stray selection left on the
                // other tiles is cleared during the gesture.
                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i) != v) {
                        images.get(i).setSelected(false);
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.post(() -> v.setSelected(false));
                }
                return false;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String packageName = "https://play.google.com/store/apps/details?id=" + url.split("_")[1].replace(".png", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(packageName));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Set before super on resume and before super on pause, so the flag changes on entry to
        // each callback.
        HomeScreenActivity.isActivityActive = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        HomeScreenActivity.isActivityActive = false;
        super.onPause();
    }

    protected boolean isFullVersion() {
        // True when the package name contains "full" anywhere, e.g. as a suffix.
        return getPackageName().contains("full");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes whether the reply belongs to the photo button together with two actions: the
        // first repeats the photo button's launch of HairColorActivity, and the second shows the
        // permission dialog plus a short toast.
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_PHOTO, grantResults,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(HomeScreenActivity.this.getApplicationContext(), HairColorActivity.class);
                            startActivity(intent);
                            finish();
                        } catch (Throwable ignore) {
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtils.showPermissionDialog(HomeScreenActivity.this);
                        Toast.makeText(HomeScreenActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
