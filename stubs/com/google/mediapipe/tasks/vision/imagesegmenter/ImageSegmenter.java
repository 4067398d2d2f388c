// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision; not served here). Only
// what HairSegmentationHelper and OverlayView name; no path of the app creates a segmenter.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;

import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.IOException;
import java.io.InputStream;

/**
 * A segmenter bound to a model asset. The stand-in checks that the asset opens, but has no
 * inference of its own (MediaPipe's native graph does not exist here).
 */
public final class ImageSegmenter implements AutoCloseable {
    private ImageSegmenter() {
    }

    public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
        try (InputStream ignored = context.getAssets().open(options.baseOptions.modelAssetPath())) {
            return new ImageSegmenter();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open model " + options.baseOptions.modelAssetPath(), e);
        }
    }

    /** Nothing to release: the stand-in holds no native graph. */
    @Override
    public void close() {
    }

    public static final class ImageSegmenterOptions {
        private final BaseOptions baseOptions;

        private ImageSegmenterOptions(Builder builder) {
            baseOptions = builder.baseOptions;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private boolean outputCategoryMask;
            private boolean outputConfidenceMasks = true;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            /** Not kept: the stand-in segmenter runs nothing, in any mode. */
            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public Builder setOutputCategoryMask(boolean outputCategoryMask) {
                this.outputCategoryMask = outputCategoryMask;
                return this;
            }

            public Builder setOutputConfidenceMasks(boolean outputConfidenceMasks) {
                this.outputConfidenceMasks = outputConfidenceMasks;
                return this;
            }

            public ImageSegmenterOptions build() {
                if (baseOptions == null) {
                    throw new IllegalArgumentException("Base options are required");
                }
                if (!outputCategoryMask && !outputConfidenceMasks) {
                    throw new IllegalArgumentException("At least one kind of mask must be output");
                }
                return new ImageSegmenterOptions(this);
            }
        }
    }
}
