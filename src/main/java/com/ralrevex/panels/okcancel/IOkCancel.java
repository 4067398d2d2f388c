/*
 * Declares the setter through which a panel receives its OK/cancel event listener.
 */
package com.ralrevex.panels.okcancel;

public interface IOkCancel {
    void setListener(IOkCancelListener listener);
}
