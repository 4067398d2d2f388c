package com.ralrevex.panels;

/**
 * A panel of the editor's bottom area, built by PanelManager from one entry of structure_json.
 */
public interface IPanel {

    String getPanelName();

    /**
     * "button_panel", "launcher_panel", "ok_cancel_panel", "slider_panel" or "sliders_bars_panel".
     */
    String getPanelType();

    String getAction();

    String getActionGroup();

    int getPriority();

    /**
     * Puts the panel's controls back to their starting values without telling the listener.
     */
    void restoreOriginal();

    /**
     * Puts the controls back; with notify the listener is told as if the user had made the change.
     */
    void restoreOriginal(boolean notify);

    IPanel getRootPanel();

    void setRootPanel(IPanel rootPanel);

    void setOnStateListener(ButtonPanel.OnStateListener onStateListener);

    /**
     * Called once by PanelManager after construction, with the parsed structure and the panel's entry.
     */
    void setup(PanelManager manager, Structure structure, PanelInfo panelInfo);

    /**
     * Called by PanelManager when the panel becomes the current one / stops being it.
     */
    void onShow();

    void onHide();

    /**
     * Makes the panel's controls usable again (after a processing run).
     */
    void enableViews();

    /**
     * Unlocks whatever the product id buys on this panel; null unlocks everything.
     */
    void unlock(String productId);
}
