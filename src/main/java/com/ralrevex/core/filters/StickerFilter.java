package com.ralrevex.core.filters;

import com.ralrevex.core.Filter;

import java.util.Map;

/**
 * Places a picture (path, relative to assets/sd/ or absolute) on the image.
 * Normal mode: the picture is drawn over the image with its centre at (x, y) as fractions of the
 * image, each side scaled by scaleW / scaleH times the image's side, turned by angle (radians),
 * with alpha and an optional tint colour.
 * Reverse mode (reverseBlend): the picture is a template with a hole; the image goes into it with
 * its centre at (x, y) as fractions of the template and a size of scaleW x scaleH template
 * pixels, RGB multiplied by brightness. Layers bottom-up: cake, image, template (at alpha when
 * blendTwoImages); pathEffect multiplies the image.
 */
public class StickerFilter extends Filter {
    private final static long serialVersionUID = 1L;

    /**
     * Set to put the sticker in the activity's high-priority process order.
     */
    public boolean highOrder = false;

    private String path = "";
    private String cakePath = "";
    private String pathEffect = "";
    private double x = 0.5;
    private double y = 0.5;
    private double scaleW = 1;
    private double scaleH = 1;
    private double angle = 0;
    private int alpha = 255;
    private int color = 0;
    private float brightness = 1;
    private boolean reverseBlend = false;
    private boolean blendTwoImages = false;

    public StickerFilter() {
        super();
        this.filterName = "sticker";
    }

    protected void onSetParams() {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            switch (entry.getKey()) {
                case "path": path = value; break;
                case "cake_path": cakePath = value; break;
                case "path_effect": pathEffect = value; break;
                case "x": x = Double.parseDouble(value); break;
                case "y": y = Double.parseDouble(value); break;
                case "scale_w": scaleW = Double.parseDouble(value); break;
                case "scale_h": scaleH = Double.parseDouble(value); break;
                case "angle": angle = Double.parseDouble(value); break;
                case "alpha": alpha = Integer.parseInt(value); break;
                case "color": color = Integer.parseInt(value); break;
                case "brightness": brightness = Float.parseFloat(value); break;
                case "reverse_blend": reverseBlend = Boolean.parseBoolean(value); break;
                case "blend_two_images": blendTwoImages = Boolean.parseBoolean(value); break;
            }
        }
    }

    public void setPath(String path) { this.path = path; }

    public void setCakePath(String cakePath) { this.cakePath = cakePath; }

    public void setPathEffect(String pathEffect) { this.pathEffect = pathEffect; }

    public void setX(double x) { this.x = x; }

    public void setY(double y) { this.y = y; }

    public void setScaleW(double scaleW) { this.scaleW = scaleW; }

    public void setScaleH(double scaleH) { this.scaleH = scaleH; }

    public void setAngle(double angle) { this.angle = angle; }

    public void setAlpha(int alpha) { this.alpha = alpha; }

    public void setColor(int color) { this.color = color; }

    public void setBrightness(float brightness) { this.brightness = brightness; }

    public void setReverseBlend(boolean reverseBlend) { this.reverseBlend = reverseBlend; }

    public void setBlendTwoImages(boolean blendTwoImages) { this.blendTwoImages = blendTwoImages; }

    public String convertToJSON() {
        return toJSON("path", path, "cake_path", cakePath, "path_effect", pathEffect,
                "x", String.valueOf(x), "y", String.valueOf(y),
                "scale_w", String.valueOf(scaleW), "scale_h", String.valueOf(scaleH),
                "angle", String.valueOf(angle), "alpha", String.valueOf(alpha),
                "color", String.valueOf(color), "brightness", String.valueOf(brightness),
                "reverse_blend", String.valueOf(reverseBlend),
                "blend_two_images", String.valueOf(blendTwoImages));
    }

    public boolean hasNativeProcessing() {
        return false;
    }
}
