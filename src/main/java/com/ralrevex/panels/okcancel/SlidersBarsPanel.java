/*
 * Sliders-bars panel that adds a second seek bar to OKCancelBarsPanel. It swaps in a layout
 * holding that bar, lets the parent's setup inflate and bind everything else, and then binds the
 * extra bar as step 1.
 */
package com.ralrevex.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.panels.PanelInfo;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.Structure;

/**
 * The bars panel with a second slider, which reports its changes as step 1.
 */
public class SlidersBarsPanel extends OKCancelBarsPanel {

    /**
     * Stays null until setup has run.
     */
    protected SeekBar secondBar;

    public SlidersBarsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlidersBarsPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidersBarsPanel(Context context) {
        this(context, null);
    }

    @Override
    protected int getLayoutId() {
        // The parent's setup inflates this id, so the layout must also hold seekBar2 and what the
        // parent binds.
        return R.layout.panel_sliders_bars;
    }

    @Override
    public void setup(PanelManager manager, Structure structure, PanelInfo panelInfo) {
        super.setup(manager, structure, panelInfo);
        // Must follow super.setup, because seekBar2 exists only once that call has inflated the
        // layout.
        secondBar = bindSeekBar(R.id.seekBar2, 1);
    }

    @Override
    public void setToDefaultValues() {
        super.setToDefaultValues();
        // The second bar takes the same panelInfo default value; calling this before setup throws
        // on the null secondBar.
        secondBar.setProgress(panelInfo.getDefaultValue());
    }

    @Override
    public String getPanelType() {
        return "sliders_bars_panel";
    }
}
