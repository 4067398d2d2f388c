package com.ralrevex.core;

/**
 * A single action run with a value once some work has finished, e.g. the path of a saved file.
 */
public interface ActionCallback<T> {
    void onAction(T value);
}
