/*
 * A view that draws three rings and, while searching, a scan line that turns 6 degrees per frame
 * plus the dots added by addPoint. onDraw schedules its next redraw only while searching, so
 * setSearching(false) stops the animation after one more frame. Points are never cleared here.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * 搜索设备时的雷达动画: 同心圆、旋转的扫描线和随机的目标点
 */
public class RadarView extends View {
    private boolean isSearching = false;
    private int angle = 0;
    private ArrayList<float[]> points = new ArrayList<>();
    private Random random = new Random();
    private Paint paintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintScan = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setColor(Color.LTGRAY);
        paintScan.setColor(Color.rgb(0x30, 0x90, 0xF0));
        paintScan.setStrokeWidth(4);
    }

    public void setSearching(boolean searching) {
        isSearching = searching;
        invalidate();
    }

    //随机加入一个目标点(相对半径和角度)
    public void addPoint() {
        // Each point is stored as a fraction of the radius between 0.3 and 0.9, plus an angle in
        // degrees between 0 and 360.
        points.add(new float[]{0.3f + random.nextFloat() * 0.6f, random.nextFloat() * 360});
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is half of the shorter side, so the outer ring fits inside the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        for (int i = 1; i <= 3; i++) {
            // Rings are drawn at r/3, 2r/3 and r.
            canvas.drawCircle(cx, cy, r * i / 3, paintCircle);
        }
        if (!isSearching) {
            return;
        }
        double rad = Math.toRadians(angle);
        // Angle 0 points right, and the angle grows clockwise because canvas y points down.
        canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(rad)), cy + (float) (r * Math.sin(rad)), paintScan);
        for (float[] p : points) {
            double a = Math.toRadians(p[1]);
            canvas.drawCircle(cx + (float) (r * p[0] * Math.cos(a)), cy + (float) (r * p[0] * Math.sin(a)), 8, paintScan);
        }
        // At 6 degrees per frame a full turn takes 60 frames, about 3 s with a 50 ms delay.
        angle = (angle + 6) % 360;
        postInvalidateDelayed(50);
    }
}
