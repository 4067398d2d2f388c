/*
 * Reads one panel object of the structure JSON into fields, once, in the constructor, and serves
 * them through getters. Only name and type are required and throw JSONException when missing;
 * every other key falls back to a default. Items are built as one Item per entry of the items
 * array, in array order.
 */
package com.ralrevex.panels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One panel entry of structure_json: its name, type, the service it talks to and its items.
 */
public class PanelInfo {
    private String name;
    private String type;
    private String action;
    private String actionGroup;
    private int priority;
    private String withFragment;
    private List<Item> items = new ArrayList<Item>();
    private int max;
    private int defaultValue;
    private String imageLeft;
    private String imageRight;
    private boolean locked;
    private List<String> productIds;

    public PanelInfo(JSONObject json) throws JSONException {
        name = json.getString("name");
        type = json.getString("type");
        action = json.optString("action", "");
        actionGroup = json.optString("action_group", "");
        priority = json.optInt("priority", 0);
        // with_fragment stays null when the key is absent, unlike the string keys around it, which
        // fall back to an empty string.
        withFragment = json.has("with_fragment") ? json.getString("with_fragment") : null;
        // With neither key present a bar gets the range 0..100 and starts at 0.
        max = json.optInt("max", 100);
        defaultValue = json.optInt("default", 0);
        imageLeft = json.optString("image_left", "");
        imageRight = json.optString("image_right", "");
        locked = json.optBoolean("locked", false);
        // A missing product_ids array gives an empty list, never null.
        productIds = toList(json.optJSONArray("product_ids"));
        JSONArray jsonItems = json.optJSONArray("items");
        // A panel without an items array keeps an empty list; an entry that is not an object makes
        // getJSONObject throw.
        if (jsonItems != null)
            for (int i = 0; i < jsonItems.length(); i++)
                items.add(new Item(jsonItems.getJSONObject(i)));
    }

    /**
     * Copies a JSON array of strings into a new list, keeping their order; a null array gives an
     * empty list.
     */
    static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        if (array != null)
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getActionGroup() {
        return actionGroup;
    }

    public int getPriority() {
        return priority;
    }

    /** null, or the fragment the panel's items drive ("GridPager"). */
    public String getWithFragment() {
        return withFragment;
    }

    public List<Item> getItems() {
        return items;
    }

    public int getMax() {
        return max;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public String getImageLeft() {
        return imageLeft;
    }

    public String getImageRight() {
        return imageRight;
    }

    public boolean isLocked() {
        return locked;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
