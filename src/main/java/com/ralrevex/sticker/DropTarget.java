package com.ralrevex.sticker;

import com.aviary.android.feather.library.services.drag.DragView;

/**
 * A view that takes dropped objects and hands them to its listener.
 */
public interface DropTarget {

    void setDropTargetListener(DropTargetListener listener);

    /**
     * Hands a drop to the listener when it accepts it; returns whether it was taken.
     */
    boolean onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset,
                   DragView dragView, Object dragInfo);

    interface DropTargetListener {

        boolean acceptDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo);

        void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset,
                    DragView dragView, Object dragInfo);
    }
}
