/*
 * Contract that hands out a ButtonPanel.OnItemListener through one getter.
 */
package com.ralrevex.panels.fragment;

import com.ralrevex.panels.ButtonPanel;

public interface IFragmentPanels {


    ButtonPanel.OnItemListener getOnItemListener();

}
