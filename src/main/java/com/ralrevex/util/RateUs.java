/*
 * Keeps its state in private shared preferences: a launch count and a done flag. The done flag,
 * once set by a rate, refusal or feedback choice, stops every later prompt; askLater only resets
 * the count, so the question comes back three calls later. The three dialogs chain through their
 * button listeners, each dismissing itself before the next step.
 */
package com.ralrevex.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.ixvoro.photo.apps.hair.color.change.R;

/**
 * The rate-us prompt. Every call counts a launch; from the third one on the "like our app"
 * question shows, until the user rates, refuses or sends feedback. "Yes" leads to the rate dialog,
 * "No" to the feedback dialog; closing it or "Later" starts the count again.
 */
public class RateUs {
    private static final String PREFS = "rateus";
    private static final String LAUNCHES = "launches";
    private static final String DONE = "done";
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Must get an Activity, since the dialogs are made on it and it starts the rate and mail
     * intents.
     */
    public static void showLikeOurAppDialog(final Activity activity) {
        SharedPreferences prefs = prefs(activity);
        // Once done, calls return before counting.
        if (prefs.getBoolean(DONE, false)) {
            return;
        }
        // First call stores 1, second 2, and both return; the third stores 3 and shows the dialog.
        // With no reset the count keeps rising, so every later call shows it again.
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putInt(LAUNCHES, launches).apply();
        if (launches < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        final Dialog dialog = createDialog(activity, R.layout.rateus_likeourapp_dialog);
        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRateDialog(activity);
            }
        });
        dialog.findViewById(R.id.btnRateUsNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showSendFeedbackDialog(activity);
            }
        });
        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                askLater(activity);
            }
        });
        // Closing by back or a touch outside runs no listener, so nothing is stored and the next
        // call asks again.
        dialog.show();
    }

    private static void showRateDialog(final Activity activity) {
        final Dialog dialog = createDialog(activity, R.layout.rateus_rate_dialog);
        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Done is stored before the store page is opened, so the prompt stays off even if
                // that start fails.
                setDone(activity);
                // The rate address is the string resource rateUrlPrefix followed by this app's
                // package name.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.rateUrlPrefix) + activity.getPackageName())));
            }
        });
        dialog.findViewById(R.id.btnRateUsNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setDone(activity);
            }
        });
        dialog.findViewById(R.id.btnRateUsLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                askLater(activity);
            }
        });
        dialog.show();
    }

    private static void showSendFeedbackDialog(final Activity activity) {
        final Dialog dialog = createDialog(activity, R.layout.rateus_sendfeedback);
        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setDone(activity);
                // A mailto intent to the address in the mail_adress resource, with the app name as
                // subject.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + activity.getString(R.string.mail_adress)));
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                activity.startActivity(intent);
            }
        });
        dialog.findViewById(R.id.btnRateUsNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setDone(activity);
            }
        });
        dialog.show();
    }

    private static Dialog createDialog(Activity activity, int layout) {
        Dialog dialog = new Dialog(activity);
        // The window feature must be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    private static void setDone(Context context) {
        // apply writes in the background; the in-memory preferences see the value at once.
        prefs(context).edit().putBoolean(DONE, true).apply();
    }

    private static void askLater(Context context) {
        prefs(context).edit().putInt(LAUNCHES, 0).apply();
    }
}
