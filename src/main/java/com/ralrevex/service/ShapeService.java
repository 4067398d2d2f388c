package com.ralrevex.service;

import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.service.base.BaseService;

import java.util.List;

/**
 * Base of the services that place a shaped picture over the photo (face in hole). It binds the
 * service to the editor and its panels; the action group names the assets folder of the shapes.
 */
public class ShapeService extends BaseService {
    // Product ids of the chosen locked item; null when the item needs no purchase.
    protected List<String> stickerProductIds;

    public ShapeService(ChooseProcessingActivity chooseProcessing, PanelManager panelManager,
                        String group, String action) {
        setChooseProcessing(chooseProcessing);
        setPanelManager(panelManager);
        setActionGroup(group);
        setAction(action);
    }
}
