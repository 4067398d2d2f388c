/*
 * Turns a shadow strength picked on a seek bar into an image filter preset. The listener's onStop
 * stores 255 minus the bar's progress in shadowsAlpha and, when the value changed, queues this
 * service and asks the activity to reprocess the image. getFilterPreset then builds one preset
 * from shadowsAlpha. The chain is save image, then an HDR shadow curve, then a transparency blend
 * with image memory. clear returns the state to 255, meaning no effect.
 */
package com.ralrevex.service;

import android.util.Log;
import android.widget.SeekBar;

import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.core.Filter;
import com.ralrevex.core.Preset;
import com.ralrevex.core.filters.BlendFilter;
import com.ralrevex.core.filters.HDRFilter;
import com.ralrevex.core.filters.SaveImageFilter;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.panels.okcancel.IOkCancelListener;
import com.ralrevex.service.base.BaseService;
import com.ralrevex.service.base.ServicesManager;

import java.util.ArrayList;

/**
 * Shadow service
 */

public class ShadowService extends BaseService {

	/**
	 * 255 means no shadow adjustment, and getFilterPreset returns null at this value.
	 */
	private int shadowsAlpha = 255;

	public ShadowService(ChooseProcessingActivity activity, PanelManager panelManager, String panelName, String actionGroup) {
		setChooseProcessing(activity);
		setPanelManager(panelManager);
		setAction(panelName);
		setActionGroup(actionGroup);
	}

	/**
	 * Create shadow filter
	 */
	@Override
	public ArrayList<Preset> getFilterPreset() {

		Preset preset;
		HDRFilter hdrFilter;
		BlendFilter blendFilter;
		ArrayList<Preset> presets = null;


		// At 255 this returns null, not an empty list.
		if (shadowsAlpha != 255) {

			presets = new ArrayList<Preset>();
			ArrayList<Filter> filters = new ArrayList<>();

			filters.add(new SaveImageFilter());

			hdrFilter = new HDRFilter();
			hdrFilter.setShadowsCurve(0, 75, 179, 255, 255, 255);
			filters.add(hdrFilter);


			blendFilter = new BlendFilter();
			blendFilter.setAlgorithm(BlendFilter.Algorithm.transparency_alpha);
			// The blend mixes the HDR result with image memory, which the save step at the head of
			// the chain fills before HDR runs.
			blendFilter.setBlendWithImageMemory(true);
			// For example, a progress of 55 gives an alpha of 200.
			blendFilter.setAlpha(shadowsAlpha);
			filters.add(blendFilter);

			Filter[] filtersAsArray = new Filter[filters.size()];
			filters.toArray(filtersAsArray);

			preset = new Preset();
			preset.setFilters(filtersAsArray);

			presets.add(preset);
		}
		return presets;
	}

	/**
	 * Get ok-cancel listener
	 */
	@Override
	public IOkCancelListener getOkCancelListener() {
		return new IOkCancelListener() {

			@Override
			public void onOK() {

			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onShow() {

			}

			@Override
			public void onChange(Object... data) {

			}

			@Override
			public void onChangeFromUser(Object... data) {

			}

			@Override
			public void onStop(Object... data) {
				// data[0] must be the SeekBar; anything else fails the cast.
				SeekBar seekBar = (SeekBar) data[0];
				int shadowsAlphaOld = shadowsAlpha;
				// A progress of 0 gives 255 (no effect), and a progress of 100 gives 155.
				shadowsAlpha = 255 - seekBar.getProgress();
				// Releasing the bar at an unchanged value skips the toast, the queueing and the
				// reprocessing.
				if (shadowsAlphaOld != shadowsAlpha) {
					chooseProcessing.showCustomToast(panelManager.getCurrPanel().getPanelName(), true);
					Log.d("processing", "shadowsAlpha changed " + shadowsAlpha);
					ServicesManager.instance();
					ServicesManager.addToQueue(ShadowService.this.self());
					chooseProcessing.processImage();
				}

			}

			@Override
			public void onRestore() {

			}

			@Override
			public void onLocked(boolean locked) {

			}
		};
	}

	@Override
	public void clear() {
		// After a reset, the next getFilterPreset returns null.
		shadowsAlpha = 255;
	}

}
