package com.ralrevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvoro.photo.apps.hair.color.change.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks only for those not yet granted, and explains a refusal with a dialog
 * that leads to the app's settings screen.
 */
public class PermissionUtils {

    /** Runs onGranted at once when every permission is held, else requests the missing ones. */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable onGranted) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onGranted.run();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * For a result of our request runs granted when every permission was granted, else denied (an
     * empty result means the request was interrupted).
     */
    public static void onRequestPermissionsResult(boolean isOurRequest, int[] grantResults, Runnable granted, Runnable denied) {
        if (!isOurRequest) {
            return;
        }
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            granted.run();
        } else {
            denied.run();
        }
    }

    public static void showPermissionDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rateus_permission_dialog);
        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
