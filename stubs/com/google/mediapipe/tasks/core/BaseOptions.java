// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision; not served here). Only
// what HairSegmentationHelper and OverlayView name; no path of the app creates a segmenter.
package com.google.mediapipe.tasks.core;

/** The model asset of a task. */
public final class BaseOptions {
    private final String modelAssetPath;

    private BaseOptions(String modelAssetPath) {
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String modelAssetPath() {
        return modelAssetPath;
    }

    public static final class Builder {
        private String modelAssetPath;

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        /** Not kept: the stand-in runs no model, on any delegate. */
        public Builder setDelegate(Delegate delegate) {
            return this;
        }

        public BaseOptions build() {
            if (modelAssetPath == null || modelAssetPath.isEmpty()) {
                throw new IllegalArgumentException("A model asset path is required");
            }
            return new BaseOptions(modelAssetPath);
        }
    }
}
