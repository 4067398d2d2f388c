package com.ralrevex.service.base;

import com.ralrevex.core.Preset;
import com.ralrevex.panels.ButtonPanel;
import com.ralrevex.panels.okcancel.IOkCancelListener;

import java.util.ArrayList;

/**
 * An editor feature bound to a panel: it answers the panel's events and gives the presets its
 * current settings add to the processing chain.
 */
public interface IService {
    String getActionGroup();

    /**
     * The presets to add to the chain, or null when the service has nothing to add.
     */
    ArrayList<Preset> getFilterPreset();

    /**
     * The priority of the panel the service serves; it decides the queue the service's presets
     * are taken from (see ServicesManager).
     */
    void setPriority(int priority);

    IOkCancelListener getOkCancelListener();

    ButtonPanel.OnItemListener getOnItemListener();

    ButtonPanel.OnLaunchPanelListener getOnLaunchPanelListener();

    ButtonPanel.OnStateListener getOnStateListener();
}
