package com.ralrevex.sticker;

/**
 * Drag and drop between the editor's views: a drag starts at a {@link DragSource} and ends on a
 * {@link DropTarget}.
 */
public final class DragControllerService {

    private DragControllerService() {
    }

    /** Where a drag starts; drop targets are told which source a dragged object came from. */
    public interface DragSource {
    }
}
