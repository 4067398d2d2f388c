package com.ralrevex.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's camera and processing presets, read once from the assets file presets.json, and any
 * chain of presets handed to ImageProcessing. JSON shape (lists left out when null):
 * {"camera_presets":[preset,...],"processing_presets":[...],"post_processing_presets":[...]}.
 * A chain is applied camera, processing, then post-processing presets, each in list order.
 */
public class Presets implements Serializable {
    private final static long serialVersionUID = 1L;
    private static final String PRESETS_FILE = "presets.json";

    private static Presets cache;

    /**
     * The activity instance that stored this chain (see ChooseProcessingActivity.setSavedEffects).
     */
    public String uid = "";

    private Preset[] cameraPresets;
    private Preset[] processingPresets;
    private Preset[] postProcessingPresets;

    public Presets(Preset[] cameraPresets, Preset[] processingPresets, Preset[] postProcessingPresets) {
        this.cameraPresets = cameraPresets;
        this.processingPresets = processingPresets;
        this.postProcessingPresets = postProcessingPresets;
    }

    /**
     * Loads the assets file on the first call and returns the same object afterwards. A missing
     * or broken file gives empty lists.
     */
    public static synchronized Presets getPresets(Context context) {
        if (cache == null) {
            try {
                InputStream in = context.getAssets().open(PRESETS_FILE);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                in.close();
                cache = fromJSON(new JSONObject(out.toString("UTF-8")));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                cache = new Presets(new Preset[0], new Preset[0], null);
            }
        }
        return cache;
    }

    public Preset[] getCameraPresets() {
        return cameraPresets;
    }

    public Preset[] getProcessingPresets() {
        return processingPresets;
    }

    /**
     * Index of the processing preset with this name; 0 (the first preset, "original" in the
     * shipped file) when no preset has it, so the result is always a valid index.
     */
    public static int getProcessingIndex(Context context, String name) {
        Preset[] presets = getPresets(context).getProcessingPresets();
        for (int i = 0; i < presets.length; i++)
            if (presets[i].getName().equals(name))
                return i;
        return 0;
    }

    /**
     * Puts another chain's presets in front of this chain's.
     */
    public void addPresetFirst(Presets first) {
        cameraPresets = join(first.cameraPresets, cameraPresets);
        processingPresets = join(first.processingPresets, processingPresets);
        postProcessingPresets = join(first.postProcessingPresets, postProcessingPresets);
    }

    private static Preset[] join(Preset[] a, Preset[] b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        List<Preset> all = new ArrayList<Preset>(Arrays.asList(a));
        all.addAll(Arrays.asList(b));
        return all.toArray(new Preset[0]);
    }

    public String convertToJSON() {
        StringBuilder json = new StringBuilder("{");
        append(json, "camera_presets", cameraPresets);
        append(json, "processing_presets", processingPresets);
        append(json, "post_processing_presets", postProcessingPresets);
        return json.append('}').toString();
    }

    private static void append(StringBuilder json, String key, Preset[] presets) {
        if (presets == null)
            return;
        if (json.length() > 1)
            json.append(',');
        json.append('"').append(key).append("\":[");
        for (int i = 0; i < presets.length; i++) {
            if (i > 0)
                json.append(',');
            json.append(presets[i].convertToJSON());
        }
        json.append(']');
    }

    static Presets fromJSON(JSONObject json) throws JSONException {
        return new Presets(read(json.optJSONArray("camera_presets")),
                read(json.optJSONArray("processing_presets")),
                read(json.optJSONArray("post_processing_presets")));
    }

    private static Preset[] read(JSONArray list) throws JSONException {
        if (list == null)
            return new Preset[0];
        Preset[] presets = new Preset[list.length()];
        for (int i = 0; i < list.length(); i++)
            presets[i] = Preset.fromJSON(list.getJSONObject(i));
        return presets;
    }
}
