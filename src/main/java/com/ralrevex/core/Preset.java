/*
 * A preset is a name and an array of filters. convertToJSON builds the JSON text by hand from the
 * name and each filter's own JSON, and fromJSON reads that shape back, using an empty name and an
 * empty filter list when those keys are missing and dropping filters whose type Filter.fromJSON
 * does not know, so a preset read back can hold fewer filters than were written.
 */
package com.ralrevex.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of filters applied one after another: {"name":NAME,"filters":[filter,...]}.
 */
public class Preset implements Serializable {
    private final static long serialVersionUID = 1L;

    private String name = "";
    /**
     * Starts empty so convertToJSON works before setFilters; setFilters keeps the given array
     * itself.
     */
    private Filter[] filters = new Filter[0];

    public void setFilters(Filter[] filters) {
        this.filters = filters;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String convertToJSON() {
        // The name is escaped by JSONObject.quote, but each filter's text is inserted as is, so
        // every convertToJSON must return one JSON object.
        StringBuilder json = new StringBuilder("{\"name\":" + JSONObject.quote(name) + ",\"filters\":[");
        for (int i = 0; i < filters.length; i++) {
            // A comma goes before every filter but the first: three filters give {a},{b},{c}.
            if (i > 0)
                json.append(',');
            json.append(filters[i].convertToJSON());
        }
        return json.append("]}").toString();
    }

    /**
     * Reads a preset in the shape convertToJSON writes; filters of unknown types are skipped.
     */
    static Preset fromJSON(JSONObject json) throws JSONException {
        Preset preset = new Preset();
        preset.setName(json.optString("name", ""));
        JSONArray list = json.optJSONArray("filters");
        List<Filter> filters = new ArrayList<Filter>();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                Filter filter = Filter.fromJSON(list.getJSONObject(i));
                // Filter.fromJSON returns null for an unknown type, so filters [blur, unknown,
                // hdr] read back as two filters.
                if (filter != null)
                    filters.add(filter);
            }
        }
        preset.setFilters(filters.toArray(new Filter[0]));
        return preset;
    }
}
