/*
 * A vertical LinearLayout that inflates a hair color layout and fills its container with one
 * tappable thumbnail per numbered drawable resource. init builds the thumbnails. Tapping one shows
 * that thumbnail's selection marker, hides the markers on the others, and reports the thumbnail's
 * number to a ColorPickerBar listener. selectFirst resets the markers to the first child and needs
 * init to have run, since container is set only there. The one- and two-argument constructors call
 * init; the three-argument one does not.
 */
package com.ralrevex.panels.bars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvoro.photo.apps.hair.color.change.R;

public class HairColorPickerBar extends LinearLayout {

    private ColorPickerBar.OnColorChangeListener onColorChangeListener;
    private Context context;
    private View view;
    private ViewGroup container;
    private boolean init = false;


    /**
     * Sets only context, padding and vertical orientation; the thumbnails come from init, which
     * the shorter constructors call after this one.
     */
    public HairColorPickerBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        this.context = context;
        setPadding(3, 3, 3, 10);


        setOrientation(LinearLayout.VERTICAL);
    }

    public HairColorPickerBar(Context context) {
        this(context, null, 0);
        init();

    }

    public HairColorPickerBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public void setOnColorChangeListener(ColorPickerBar.OnColorChangeListener onColorChangeListener) {
        this.onColorChangeListener = onColorChangeListener;
    }

    /**
     * Shows the marker on child 0 and hides it on every other child without notifying the
     * listener; each child must contain an imageSelected view.
     */
    public void selectFirst() {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (i == 0) {
                container.getChildAt(i).findViewById(R.id.imageSelected).setVisibility(View.VISIBLE);
            } else {

                container.getChildAt(i).findViewById(R.id.imageSelected).setVisibility(INVISIBLE);


            }
        }
    }

    public void init() {

        // Inflated with no parent, so the addView call below is what attaches it to this bar.
        view = View.inflate(context, R.layout.view_haircolor, null);
        container = this.view.findViewById(R.id.container);

        addView(this.view);

        LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        lparams.setMargins(10, 0, 10, 0);
        // id starts non-zero so the loop body runs at least once; the loop ends at the first i
        // whose drawable lookup returns 0.
        int id = 1;
        // Add one entry per drawable hairchange_filter_00, _01, ... until the next one is missing
        for (int i = 0; id != 0; i++) {
            // Pads one-digit numbers, so i=3 gives "03" and i=12 gives "12".
            String idStr = i < 10 ? "0" + i : i + "";
            id = getResources().getIdentifier("hairchange_filter_" + idStr, "drawable", context.getPackageName());
            if (id != 0) {
                ViewGroup viewContainer = (ViewGroup) View.inflate(context, R.layout.haircolorfilter, null);

                final ImageView image = viewContainer.findViewById(R.id.image);
                final ImageView imageSelected = viewContainer.findViewById(R.id.imageSelected);
                image.setImageResource(id);

                LinearLayout.LayoutParams lparamsView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                container.addView(viewContainer, lparamsView);
                // Only entry 0 starts with its marker visible, matching what selectFirst restores.
                if (i == 0) {
                    imageSelected.setVisibility(VISIBLE);

                }
                // A fixed copy of this entry's number for the click handler, which compares it
                // with child positions j.
                final int index = i;
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the marker only on the child at position index and hides it on the
                        // rest, so one marker stays visible at a time.
                        for (int j = 0; j < container.getChildCount(); j++) {
                            if (j == index) {
                                container.getChildAt(j).findViewById(R.id.imageSelected).setVisibility(View.VISIBLE);
                            } else {

                                container.getChildAt(j).findViewById(R.id.imageSelected).setVisibility(INVISIBLE);


                            }
                        }
                        // The listener is optional; the markers still update when none is set.
                        if (onColorChangeListener != null)
                            onColorChangeListener.onChange(index);
                    }
                });


            }
        }
        invalidate();
    }
}
