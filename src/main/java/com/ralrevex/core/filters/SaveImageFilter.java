package com.ralrevex.core.filters;

import com.ralrevex.core.Filter;

/**
 * Keeps a copy of the image as it is at this point of the chain, for a later BlendFilter with
 * blend_with_image_memory.
 */
public class SaveImageFilter extends Filter {
    private final static long serialVersionUID = 1L;

    public SaveImageFilter() {
        super();
        this.filterName = "saveimage";
    }

    protected void onSetParams() {
        // no parameters
    }

    public String convertToJSON() {
        return toJSON();
    }

    public boolean hasNativeProcessing() {
        return false;
    }
}
