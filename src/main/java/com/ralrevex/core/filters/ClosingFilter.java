/*
 * Describes a closing filter by one integer, kernel_size, which defaults to 4. onSetParams takes
 * it from the inherited string map and convertToJSON writes it back under the same key, so the two
 * stay in step.
 */
package com.ralrevex.core.filters;

import android.graphics.Bitmap;

import com.ralrevex.core.Filter;

import java.util.Map;

public class ClosingFilter extends Filter {
    private final static long serialVersionUID = 1L;
    private int kernel_size = 4;

    protected void onSetParams()
    {
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String name = entry.getKey();
            String value = entry.getValue();
            // Keys other than "kernel_size" leave the current value untouched; a non-integer value
            // throws NumberFormatException.
            switch(name)
            {
                case "kernel_size":
                    this.kernel_size = Integer.parseInt(value);
                    break;
            }
        }
    }

    public ClosingFilter()
    {
        super();
        this.filterName = "closing";
    }

    public String convertToJSON()
    {
        String json = "{";
        json += "\"type\":\"" + this.filterName + "\",";
        json += "\"params\":[";
        json += "{";
        json += "\"name\":\"kernel_size\",";
        json += "\"value\":\"" + this.kernel_size + "\"";
        json += "}";
        json += "]";
        json += "}";
        return json;
    }

    /**
     * Reports false, so this filter declares no native processing path.
     */
    public boolean hasNativeProcessing() {
        return false;
    }

    @Deprecated
    private static native void nativeProcessing(Bitmap bitmap, int size, int kernelSize, int direction);
}
