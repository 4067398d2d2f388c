// Stand-in for the Aviary library's DragView (not on Maven Central): the view that follows the finger during a
// drag; the editor only passes it along in its drop callbacks.
package com.aviary.android.feather.library.services.drag;

import android.content.Context;
import android.view.View;

public class DragView extends View {

    public DragView(Context context) {
        super(context);
    }
}
