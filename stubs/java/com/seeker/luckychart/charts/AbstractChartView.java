/*
 * Stand-in for the LuckyChart library's AbstractChartView (com.seeker.luckychart), which no registry serves:
 * a View that, while resumed, asks its FrameRenderCallback for the next frame about 25 times a second.
 * Not the library's own code.
 */
package com.seeker.luckychart.charts;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractChartView extends View {
    private static final long FRAME_MS = 40;
    private FrameRenderCallback frameRenderCallback;
    private boolean running = false;
    private long lastFrameTime;

    public interface FrameRenderCallback {
        void onPrepareNextFrame(long lDeltaTime);
    }

    public AbstractChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFrameRenderCallback(FrameRenderCallback callback) {
        frameRenderCallback = callback;
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (frameRenderCallback != null) {
                frameRenderCallback.onPrepareNextFrame(now - lastFrameTime);
            }
            lastFrameTime = now;
            postDelayed(this, FRAME_MS);
        }
    };

    public void onResume() {
        if (!running) {
            running = true;
            lastFrameTime = SystemClock.uptimeMillis();
            postDelayed(frame, FRAME_MS);
        }
    }

    public void onPause() {
        running = false;
        removeCallbacks(frame);
    }
}
