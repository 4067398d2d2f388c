/*
 * Holds the settings of a blur filter with one integer, blurSize, which defaults to 21. It can be
 * set directly, set through the inherited parameter map, or read back as JSON text tagged with the
 * type name "blur".
 */
package com.ralrevex.core.filters;

import android.graphics.Bitmap;

import com.ralrevex.core.Filter;

import java.util.Map;

public class BlurFilter extends Filter {
    private final static long serialVersionUID = 1L;
    private int blurSize = 21;

    protected void onSetParams()
    {
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String name = entry.getKey();
            String value = entry.getValue();
            // Only "blur_size" is read and other keys are ignored; a non-numeric value throws
            // NumberFormatException from Integer.parseInt.
            switch(name)
            {
                case "blur_size":
                    this.blurSize = Integer.parseInt(value);
                    break;
            }
        }
    }

    public BlurFilter()
    {
        super();
        this.filterName = "blur";
    }

    public void setBlurSize(int newBlurSize)
    {
        this.blurSize = newBlurSize;
    }

    public String convertToJSON()
    {
        // With the default this builds
        // {"type":"blur","params":[{"name":"blur_size","value":"21"}]}.
        String json = "{";
        json += "\"type\":\"" + this.filterName + "\",";
        json += "\"params\":[";
        json += "{";
        json += "\"name\":\"blur_size\",";
        json += "\"value\":\"" + this.blurSize + "\"";
        json += "}";
        json += "]";
        json += "}";
        return json;
    }

    public boolean hasNativeProcessing() {
        return false;
    }

    @Deprecated
    private static native void nativeProcessing(Bitmap bitmap, int size, int blurSize, int threadCount);
}
