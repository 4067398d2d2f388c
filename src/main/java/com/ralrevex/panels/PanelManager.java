package com.ralrevex.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.panels.okcancel.OKCancelBarsPanel;
import com.ralrevex.panels.okcancel.OKCancelPanel;
import com.ralrevex.panels.okcancel.SlidersBarsPanel;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's bottom area. While inflated it builds one panel per entry of raw/structure_json, in
 * that order, and then shows one panel at a time.
 */
public class PanelManager extends FrameLayout {

    public List<IPanel> panels = new ArrayList<IPanel>();

    private IPanel currPanel;

    public PanelManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        Structure structure;
        try {
            structure = new Structure(readStructure());
        } catch (JSONException e) {
            throw new IllegalStateException("structure_json is not valid", e);
        }
        for (PanelInfo info : structure.getPanelsInfo()) {
            IPanel panel = createPanel(context, info.getType());
            View view = (View) panel;
            view.setVisibility(View.GONE);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            panel.setup(this, structure, info);
            panels.add(panel);
        }
    }

    private String readStructure() {
        InputStream in = getResources().openRawResource(R.raw.structure_json);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("structure_json cannot be read", e);
        }
    }

    private static IPanel createPanel(Context context, String type) {
        if (type.equals("button_panel")) return new ButtonPanel(context);
        if (type.equals("launcher_panel")) return new LauncherPanel(context);
        if (type.equals("hdr_panel")) return new HDRPanel(context);
        if (type.equals("save_share_panel")) return new SaveSharePanel(context);
        if (type.equals("slider_panel")) return new SliderPanel(context);
        if (type.equals("ok_cancel_panel")) return new OKCancelPanel(context);
        if (type.equals("ok_cancel_bars_panel")) return new OKCancelBarsPanel(context);
        if (type.equals("sliders_bars_panel")) return new SlidersBarsPanel(context);
        throw new IllegalArgumentException("unknown panel type " + type);
    }

    /**
     * The shown panel; before any is shown, the first one of the structure.
     */
    public IPanel getCurrPanel() {
        return currPanel != null ? currPanel : panels.get(0);
    }

    /**
     * The first panel with this name, or null.
     */
    public IPanel getPanel(String name) {
        for (IPanel panel : panels)
            if (panel.getPanelName().equals(name)) return panel;
        return null;
    }

    /**
     * Makes the named panel the current one at once, with root as its root when root is given. The
     * old panel hears onHide, the new one onShow. An unknown name does nothing.
     */
    public void showPanel(String name, IPanel root) {
        IPanel panel = getPanel(name);
        if (panel == null) return;
        if (root != null) panel.setRootPanel(root);
        show(panel);
    }

    private void show(IPanel panel) {
        IPanel old = currPanel;
        currPanel = panel;
        if (old != null && old != panel) {
            ((View) old).setVisibility(View.GONE);
            old.onHide();
        }
        ((View) panel).setVisibility(View.VISIBLE);
        panel.onShow();
    }

    /**
     * Goes back to the current panel's root; false when it has none.
     */
    public boolean upLevel() {
        IPanel root = getCurrPanel().getRootPanel();
        if (root == null) return false;
        show(root);
        return true;
    }

    public void unlockAll() {
        for (IPanel panel : panels) panel.unlock(null);
    }

    public void unlockByProductId(String productId) {
        for (IPanel panel : panels) panel.unlock(productId);
    }

    public void enableViews() {
        for (IPanel panel : panels) panel.enableViews();
    }
}
