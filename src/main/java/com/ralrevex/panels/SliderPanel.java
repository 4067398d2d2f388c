package com.ralrevex.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.panels.okcancel.IOkCancel;
import com.ralrevex.panels.okcancel.IOkCancelListener;

import java.util.ArrayList;

/**
 * One slider (0..max, starting at default) between two images, with OK and cancel. Moving reports
 * onChange(seekBar, progress), releasing onStop(seekBar). OK and cancel report to the listener and
 * then go back to the root panel themselves.
 */
public class SliderPanel extends RelativeLayout implements IPanel, IOkCancel {

    private Context context;
    private PanelManager manager;
    private PanelInfo panelInfo;
    private IPanel rootPanel;
    private IOkCancelListener listener;
    private ButtonPanel.OnStateListener onStateListener;
    private boolean locked;
    private SeekBar seekBar;
    private View btnOK;
    private View btnCancel;

    public SliderPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public SliderPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderPanel(Context context) {
        this(context, null);
    }

    @Override
    public void setup(PanelManager manager, Structure structure, PanelInfo panelInfo) {
        this.manager = manager;
        this.panelInfo = panelInfo;
        this.locked = panelInfo.isLocked();
        inflate(context, R.layout.panel_slider, this);

        setImage(R.id.sliderLeftImage, panelInfo.getImageLeft());
        setImage(R.id.sliderRightImage, panelInfo.getImageRight());

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setMax(panelInfo.getMax());
        seekBar.setProgress(panelInfo.getDefaultValue());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener == null) return;
                listener.onChange(seekBar, progress);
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

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onOK();
                manager.upLevel();
            }
        });
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel();
                manager.upLevel();
            }
        });
    }

    private void setImage(int id, String drawableName) {
        ((ImageView) findViewById(id)).setImageResource(
                getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));
    }

    @Override
    public void setListener(IOkCancelListener listener) {
        this.listener = listener;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public String getPanelName() {
        return panelInfo.getName();
    }

    @Override
    public String getPanelType() {
        return "slider_panel";
    }

    @Override
    public String getAction() {
        return panelInfo.getAction();
    }

    @Override
    public String getActionGroup() {
        return panelInfo.getActionGroup();
    }

    @Override
    public int getPriority() {
        return panelInfo.getPriority();
    }

    @Override
    public void restoreOriginal() {
        restoreOriginal(false);
    }

    /**
     * The slider goes back to its default silently; with notify this is reported as a release
     * there.
     */
    @Override
    public void restoreOriginal(boolean notify) {
        IOkCancelListener reported = listener;
        listener = null;
        seekBar.setProgress(panelInfo.getDefaultValue());
        listener = reported;
        if (notify && listener != null) listener.onStop(seekBar);
    }

    @Override
    public IPanel getRootPanel() {
        return rootPanel;
    }

    @Override
    public void setRootPanel(IPanel rootPanel) {
        this.rootPanel = rootPanel;
    }

    @Override
    public void setOnStateListener(ButtonPanel.OnStateListener onStateListener) {
        this.onStateListener = onStateListener;
    }

    @Override
    public void onShow() {
        if (onStateListener != null) onStateListener.onShow(new ArrayList<LauncherItemView>());
        if (listener != null) listener.onShow();
    }

    @Override
    public void onHide() {
        if (onStateListener != null) onStateListener.onHide();
    }

    @Override
    public void enableViews() {
        seekBar.setEnabled(true);
        btnOK.setEnabled(true);
        btnCancel.setEnabled(true);
    }

    @Override
    public void unlock(String productId) {
        if (productId == null || panelInfo.getProductIds().contains(productId)) locked = false;
    }
}
