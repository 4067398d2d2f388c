/*
 * A VideoView that shrinks one measured side so the view keeps the aspect ratio of the video size
 * given by the caller.
 */
package com.ralrevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {

    /**
     * Video size set by the caller, used to keep the aspect ratio when measuring
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyVideoView(Context context) {
        super(context);
    }

    /**
     * Only stores the size; it takes effect the next time onMeasure runs.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        // While either side is zero, as before setVideoSize, the default sizes are kept.
        if (mVideoWidth > 0 && mVideoHeight > 0) {

            // Cross-multiplying compares the two aspect ratios without division. For example, a
            // 1920x1080 video in a 1000x1000 space gives 1920*1000 > 1000*1080, so height becomes
            // 1000*1080/1920 = 562.
            if ( mVideoWidth * height  > width * mVideoHeight ) {
                height = width * mVideoHeight / mVideoWidth;
            } else if ( mVideoWidth * height  < width * mVideoHeight ) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }

        setMeasuredDimension(width, height);
    }
}
