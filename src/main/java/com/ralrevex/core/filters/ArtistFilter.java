/*
 * Configures an image filter with one integer setting, algorithm, which defaults to 0. The setting
 * can be replaced from the inherited string parameter map and is written back out as a one-entry
 * JSON parameter list beside the filter name.
 */
package com.ralrevex.core.filters;

import android.graphics.Bitmap;

import com.ralrevex.core.Filter;

import java.util.Map;

public class ArtistFilter extends Filter {
    private final static long serialVersionUID = 1L;
    private int algorithm = 0;

    protected void onSetParams()
    {
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String name = entry.getKey();
            String value = entry.getValue();
            // Only the "algorithm" key is applied and other keys are skipped; a non-numeric value
            // makes Integer.parseInt throw NumberFormatException.
            switch(name)
            {
                case "algorithm":
                    this.algorithm = Integer.parseInt(value);
                    break;
            }
        }
    }

    public ArtistFilter()
    {
        super();
        this.filterName = "artist";
    }

    public String convertToJSON()
    {
        String json = "{";
        json += "\"type\":\"" + this.filterName + "\",";
        json += "\"params\":[";
        json += "{";
        json += "\"name\":\"algorithm\",";
        // The number is quoted, so the default gives "value":"0", the same string form that
        // onSetParams parses back.
        json += "\"value\":\"" + this.algorithm + "\"";
        json += "}";
        json += "]";
        json += "}";
        return json;
    }

    public boolean hasNativeProcessing() {
        return false;
    }

    @Deprecated
    private static native void nativeProcessing(Bitmap bitmap, int[] R, int[] G, int[] B);
}
