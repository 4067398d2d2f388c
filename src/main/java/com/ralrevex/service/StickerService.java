package com.ralrevex.service;

import com.ixvoro.photo.apps.hair.color.change.R;
import com.ralrevex.ProcessOrder;
import com.ralrevex.activities.ChooseProcessingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Undo and redo of the sticker and text edits held in the editor's two process orders. Undo takes
 * the newest edit out of whichever order holds it and renders again; redo puts the last undone
 * edit back. Revert drops the redo list.
 */
public class StickerService {

    private static class Undone {
        final ProcessOrder.Entry entry;
        final boolean high;

        Undone(ProcessOrder.Entry entry, boolean high) {
            this.entry = entry;
            this.high = high;
        }
    }

    /**
     * The undone edits of each editor, the last undone at the end.
     */
    private static final Map<ChooseProcessingActivity, List<Undone>> redoLists = new WeakHashMap<ChooseProcessingActivity, List<Undone>>();

    private static List<Undone> redoList(ChooseProcessingActivity activity) {
        List<Undone> list = redoLists.get(activity);
        if (list == null) {
            list = new ArrayList<Undone>();
            redoLists.put(activity, list);
        }
        return list;
    }

    public static void undoSticker(ChooseProcessingActivity activity) {
        ProcessOrder.Entry last = newest(activity.processOrder);
        ProcessOrder.Entry lastHigh = newest(activity.processOrderHigh);
        if (last == null && lastHigh == null)
            return;
        boolean high = last == null || (lastHigh != null && lastHigh.number > last.number);
        ProcessOrder order = high ? activity.processOrderHigh : activity.processOrder;
        ProcessOrder.Entry entry = order.order.remove(order.order.size() - 1);
        redoList(activity).add(new Undone(entry, high));
        activity.processImage();
        checkUndoRedoActive(activity);
    }

    public static void redoSticker(ChooseProcessingActivity activity) {
        List<Undone> redoList = redoList(activity);
        if (redoList.isEmpty())
            return;
        Undone undone = redoList.remove(redoList.size() - 1);
        (undone.high ? activity.processOrderHigh : activity.processOrder).order.add(undone.entry);
        activity.processImage();
        checkUndoRedoActive(activity);
    }

    /**
     * Drops every edit of both process orders and the redo list (revert).
     */
    public static void clearUndoOrders(ChooseProcessingActivity activity) {
        activity.processOrder.order.clear();
        activity.processOrderHigh.order.clear();
        redoList(activity).clear();
        checkUndoRedoActive(activity);
    }

    /**
     * Shows the undo and redo buttons on (clickable) or inactive, as there is something to undo or
     * redo.
     */
    public static void checkUndoRedoActive(ChooseProcessingActivity activity) {
        boolean canUndo = activity.processOrder.size() + activity.processOrderHigh.size() > 0;
        boolean canRedo = !redoList(activity).isEmpty();
        if (activity.btnUndo != null) {
            activity.btnUndo.setImageResource(canUndo ? R.drawable.undo_on : R.drawable.undo_inactive);
            activity.btnUndo.setEnabled(canUndo);
        }
        if (activity.btnRedo != null) {
            activity.btnRedo.setImageResource(canRedo ? R.drawable.redo_on : R.drawable.redo_inactive);
            activity.btnRedo.setEnabled(canRedo);
        }
    }

    private static ProcessOrder.Entry newest(ProcessOrder order) {
        return order.size() == 0 ? null : order.order.get(order.size() - 1);
    }
}
