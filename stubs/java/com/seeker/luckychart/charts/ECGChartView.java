/*
 * Stand-in for the LuckyChart library's ECGChartView (com.seeker.luckychart), which no registry serves:
 * keeps the last points it is given (one screen wide) and draws them as a line. Not the library's own code.
 */
package com.seeker.luckychart.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.seeker.luckychart.model.ECGPointValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ECGChartView extends AbstractChartView {
    private static final int MAX_POINTS = 500;
    private List<ECGPointValue> chartData;
    private int mode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ECGChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3);
    }

    public void initDefaultChartData(boolean showGrid, boolean showAxis) {
        chartData = new ArrayList<>();
    }

    public List<ECGPointValue> getChartData() {
        return chartData;
    }

    public void updatePointsToRender(ECGPointValue... values) {
        if (chartData == null) {
            return;
        }
        Collections.addAll(chartData, values);
        while (chartData.size() > MAX_POINTS) {
            chartData.remove(0);
        }
        invalidate();
    }

    public void reset() {
        if (chartData != null) {
            chartData.clear();
        }
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chartData == null || chartData.size() < 2) {
            return;
        }
        float dx = (float) getWidth() / MAX_POINTS, mid = getHeight() / 2f, scale = getHeight() / 8f;
        for (int i = 1; i < chartData.size(); i++) {
            canvas.drawLine((i - 1) * dx, mid - chartData.get(i - 1).getCoorY() * scale,
                    i * dx, mid - chartData.get(i).getCoorY() * scale, paint);
        }
    }
}
