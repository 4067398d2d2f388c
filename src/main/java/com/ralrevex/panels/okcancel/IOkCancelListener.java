package com.ralrevex.panels.okcancel;

/**
 * Events of an OK/cancel panel. Bars report onChange(int step, BarTypes type, int value); a slider
 * reports onChange(SeekBar, int progress) and, on release, onStop(SeekBar).
 */
public interface IOkCancelListener {
    void onOK();

    void onCancel();

    void onShow();

    void onChange(Object... params);

    void onChangeFromUser(Object... params);

    void onStop(Object... params);

    void onRestore();

    /**
     * OK was pressed on a panel; locked tells whether the panel's item still needs a purchase.
     */
    void onLocked(boolean locked);
}
