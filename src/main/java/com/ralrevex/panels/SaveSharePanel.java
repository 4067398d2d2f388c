/*
 * Builds a bottom bar with a save image button pinned to the right and a centred container of item
 * views to its left, filled from the structure's panel entries that match this panel's name. A
 * click on the save button reaches the registered listener as ACTION_SAVE, and setMenuPressed
 * swaps that button's background between its normal and pressed drawables.
 */
package com.ralrevex.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvoro.photo.apps.hair.color.change.R;

public class SaveSharePanel extends ButtonPanel{

	public static final int ACTION_BACK = 0;
	public static final int ACTION_SAVE = 1;
	
	private OnActionListener onActionListener;
	/**
	 * The save button reports clicks through this interface; when no listener is set, the click is
	 * ignored.
	 */
	public static interface OnActionListener{
		public void onAction(int action);
	}
	
	private LinearLayout buttonContainer;
	private ImageView save;
	
	protected int resBackground = 0;
	protected int resSelectorSave = 0;
	protected int resSelectorSavePressed = 0;
	
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}
	
	public SaveSharePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// The drawable ids are kept in protected fields because the save button reads them later,
		// when loadStandardViews creates it.
		resBackground = R.drawable.bottom_panel_red;
		resSelectorSave = R.drawable.selector_save;
		resSelectorSavePressed = R.drawable.selector_save_pressed;
		
		setBackgroundResource(resBackground);
	}
	public SaveSharePanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public SaveSharePanel(Context context) {
		this(context, null);
	}

	@Override
	protected void addViews() {
		// The container is created in loadStandardViews, so it has to run before structure items
		// are added into it.
		loadStandardViews();
		loadStructureViews();
	}
	
	private void loadStandardViews(){
		//Save button
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params1.addRule(CENTER_VERTICAL);
		params1.addRule(ALIGN_PARENT_LEFT);
		
		save = new ImageView(context);
		save.setBackgroundResource(resSelectorSave);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onActionListener!=null) onActionListener.onAction(ACTION_SAVE);
			}
		});
		params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params1.addRule(CENTER_VERTICAL);
		params1.addRule(ALIGN_PARENT_RIGHT);
		save.setLayoutParams(params1);
		// The container's LEFT_OF rule refers to this id 2, so the container ends at the save
		// button's left edge; change both together.
		save.setId(2);
		addView(save);
		
		buttonContainer = new LinearLayout(context);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		buttonContainer.setGravity(Gravity.CENTER);
		params2.addRule(CENTER_VERTICAL);
		params2.addRule(LEFT_OF,2);
		buttonContainer.setLayoutParams(params2);
		addView(buttonContainer);
	}
	
	/**
	 * This needs save to have been created by addViews first.
	 */
	public void setMenuPressed(boolean pressed){
		if(pressed) save.setBackgroundResource(resSelectorSavePressed);
		else save.setBackgroundResource(resSelectorSave);
	}
	
	private void loadStructureViews(){
		// Every panel entry whose name equals panelName is used, so duplicate names add their
		// items more than once. Entries and items are walked from last to first, and each item is
		// passed with its own index j.
		for(int i = structure.getPanelsInfo().size()-1; i >= 0; i--){
			PanelInfo panelInfo = structure.getPanelsInfo().get(i);
			if(panelInfo.getName().equals(panelName)){
				for(int j = panelInfo.getItems().size()-1; j >= 0;  j--){
					Item item = panelInfo.getItems().get(j);
					addItemView(item, j, buttonContainer,false);
				}
			}
		}
	}
	
}
