/*
 * Extends the button panel so that a click on an item with a non-empty launch name also reports
 * that name to the single registered listener. The click first runs the button panel's own
 * handling, and only then is the launch reported.
 */
package com.ralrevex.panels;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button panel whose items open other panels; each opening is reported by panel name.
 */
public class LauncherPanel extends ButtonPanel {

    public static interface OnLaunchPanelListener {
        public void onLaunchPanelSelected(String name);
    }

    private OnLaunchPanelListener onLaunchPanelListener;

    public LauncherPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LauncherPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LauncherPanel(Context context) {
        this(context, null);
    }

    public void setOnLaunchPanelListener(OnLaunchPanelListener onLaunchPanelListener) {
        this.onLaunchPanelListener = onLaunchPanelListener;
    }

    @Override
    protected void onItemClicked(LauncherItemView view) {
        super.onItemClicked(view);
        // An empty launch name means the item opens nothing. getLaunch must not return null here,
        // because equals is called on it directly.
        String launch = view.getItem().getLaunch();
        // Without a listener the launch name is dropped silently; setOnLaunchPanelListener
        // replaces any earlier listener.
        if (!launch.equals("") && onLaunchPanelListener != null)
            onLaunchPanelListener.onLaunchPanelSelected(launch);
    }

    @Override
    public String getPanelType() {
        return "launcher_panel";
    }
}
