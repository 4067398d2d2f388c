// Stand-in for the Aviary library's EditableDrawable (not on Maven Central): a drawable whose text the user edits.
package com.aviary.android.feather.library.graphics.drawable;

public interface EditableDrawable {

    void setText(String text);

    void setTextColor(int color);
}
