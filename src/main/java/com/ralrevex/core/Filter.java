package com.ralrevex.core;

import com.ralrevex.core.filters.ArtistFilter;
import com.ralrevex.core.filters.BlendFilter;
import com.ralrevex.core.filters.BlurFilter;
import com.ralrevex.core.filters.ClosingFilter;
import com.ralrevex.core.filters.FlipRotateFilter;
import com.ralrevex.core.filters.HDRFilter;
import com.ralrevex.core.filters.SaveImageFilter;
import com.ralrevex.core.filters.StickerFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One step of a processing chain. Each filter writes itself as
 * {"type":NAME,"params":[{"name":KEY,"value":"TEXT"},...]} and is read back by fromJSON, which
 * fills params and lets the filter parse them in onSetParams.
 */
public abstract class Filter implements Serializable {
    private final static long serialVersionUID = 1L;

    protected Map<String, String> params = new HashMap<String, String>();
    protected String filterName;

    public Filter() {
    }

    /**
     * Reads the values in params into the filter's fields.
     */
    protected abstract void onSetParams();

    public abstract String convertToJSON();

    public abstract boolean hasNativeProcessing();

    /**
     * Builds the filter named by "type" and hands it the "params" list. Returns null for an
     * unknown type.
     */
    static Filter fromJSON(JSONObject json) throws JSONException {
        Filter filter = create(json.getString("type"));
        if (filter == null)
            return null;
        JSONArray list = json.optJSONArray("params");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject param = list.getJSONObject(i);
                filter.params.put(param.getString("name"), param.getString("value"));
            }
        }
        filter.onSetParams();
        return filter;
    }

    private static Filter create(String type) {
        switch (type) {
            case "artist":
                return new ArtistFilter();
            case "blur":
                return new BlurFilter();
            case "closing":
                return new ClosingFilter();
            case "blend":
                return new BlendFilter();
            case "fliprotate":
                return new FlipRotateFilter();
            case "sticker":
                return new StickerFilter();
            case "hdr":
                return new HDRFilter();
            case "saveimage":
                return new SaveImageFilter();
            default:
                return null;
        }
    }

    /**
     * Writes {"type":...,"params":[...]} from name/value pairs; the values are quoted text.
     */
    protected String toJSON(String... namesAndValues) {
        StringBuilder json = new StringBuilder("{\"type\":\"" + filterName + "\",\"params\":[");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (i > 0)
                json.append(',');
            json.append("{\"name\":").append(JSONObject.quote(namesAndValues[i]))
                    .append(",\"value\":").append(JSONObject.quote(namesAndValues[i + 1])).append('}');
        }
        return json.append("]}").toString();
    }
}
