// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision; not served here). Only
// what HairSegmentationHelper and OverlayView name; no path of the app creates a segmenter.
package com.google.mediapipe.tasks.core;

/** The model asset and delegate of a task. */
public final class BaseOptions {
    private final String modelAssetPath;
    private final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String modelAssetPath() {
        return modelAssetPath;
    }

    public static final class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.GPU;

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public BaseOptions build() {
            if (modelAssetPath == null || modelAssetPath.isEmpty()) {
                throw new IllegalArgumentException("A model asset path is required");
            }
            return new BaseOptions(modelAssetPath, delegate);
        }
    }
}
