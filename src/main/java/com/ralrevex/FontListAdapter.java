package com.ralrevex;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists font names, each shown in its own font. The fonts are the files of the assets folder
 * textfonts/, at the same positions as the names.
 */
public class FontListAdapter extends ArrayAdapter<String> {

    private final String[] mFiles;
    private final Typeface[] mFonts;

    public FontListAdapter(Context context, int resource, String[] names, String[] files) {
        super(context, resource, names);
        mFiles = files;
        mFonts = new Typeface[files.length];
    }

    /** The font at the position, or null when its file cannot be loaded. */
    public Typeface getFont(int position) {
        if (mFonts[position] == null) {
            try {
                mFonts[position] = Typeface.createFromAsset(getContext().getAssets(), "textfonts/" + mFiles[position]);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return mFonts[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Typeface font = getFont(position);
        if (font != null && view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        }
        return view;
    }
}
