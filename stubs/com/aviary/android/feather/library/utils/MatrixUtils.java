// Stand-in for the Aviary library's MatrixUtils (not on Maven Central): only mapPoints.
package com.aviary.android.feather.library.utils;

import android.graphics.Matrix;

public final class MatrixUtils {

    private MatrixUtils() {
    }

    /** Maps the x,y pairs of the array through the matrix, in place. */
    public static void mapPoints(Matrix matrix, float[] points) {
        matrix.mapPoints(points);
    }
}
