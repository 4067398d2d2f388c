/*
 * Parses the whole structure text in the constructor. The top-level object must hold a panels
 * array, and each entry becomes a PanelInfo in array order; a missing array or a bad entry throws
 * JSONException out of the constructor.
 */
package com.ralrevex.panels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed structure_json: {"panels": [ {panel}, ... ]}, in the order the panels are built.
 */
public class Structure {
    private List<PanelInfo> panelsInfo = new ArrayList<PanelInfo>();

    public Structure(String json) throws JSONException {
        JSONArray panels = new JSONObject(json).getJSONArray("panels");
        for (int i = 0; i < panels.length(); i++)
            panelsInfo.add(new PanelInfo(panels.getJSONObject(i)));
    }

    public List<PanelInfo> getPanelsInfo() {
        return panelsInfo;
    }
}
