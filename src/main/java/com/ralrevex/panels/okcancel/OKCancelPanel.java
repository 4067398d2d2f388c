/*
 * Serves as a panel with an OK and a cancel button that hands clicks to one IOkCancelListener.
 * setup inflates the layout, finds both buttons and wires their clicks, so every other method that
 * reads a button or panelInfo depends on setup having run first. locked starts as the PanelInfo
 * flag, can change through setLocked or unlock, and is what an OK click reports. Show and hide
 * events go to the optional state listener, and show also goes to the OK/cancel listener.
 */
package com.ralrevex.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.IPanel;
import com.ralrevex.panels.LauncherItemView;
import com.ralrevex.panels.PanelInfo;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.Structure;

import java.util.ArrayList;

/**
 * OK and cancel buttons. OK reports onLocked(locked) and cancel onCancel(); the listener (the
 * service) decides whether to apply and when to leave the panel.
 */
public class OKCancelPanel extends RelativeLayout implements IPanel, IOkCancel {

    /**
     * Kept from the constructor because setup inflates the layout with it later, not at
     * construction time.
     */
    protected Context context;
    protected PanelInfo panelInfo;
    protected IOkCancelListener listener;
    /**
     * setup overwrites this from panelInfo, so a setLocked call made before setup is lost.
     */
    protected boolean locked;
    protected View btnOK;
    protected View btnCancel;

    private IPanel rootPanel;
    private ButtonPanel.OnStateListener onStateListener;

    public OKCancelPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public OKCancelPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OKCancelPanel(Context context) {
        this(context, null);
    }

    /**
     * Subclasses return another layout here and reuse setup; that layout still needs btnOK and
     * btnCancel ids, or findViewById returns null and wiring the click throws.
     */
    protected int getLayoutId() {
        return R.layout.panel_ok_cancel;
    }

    @Override
    public void setup(PanelManager manager, Structure structure, PanelInfo panelInfo) {
        this.panelInfo = panelInfo;
        this.locked = panelInfo.isLocked();
        inflate(context, getLayoutId(), this);
        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
    }

    protected void onOkClicked() {
        // With no listener set, an OK click does nothing; the panel itself never applies or closes
        // anything.
        if (listener != null) listener.onLocked(locked);
    }

    protected void onCancelClicked() {
        if (listener != null) listener.onCancel();
    }

    @Override
    public void setListener(IOkCancelListener listener) {
        this.listener = listener;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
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
        return "ok_cancel_panel";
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

    @Override
    public void restoreOriginal(boolean notify) {
        // The no-argument form passes false, so only an explicit restoreOriginal(true) reaches
        // onRestore.
        if (notify && listener != null) listener.onRestore();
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
        // This panel has no launcher items, so the state listener gets an empty list.
        if (onStateListener != null) onStateListener.onShow(new ArrayList<LauncherItemView>());
        if (listener != null) listener.onShow();
    }

    @Override
    public void onHide() {
        if (onStateListener != null) onStateListener.onHide();
    }

    @Override
    public void enableViews() {
        // Throws if called before setup, since both buttons are still null then.
        btnOK.setEnabled(true);
        btnCancel.setEnabled(true);
    }

    @Override
    public void unlock(String productId) {
        // A null productId unlocks regardless of the panel's products; otherwise only an id in
        // panelInfo's product ids does, e.g. ids [a, b] unlock on "b" but not on "c".
        if (productId == null || panelInfo.getProductIds().contains(productId)) locked = false;
    }
}
