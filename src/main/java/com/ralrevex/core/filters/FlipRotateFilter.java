/*
 * Stores the rotate and mirror settings of one chain step. onSetParams reads them from the string
 * params map, the setters change them one at a time, and convertToJSON writes them back under the
 * same three keys.
 */
package com.ralrevex.core.filters;

import com.ralrevex.core.Filter;

import java.util.Map;

/**
 * Turns the image by angle degrees (clockwise), then mirrors it left-right and/or upside down.
 */
public class FlipRotateFilter extends Filter {
    private final static long serialVersionUID = 1L;
    /**
     * These defaults leave the image as it is: no turn and no mirroring.
     */
    private int angle = 0;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    public FlipRotateFilter() {
        super();
        this.filterName = "fliprotate";
    }

    protected void onSetParams() {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            switch (entry.getKey()) {
                case "angle":
                    // parseInt rejects fractions such as "90.0" with NumberFormatException. Any
                    // integer is stored as given, including negative values or values past 360.
                    this.angle = Integer.parseInt(value);
                    break;
                case "flip_horizontal":
                    // parseBoolean treats anything but "true" (in any case) as false, so a
                    // misspelt value turns the flip off instead of failing.
                    this.flipHorizontal = Boolean.parseBoolean(value);
                    break;
                case "flip_vertical":
                    this.flipVertical = Boolean.parseBoolean(value);
                    break;
            }
        }
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    public String convertToJSON() {
        return toJSON("angle", String.valueOf(angle),
                "flip_horizontal", String.valueOf(flipHorizontal),
                "flip_vertical", String.valueOf(flipVertical));
    }

    public boolean hasNativeProcessing() {
        return false;
    }
}
