/*
 * Builds on OKCancelPanel with one seek bar, whose range and start come from the panel info,
 * between a left and a right image looked up by drawable name. setup must run before anything else
 * here, because it stores the manager and finds the seek bar that the OK and cancel handlers and
 * restoreOriginal use. Seek bar callbacks go to the inherited listener. OK and cancel forward to
 * that listener and then ask the manager to return to the root panel.
 */
package com.ralrevex.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.panels.okcancel.IOkCancelListener;
import com.ralrevex.panels.okcancel.OKCancelPanel;

/**
 * One slider (0..max, starting at default) between two images, with OK and cancel. Moving reports
 * onChange(seekBar, progress), releasing onStop(seekBar). OK and cancel report onOK / onCancel to
 * the listener and then go back to the root panel themselves.
 */
public class SliderPanel extends OKCancelPanel {

    private PanelManager manager;
    private SeekBar seekBar;

    public SliderPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SliderPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderPanel(Context context) {
        this(context, null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_slider;
    }

    @Override
    public void setup(PanelManager manager, Structure structure, PanelInfo panelInfo) {
        // Kept for the upLevel calls in onOkClicked and onCancelClicked.
        this.manager = manager;
        super.setup(manager, structure, panelInfo);

        setImage(R.id.sliderLeftImage, panelInfo.getImageLeft());
        setImage(R.id.sliderRightImage, panelInfo.getImageRight());

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setMax(panelInfo.getMax());
        // The starting value is set before the change listener is attached, so it is not reported.
        seekBar.setProgress(panelInfo.getDefaultValue());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener == null) return;
                listener.onChange(seekBar, progress);
                // Every change is reported through onChange; a change made by the user is also
                // reported a second time, through onChangeFromUser.
                if (fromUser) listener.onChangeFromUser(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStop(seekBar);
            }
        });
    }

    /**
     * An unknown drawable name makes getIdentifier return 0, which gives the image no drawable.
     */
    private void setImage(int id, String drawableName) {
        ((ImageView) findViewById(id)).setImageResource(
                getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));
    }

    @Override
    protected void onOkClicked() {
        if (listener != null) listener.onOK();
        // The listener is told first and then the manager goes back. If this panel has no root,
        // upLevel returns false and the panel stays shown.
        manager.upLevel();
    }

    @Override
    protected void onCancelClicked() {
        if (listener != null) listener.onCancel();
        manager.upLevel();
    }

    @Override
    public String getPanelType() {
        return "slider_panel";
    }

    /**
     * The slider goes back to its default silently; with notify this is reported as a release
     * there.
     */
    @Override
    public void restoreOriginal(boolean notify) {
        IOkCancelListener reported = listener;
        // The listener is cleared while setProgress runs, so onProgressChanged returns early and
        // reports nothing; it is put back right afterwards.
        listener = null;
        seekBar.setProgress(panelInfo.getDefaultValue());
        listener = reported;
        if (notify && listener != null) listener.onStop(seekBar);
    }

    @Override
    public void enableViews() {
        seekBar.setEnabled(true);
        super.enableViews();
    }
}
