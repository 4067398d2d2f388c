/*
 * Holds the state every service shares: the editor, its panel manager, its action and group and a
 * priority, all filled in through setters after a no-argument construction. Each listener and
 * preset getter returns null, and clear and setDrawableHighlightView do nothing, so a subclass
 * overrides only the events it handles.
 */
package com.ralrevex.service.base;

import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.core.Preset;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.okcancel.IOkCancelListener;
import com.ralrevex.sticker.DrawableHighlightView;

import java.util.ArrayList;

/**
 * Common state of the services: the editor, its panels, the action and group the service was made
 * for and its priority. A service that does not handle an event returns null for its listener.
 */
public class BaseService implements IService {
    protected ChooseProcessingActivity chooseProcessing;
    protected PanelManager panelManager;
    /**
     * Empty rather than null until setAction, so getName never returns null before then unless
     * null is passed in.
     */
    private String action = "";
    private String actionGroup = "";
    /**
     * 0 puts the service among the low-priority presets in ServicesManager, which treats 0 or less
     * as low.
     */
    private int priority = 0;

    public BaseService() {
    }

    public void setChooseProcessing(ChooseProcessingActivity chooseProcessing) {
        this.chooseProcessing = chooseProcessing;
    }

    public void setPanelManager(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionGroup(String actionGroup) {
        this.actionGroup = actionGroup;
    }

    @Override
    public String getActionGroup() {
        return actionGroup;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public BaseService self() {
        return this;
    }

    /**
     * Returns the service to its untouched state (revert).
     */
    public void clear() {
    }

    /**
     * Returns the action, not the action group.
     */
    public String getName() {
        return action;
    }

    /**
     * Stays null even after setDrawableHighlightView, because that setter stores nothing; a
     * subclass must override both.
     */
    public DrawableHighlightView getHighlightView() {
        return null;
    }

    public void setDrawableHighlightView(DrawableHighlightView view) {
    }

    @Override
    public ArrayList<Preset> getFilterPreset() {
        return null;
    }

    @Override
    public IOkCancelListener getOkCancelListener() {
        return null;
    }

    @Override
    public ButtonPanel.OnItemListener getOnItemListener() {
        return null;
    }

    @Override
    public ButtonPanel.OnLaunchPanelListener getOnLaunchPanelListener() {
        return null;
    }

    @Override
    public ButtonPanel.OnStateListener getOnStateListener() {
        return null;
    }
}
