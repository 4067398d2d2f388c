/*
 * Opens the saved file named by the intent, picks its MIME type from the content resolver or else
 * from the path, and shows it either as a bitmap or in the video view; if it cannot be shown, the
 * screen toasts and returns to the camera before setting anything else up. Once shown, the buttons
 * copy the file into the gallery through a cache file, share it, or share it to one app by package
 * name, all reading the uri and type kept from onCreate. A top banner ad is added unless ads are
 * hidden, and onDestroy releases the ad and stops playback.
 */
package com.ralrevex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.Utils;
import com.ralrevex.views.MyVideoView;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the photo or video HairColorActivity has just saved (extra "file_uri", a Uri string) and
 * saves it to the gallery or shares it. The camera screen finished itself, so leaving this screen
 * starts it again.
 */
public class ShareActivity extends AppCompatActivity {
    private static final String EXTRA_FILE_URI = "file_uri";
    private static final String TAG = "ShareActivity";

    /**
     * Package names handed to Utils.share by shareTo so the share goes straight to one app.
     */
    public static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_TELEGRAM = "org.telegram.messenger";
    public static final String PACKAGE_VKONTAKTE = "com.vkontakte.android";

    /**
     * Set once in onCreate before any listener is attached; the listeners exist only when the file
     * was shown, so they always see a non-null uri.
     */
    private Uri fileUri;
    private String fileType;

    private ImageView mImageView;
    private MyVideoView videoView;
    private ImageView ivPlay;
    private FrameLayout adContainerView;
    private BannerAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        mImageView = findViewById(R.id.mImageView);
        videoView = findViewById(R.id.videoView);
        ivPlay = findViewById(R.id.ivPlay);

        String uriString = getIntent().getStringExtra(EXTRA_FILE_URI);
        // A missing or empty extra gives a null uri, which sends onCreate into the failure branch
        // below.
        fileUri = (uriString == null || uriString.isEmpty()) ? null : Uri.parse(uriString);
        fileType = fileUri == null ? null : typeOf(fileUri);
        // The type prefix picks the viewer: "video/mp4" goes to showVideo, "image/png" to
        // showPhoto.
        boolean shown = fileUri != null
                && (fileType.startsWith("video/") ? showVideo() : showPhoto());
        if (!shown) {
            Log.e(TAG, "Cannot open " + uriString);
            Toast.makeText(this, R.string.failed_notification, Toast.LENGTH_SHORT).show();
            backToCamera();
            // Returning here keeps the finishing activity from wiring buttons and loading an ad.
            return;
        }

        findViewById(R.id.ivBack).setOnClickListener(v -> backToCamera());
        findViewById(R.id.ivSave).setOnClickListener(v -> saveToGallery());
        findViewById(R.id.ivShare).setOnClickListener(v -> Utils.share(this, fileUri, fileType));
        // Saves first, then shares; saveToGallery reports its own failure with a toast, so sharing
        // still runs after a failed save.
        findViewById(R.id.ivSaveAndShare).setOnClickListener(v -> {
            saveToGallery();
            Utils.share(this, fileUri, fileType);
        });
        shareTo(R.id.ivInstagram, PACKAGE_INSTAGRAM);
        shareTo(R.id.ivFacebook, PACKAGE_FACEBOOK);
        shareTo(R.id.ivWhatsapp, PACKAGE_WHATSAPP);
        shareTo(R.id.ivTelegram, PACKAGE_TELEGRAM);
        shareTo(R.id.ivVKontakte, PACKAGE_VKONTAKTE);

