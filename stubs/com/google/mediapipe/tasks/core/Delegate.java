// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision; not served here). Only
// what HairSegmentationHelper and OverlayView name; no path of the app creates a segmenter.
package com.google.mediapipe.tasks.core;

/** Where a task runs its model. */
public enum Delegate {
    GPU
}
