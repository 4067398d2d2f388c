// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision; not served here). Only
// what HairSegmentationHelper and OverlayView name; no path of the app creates a segmenter.
package com.google.mediapipe.tasks.vision.core;

/** How a vision task is fed: single images, video frames, or a live stream. */
public enum RunningMode {
    IMAGE,
    VIDEO,
    LIVE_STREAM
}