        // The ad is set up last, only for a file that was shown.
        setupTopBannerAd();
    }

    /** HairColorActivity writes only image/png and video/mp4 files. */
    private String typeOf(Uri uri) {
        String type = null;
        try {
            type = getContentResolver().getType(uri);
        } catch (RuntimeException e) {
            // A MediaStore row that is gone; reading it fails next.
            Log.w(TAG, "No type for " + uri, e);
        }
        // Without a type from the resolver the path decides: a path ending in ".mp4" or containing
        // "/video/" counts as video, anything else, including a missing path, as a PNG image.
        if (type != null) {
            return type;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.endsWith(".mp4") || path.contains("/video/") ? "video/mp4" : "image/png";
    }

    private boolean showPhoto() {
        Bitmap bitmap = null;
        // The stream is closed by try-with-resources; a null stream, a failed read or a failed
        // decode all leave bitmap null and make the caller treat the file as unreadable.
        try (InputStream in = getContentResolver().openInputStream(fileUri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot read photo " + fileUri, e);
        }
        if (bitmap == null) {
            return false;
        }
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        ivPlay.setVisibility(View.GONE);
        return true;
    }

    private boolean showVideo() {
        // The stream is opened only to check that the file can be read and is closed at once; the
        // video view opens the uri itself.
        try (InputStream in = getContentResolver().openInputStream(fileUri)) {
            if (in == null) {
                return false;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot read video " + fileUri, e);
            return false;
        }
        mImageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        ivPlay.setVisibility(View.VISIBLE);
        // The listeners are set before setVideoURI so they are in place when preparing begins.
        videoView.setOnPreparedListener(mp -> {
            // MyVideoView keeps the video's aspect ratio once it knows the size.
            videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            videoView.requestLayout();
        });
        // When playback ends the icon goes back to the play state, so the next tap calls start
        // again.
        videoView.setOnCompletionListener(mp -> ivPlay.setImageResource(R.drawable.play_off));
        videoView.setVideoURI(fileUri);
        ivPlay.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                ivPlay.setImageResource(R.drawable.play_off);
            } else {
                videoView.start();
                ivPlay.setImageResource(R.drawable.play_on);
            }
        });
        return true;
    }

    private void shareTo(int viewId, final String packageName) {
        // The lambda captures the package name, so each button shares to its own app.
        findViewById(viewId).setOnClickListener(v -> Utils.share(this, fileUri, fileType, packageName));
    }

    /** Copies the file into the gallery; Utils.copyBitmap reads it from a file path. */
    private void saveToGallery() {
        // A temporary copy is made only for non-file uris; the finally block deletes it whether or
        // not the save worked.
        File temp = null;
        try {
            String path;
            if ("file".equals(fileUri.getScheme())) {
                path = fileUri.getPath();
            } else {
                // The extension is the MIME subtype: "video/mp4" gives share_copy.mp4 and
                // "image/png" gives share_copy.png, and the fixed name means each save reuses the
                // same cache file.
                temp = new File(getCacheDir(), "share_copy." + fileType.substring(fileType.indexOf('/') + 1));
                try (InputStream in = getContentResolver().openInputStream(fileUri);
                     OutputStream out = new FileOutputStream(temp)) {
                    if (in == null) {
                        throw new IOException("Cannot open " + fileUri);
                    }
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    // Copies in 8 KiB chunks until read returns -1 at end of stream.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                path = temp.getAbsolutePath();
            }
            // The success toast is shown only when copyBitmap returns without an exception.
            Utils.copyBitmap(this, path, fileType);
            Toast.makeText(this, R.string.saved_notification, Toast.LENGTH_SHORT).show();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Save to gallery failed", e);
            Toast.makeText(this, R.string.failed_notification, Toast.LENGTH_SHORT).show();
        } finally {
            if (temp != null) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    /**
     * Starts the camera screen and finishes this one, so it does not stay on the back stack.
     */
    private void backToCamera() {
        startActivity(new Intent(this, HairColorActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back button takes the same path as the back icon instead of only finishing.
        backToCamera();
    }

    private void setupTopBannerAd() {
        if (ChooseProcessingActivity.IsAdsHidden(this)) return;

        adContainerView = findViewById(R.id.adViewContainerShareTop);
        if (adContainerView == null) return;

        adView = new BannerAdView(this);
        adView.setAdUnitId(getString(R.string.adUnitId));
        // Before layout the container can still be 0 wide, so the screen width is used; the pixels
        // become dp for the banner size, e.g. 1080 px at density 2.75 gives 392 dp.
        int adWidthPx = adContainerView.getWidth();
        if (adWidthPx == 0) {
            adWidthPx = getResources().getDisplayMetrics().widthPixels;
        }
        adView.setAdSize(BannerAdSize.stickySize(this,
                (int) (adWidthPx / getResources().getDisplayMetrics().density)));
        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override public void onAdLoaded() {}
            @Override public void onAdFailedToLoad(@NonNull AdRequestError error) {}
            @Override public void onAdClicked() {}
            @Override public void onLeftApplication() {}
            @Override public void onReturnedToApplication() {}
            @Override public void onImpression(@Nullable ImpressionData impressionData) {}
        });

        // Clears the container so it holds only this banner.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        // Drops the listener and destroys the banner so it cannot call back into a destroyed
        // activity.
        if (adView != null) {
            adView.setBannerAdEventListener(null);
            adView.destroy();
            adView = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
