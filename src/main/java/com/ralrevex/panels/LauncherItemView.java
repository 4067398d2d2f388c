package com.ralrevex.panels;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvoro.photo.apps.hair.color.change.R;

import java.util.List;

/**
 * The button of one Item: its image (image_on while checked, image_off otherwise) with a lock
 * sign on top while the item still needs a purchase.
 */
public class LauncherItemView extends FrameLayout {

    /**
     * true while none of the item's product ids has been bought.
     */
    public boolean locked;

    private final Item item;
    private final ImageView image;
    private final ImageView lock;

    public LauncherItemView(Context context, Item item) {
        super(context);
        this.item = item;

        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        lock = new ImageView(context);
        lock.setImageResource(R.drawable.lock);
        addView(lock, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        setChecked(false);
        setLocked(item.isLocked());
    }

    public Item getItem() {
        return item;
    }

    public String getName() {
        return item.getName();
    }

    public List<String> getProductIds() {
        return item.getProductIds();
    }

    /**
     * Shows image_on while checked and image_off otherwise; a name with no drawable shows nothing.
     */
    public void setChecked(boolean checked) {
        String name = checked ? item.getImageOn() : item.getImageOff();
        image.setImageResource(getResources().getIdentifier(name, "drawable", getContext().getPackageName()));
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        lock.setVisibility(locked ? View.VISIBLE : View.GONE);
    }
}
