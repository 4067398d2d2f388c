package com.ralrevex.panels;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One button of a panel, as structure_json describes it.
 */
public class Item {
    private String name;
    private String imageOn;
    private String imageOff;
    private String launch;
    private String folder;
    private boolean locked;
    private List<String> productIds = new ArrayList<String>();
    private List<String> additionalInfo = new ArrayList<String>();

    public Item(JSONObject json) throws JSONException {
        name = json.getString("name");
        imageOn = json.optString("image_on", "");
        imageOff = json.optString("image_off", imageOn);
        launch = json.optString("launch", "");
        folder = json.optString("folder", "");
        locked = json.optBoolean("locked", false);
        productIds = PanelInfo.toList(json.optJSONArray("product_ids"));
        additionalInfo = PanelInfo.toList(json.optJSONArray("additional_info"));
    }

    public String getName() {
        return name;
    }

    /** Drawable name shown while the item is selected. */
    public String getImageOn() {
        return imageOn;
    }

    public String getImageOff() {
        return imageOff;
    }

    /** Name of the panel this item opens, "" when it opens none. */
    public String getLaunch() {
        return launch;
    }

    /** Assets folder under sd/&lt;action group&gt; that a grid shows for this item, "" for the group folder. */
    public String getFolder() {
        return folder;
    }

    public boolean isLocked() {
        return locked;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public List<String> getAdditionalInfo() {
        return additionalInfo;
    }
}
