/*
 * Builds a horizontally scrolling row of LauncherItemView buttons from the items of a PanelInfo
 * and routes their taps. PanelManager first calls setup, which stores the manager and structure
 * and builds the views through addViews; before that, items is empty and getPanelInfo returns
 * null. Every tap goes through onItemClicked. A launch item asks the manager to show another panel
 * and tells the launch listener. Any other item updates the checked state when checkItems is on,
 * then reaches the item listener.
 */
package com.ralrevex.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of item buttons. An item with "launch" opens that panel (this one becomes its root);
 * any other item is reported to the OnItemListener.
 */
public class ButtonPanel extends RelativeLayout implements IPanel {

    public static interface OnItemListener {
        public void onItemClick(LauncherItemView item, String name);
    }

    public static interface OnLaunchPanelListener {
        public void onLaunchPanelSelected(LauncherItemView item, String name, List<String> additionalInfo);
    }

    public static interface OnStateListener {
        public void onShow(List<LauncherItemView> items);

        public void onHide();
    }

    protected Context context;
    protected Structure structure;
    protected String panelName;
    protected PanelInfo panelInfo;
    protected PanelManager manager;

    private IPanel rootPanel;
    private final List<LauncherItemView> items = new ArrayList<LauncherItemView>();
    private HorizontalScrollView horizontalScrollView;
    private OnItemListener onItemListener;
    /**
     * Off by default, so taps leave every button's checked state alone until setOnItemListener
     * turns it on.
     */
    private boolean checkItems = false;
    private OnLaunchPanelListener onLaunchListener;
    private OnStateListener onStateListener;

    public ButtonPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ButtonPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonPanel(Context context) {
        this(context, null);
    }

    @Override
    public void setup(PanelManager manager, Structure structure, PanelInfo panelInfo) {
        this.manager = manager;
        this.structure = structure;
        this.panelInfo = panelInfo;
        // panelName is taken from panelInfo before addViews runs, so addViews overrides in
        // subclasses can already use it.
        this.panelName = panelInfo.getName();
        addViews();
    }

    /**
     * Builds the panel's views; runs once, after construction, when the structure is known.
     */
    protected void addViews() {
        // The scroller lets a row wider than the panel slide sideways. The inner LinearLayout is
        // its only child because a HorizontalScrollView accepts just one.
        horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER_VERTICAL);
        horizontalScrollView.addView(container);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centring the scroller keeps a short row in the middle of the panel.
        params.addRule(CENTER_IN_PARENT);
        addView(horizontalScrollView, params);

        // Items are appended in PanelInfo order, and index i decides that only the first one gets
        // no margin.
        for (int i = 0; i < panelInfo.getItems().size(); i++)
            addItemView(panelInfo.getItems().get(i), i, container, true);
    }

    /**
     * Adds the button of item number index to container, at its end when append is true and at its
     * start otherwise; getItems() keeps the same order. Every item but the first gets a left margin.
     */
    protected LauncherItemView addItemView(Item item, int index, ViewGroup container, boolean append) {
        final LauncherItemView view = new LauncherItemView(context, item);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 8 dp converted to pixels and truncated by the int cast: 16 px at density 2.0, 12 px at
        // density 1.5.
        if (index != 0) params.leftMargin = (int) (8 * getResources().getDisplayMetrics().density);
        view.setLayoutParams(params);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onItemClicked gives real taps and callOnClickItem the same path,
                // including for subclasses that override it.
                onItemClicked(view);
            }
        });
        if (append) {
            container.addView(view);
            items.add(view);
        } else {
            // Both the container and items take the new view at position 0, so items stays in the
            // row's visual order.
            container.addView(view, 0);
            items.add(0, view);
        }
        return view;
    }

    protected void onItemClicked(LauncherItemView view) {
        Item item = view.getItem();
        // A non-empty launch takes over the tap. It opens that panel with this one as the panel it
        // came from, and it neither checks items nor reaches the item listener.
        if (!item.getLaunch().equals("")) {
            manager.showPanel(item.getLaunch(), this);
            if (onLaunchListener != null)
                onLaunchListener.onLaunchPanelSelected(view, item.getLaunch(), item.getAdditionalInfo());
            return;
        }
        // Checking happens before the listener runs, so the listener already sees the tapped
        // button checked.
        if (checkItems) setItemClicked(item.getName());
        if (onItemListener != null) onItemListener.onItemClick(view, item.getName());
    }

    public List<LauncherItemView> getItems() {
        return items;
    }

    public PanelInfo getPanelInfo() {
        return panelInfo;
    }

    /**
     * checkItems: a tapped item stays shown as checked (and the others unchecked).
     */
    public void setOnItemListener(OnItemListener onItemListener, boolean checkItems) {
        this.onItemListener = onItemListener;
        this.checkItems = checkItems;
    }

    public void setOnLaunchListener(OnLaunchPanelListener onLaunchListener) {
        this.onLaunchListener = onLaunchListener;
    }

    @Override
    public void setOnStateListener(OnStateListener onStateListener) {
        this.onStateListener = onStateListener;
    }

    /**
     * Shows the named item as checked and every other one unchecked, without reporting it.
     */
    public void setItemClicked(String name) {
        // Buttons are matched by name, so every button with that name is checked. A name that
        // matches none, such as the "" passed by restoreOriginal, unchecks them all.
        for (LauncherItemView view : items)
            view.setChecked(view.getName().equals(name));
    }

    /**
     * Taps the named item; an unknown name does nothing.
     */
    public void callOnClickItem(String name) {
        // Only the first button with that name is tapped, and it takes the same path as a real
        // tap, including opening a panel.
        for (LauncherItemView view : items)
            if (view.getName().equals(name)) {
                onItemClicked(view);
                return;
            }
    }

    /**
     * The scroller around the item row; null for panels that lay their items out themselves.
     */
    public HorizontalScrollView getHorizontalScrollView() {
        return horizontalScrollView;
    }

    public View getRoot() {
        return this;
    }

    @Override
    public String getPanelName() {
        return panelName;
    }

    @Override
    public String getPanelType() {
        return "button_panel";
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
        // notify has no effect here: clearing the checks never calls any listener.
        setItemClicked("");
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
    public void onShow() {
        if (onStateListener != null) onStateListener.onShow(items);
    }

    @Override
    public void onHide() {
        if (onStateListener != null) onStateListener.onHide();
    }

    @Override
    public void enableViews() {
        // This only re-enables buttons; nothing in this class disables them.
        for (LauncherItemView view : items) view.setEnabled(true);
    }

    @Override
    public void unlock(String productId) {
        // A null productId unlocks every button. Otherwise only the buttons whose product id list
        // contains it are unlocked.
        for (LauncherItemView view : items)
            if (productId == null || view.getProductIds().contains(productId)) view.setLocked(false);
    }
}
