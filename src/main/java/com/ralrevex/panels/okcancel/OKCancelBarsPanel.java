package com.ralrevex.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.panels.PanelInfo;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.Structure;
import com.ralrevex.panels.bars.BarTypes;
import com.ralrevex.panels.bars.ColorPickerBar;
import com.ralrevex.panels.bars.HairColorPickerBar;

/**
 * OK/cancel with an opacity bar (0..max, starting at default), a colour bar and a hair colour bar
 * (face in hole: the opacity bar alone).
 * Each bar reports onChange(step, BarTypes, value): step 0, OPACITY with the progress, COLOR with
 * the ARGB colour, HAIRCOLOR with the entry's index.
 */
public class OKCancelBarsPanel extends OKCancelPanel {

    protected SeekBar opacityBar;
    protected ColorPickerBar colorBar;
    protected HairColorPickerBar hairColorBar;

    public OKCancelBarsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OKCancelBarsPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OKCancelBarsPanel(Context context) {
        this(context, null);
    }

    @Override
    protected int getLayoutId() {
        // Face in hole uses only the opacity bar: one row as high as the grid's, so the image area
        // keeps the size FaceInHoleView fitted the template to.
        if ("faceinhole".equals(panelInfo.getActionGroup())) return R.layout.panel_ok_cancel_face_in_hole;
        return R.layout.panel_ok_cancel_bars;
    }

    @Override
    public void setup(PanelManager manager, Structure structure, PanelInfo panelInfo) {
        super.setup(manager, structure, panelInfo);
        opacityBar = bindSeekBar(R.id.seekBar, 0);
        colorBar = (ColorPickerBar) findViewById(R.id.color_picker);
        colorBar.setOnColorChangeListener(new ColorPickerBar.OnColorChangeListener() {
            @Override
            public void onChange(int color) {
                if (listener != null) listener.onChange(0, BarTypes.COLOR, color);
            }
        });
        hairColorBar = (HairColorPickerBar) findViewById(R.id.hair_color_picker);
        hairColorBar.setOnColorChangeListener(new ColorPickerBar.OnColorChangeListener() {
            @Override
            public void onChange(int index) {
                if (listener != null) listener.onChange(0, BarTypes.HAIRCOLOR, index);
            }
        });
    }

    /**
     * Sets the bar up from the panel's max and default and makes it report OPACITY changes as step.
     */
    protected SeekBar bindSeekBar(int id, final int step) {
        SeekBar seekBar = (SeekBar) findViewById(id);
        seekBar.setMax(panelInfo.getMax());
        seekBar.setProgress(panelInfo.getDefaultValue());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener == null) return;
                listener.onChange(step, BarTypes.OPACITY, progress);
                if (fromUser) listener.onChangeFromUser(step, BarTypes.OPACITY, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStop(step, BarTypes.OPACITY, seekBar.getProgress());
            }
        });
        return seekBar;
    }

    public void hideColorBar() {
        colorBar.setVisibility(View.GONE);
    }

    public void hideHairColorBar() {
        hairColorBar.setVisibility(View.GONE);
    }

    /**
     * Opacity back to its default (always reported as a change), colour and hair colour markers
     * back to their first entry (not reported).
     */
    public void setToDefaultValues() {
        // setProgress reports nothing when the bar already stands at the default
        if (opacityBar.getProgress() == panelInfo.getDefaultValue() && listener != null)
            listener.onChange(0, BarTypes.OPACITY, panelInfo.getDefaultValue());
        opacityBar.setProgress(panelInfo.getDefaultValue());
        colorBar.selectDefault();
        hairColorBar.selectFirst();
    }

    @Override
    public void restoreOriginal(boolean notify) {
        // the bars go back silently; only onRestore (with notify) is reported
        IOkCancelListener reported = listener;
        listener = null;
        setToDefaultValues();
        listener = reported;
        super.restoreOriginal(notify);
    }
}
