package com.ralrevex.service;

/**
 * Ways of combining two photos into one (see ImageProcessing.combinePhotos).
 */
public class CombinePhotosService {
    /**
     * Keeps the first photo only.
     */
    public static final int ALGORITHM_GETFIRST = 0;
    /**
     * Screen blend of the two photos: 255 - (255 - a) * (255 - b) / 255 per channel.
     */
    public static final int ALGORITHM_SCREEN = 1;
}
