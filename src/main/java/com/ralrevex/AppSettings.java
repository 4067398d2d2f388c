package com.ralrevex;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoro.photo.apps.hair.color.change.R;

/**
 * The user's settings from the home screen's settings panel, and the image sizes the editor
 * renders at. Resolution 0 is low, 1 normal (HD off) and any other value high (HD on).
 */
public class AppSettings {
    private static final String PREFS = "app_settings";
    private static final String RESOLUTION = "resolution";
    private static final String SAVE_ORIGINAL = "save_original";
    private static final String DO_SQUARE_PHOTO = "do_square_photo";
    private static final String DO_GENERATE_MOVIE = "do_generate_movie";
    private static final String FRAMES_NUMBER = "frames_number";
    private static final int MIN_FRAMES_NUMBER = 2;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getResolution(Context context) {
        return prefs(context).getInt(RESOLUTION, 1);
    }

    public static void setResolution(Context context, int resolution) {
        prefs(context).edit().putInt(RESOLUTION, resolution).apply();
    }

    public static boolean isSaveOriginal(Context context) {
        return prefs(context).getBoolean(SAVE_ORIGINAL, false);
    }

    public static void setSaveOriginal(Context context, boolean saveOriginal) {
        prefs(context).edit().putBoolean(SAVE_ORIGINAL, saveOriginal).apply();
    }

    public static boolean isDoSquarePhoto(Context context) {
        return prefs(context).getBoolean(DO_SQUARE_PHOTO,
                context.getResources().getBoolean(R.bool.settings_do_square_photo_default));
    }

    public static void setDoSquarePhoto(Context context, boolean doSquarePhoto) {
        prefs(context).edit().putBoolean(DO_SQUARE_PHOTO, doSquarePhoto).apply();
    }

    public static boolean isDoGenerateMovie(Context context) {
        return prefs(context).getBoolean(DO_GENERATE_MOVIE, false);
    }

    public static void setDoGenerateMovie(Context context, boolean doGenerateMovie) {
        prefs(context).edit().putBoolean(DO_GENERATE_MOVIE, doGenerateMovie).apply();
    }

    public static int getFramesNumber(Context context) {
        return Math.max(MIN_FRAMES_NUMBER, prefs(context).getInt(FRAMES_NUMBER, MIN_FRAMES_NUMBER));
    }

    public static void setFramesNumber(Context context, int framesNumber) {
        prefs(context).edit().putInt(FRAMES_NUMBER, Math.max(MIN_FRAMES_NUMBER, framesNumber)).apply();
    }

    /** Width of the saved (full size) image for the current resolution. */
    public static int getWidth(Context context) {
        int resolution = getResolution(context);
        return context.getResources().getInteger(resolution == 0 ? R.integer.option_image_width_low
                : resolution == 1 ? R.integer.option_image_width_normal : R.integer.option_image_width_high);
    }

    /** Height of the saved (full size) image for the current resolution. */
    public static int getHeight(Context context) {
        int resolution = getResolution(context);
        return context.getResources().getInteger(resolution == 0 ? R.integer.option_image_height_low
                : resolution == 1 ? R.integer.option_image_height_normal : R.integer.option_image_height_high);
    }

    /** Size the editor previews at; equal to the normal size, so without HD the preview is shared as is. */
    public static int getPreviewWidth(Context context) {
        return context.getResources().getInteger(R.integer.preview_width);
    }

    public static int getPreviewHeight(Context context) {
        return context.getResources().getInteger(R.integer.preview_height);
    }
}
