/*
 * Holds one tone curve and moves it between the params map, where it is a comma-separated string
 * such as "0, 70, 120, 165, 210, 255", and JSON, where convertToJSON writes the same form back
 * without spaces.
 */
package com.ralrevex.core.filters;

import com.ralrevex.core.Filter;

import java.util.Map;

/**
 * Lifts the shadows with a tone curve given as six output levels at inputs 0, 51, 102, 153, 204
 * and 255 (straight lines between them), applied to R, G and B alike.
 */
public class HDRFilter extends Filter {
    private final static long serialVersionUID = 1L;
    /**
     * The default is the identity curve: each output level equals its input, so the image is
     * unchanged.
     */
    private int[] shadowsCurve = {0, 51, 102, 153, 204, 255};

    public HDRFilter() {
        super();
        this.filterName = "hdr";
    }

    protected void onSetParams() {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            switch (entry.getKey()) {
                case "shadows_curve":
                    // The curve keeps as many points as the string has parts, so "0,80" stores two
                    // points, while setShadowsCurve always stores six. A blank or non-numeric part
                    // makes parseInt throw, and the old curve is kept because shadowsCurve is
                    // replaced only after the whole loop.
                    String[] parts = entry.getValue().split(",");
                    int[] curve = new int[parts.length];
                    for (int i = 0; i < parts.length; i++)
                        curve[i] = Integer.parseInt(parts[i].trim());
                    this.shadowsCurve = curve;
                    break;
            }
        }
    }

    public void setShadowsCurve(int p0, int p1, int p2, int p3, int p4, int p5) {
        this.shadowsCurve = new int[]{p0, p1, p2, p3, p4, p5};
    }

    public String convertToJSON() {
        StringBuilder curve = new StringBuilder();
        for (int i = 0; i < shadowsCurve.length; i++) {
            if (i > 0)
                curve.append(',');
            curve.append(shadowsCurve[i]);
        }
        return toJSON("shadows_curve", curve.toString());
    }

    public boolean hasNativeProcessing() {
        return false;
    }
}
