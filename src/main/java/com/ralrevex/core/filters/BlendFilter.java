/*
 * Holds the settings of one blend step of a filter chain and moves them between the inherited
 * string parameter map and JSON. onSetParams reads the map, the setters change single values, and
 * convertToJSON writes all four values back under the same keys that onSetParams reads.
 */
package com.ralrevex.core.filters;

import com.ralrevex.core.Filter;

import java.util.Map;

/**
 * Mixes a second picture into the image: a file (blend_src, relative to assets/sd/ or absolute)
 * or, with blend_with_image_memory, the copy kept by an earlier SaveImageFilter. alpha (0..255)
 * is how much of that picture shows.
 */
public class BlendFilter extends Filter {
    private final static long serialVersionUID = 1L;

    public enum Algorithm { transparency_alpha, overlay }

    /**
     * These defaults stand for any key the params map leaves out: a full-strength transparency
     * blend of blendSrc, with no remembered image.
     */
    private Algorithm algorithm = Algorithm.transparency_alpha;
    private boolean blendWithImageMemory = false;
    private int alpha = 255;
    private String blendSrc = "";

    public BlendFilter() {
        super();
        this.filterName = "blend";
    }

    protected void onSetParams() {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            // Unknown keys fall through the switch and are ignored. A value that does not parse
            // throws out of onSetParams: valueOf throws IllegalArgumentException for a name
            // outside Algorithm, and parseInt throws NumberFormatException for "128.0".
            // Boolean.parseBoolean never throws; anything but "true", in any case, gives false.
            switch (entry.getKey()) {
                case "algorithm":
                    this.algorithm = Algorithm.valueOf(value);
                    break;
                case "blend_with_image_memory":
                    this.blendWithImageMemory = Boolean.parseBoolean(value);
                    break;
                case "alpha":
                    this.alpha = Integer.parseInt(value);
                    break;
                case "blend_src":
                    this.blendSrc = value;
                    break;
            }
        }
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public void setBlendWithImageMemory(boolean blendWithImageMemory) {
        this.blendWithImageMemory = blendWithImageMemory;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setBlendSrc(String blendSrc) {
        this.blendSrc = blendSrc;
    }

    /**
     * algorithm.name() gives the exact constant name that Algorithm.valueOf expects, so the
     * written JSON reads back to the same settings.
     */
    public String convertToJSON() {
        return toJSON("algorithm", algorithm.name(),
                "blend_with_image_memory", String.valueOf(blendWithImageMemory),
                "alpha", String.valueOf(alpha),
                "blend_src", blendSrc);
    }

    public boolean hasNativeProcessing() {
        return false;
    }
}
