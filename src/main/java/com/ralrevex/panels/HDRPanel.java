package com.ralrevex.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvoro.photo.apps.hair.color.change.R;

/**
 * The start panel: a back button on the left (ACTION_BACK), the items in the middle and the save
 * button of SaveSharePanel on the right (ACTION_SAVE).
 */
public class HDRPanel extends SaveSharePanel {

    private OnActionListener onActionListener;

    public HDRPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HDRPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HDRPanel(Context context) {
        this(context, null);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
        super.setOnActionListener(onActionListener);
    }

    @Override
    protected void addViews() {
        super.addViews();

        ImageView back = new ImageView(context);
        back.setBackgroundResource(R.drawable.selector_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) onActionListener.onAction(ACTION_BACK);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        params.addRule(ALIGN_PARENT_LEFT);
        back.setLayoutParams(params);
        // SaveSharePanel uses id 2 for save; the item container (its second child) sits between.
        back.setId(1);
        addView(back);
        ((RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams()).addRule(RIGHT_OF, 1);
    }
}
