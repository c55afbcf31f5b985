/*
 * Custom view that draws a triangular marker. drawMark stores the position, size and colors,
 * prepares the Paint, and calls invalidate so that onDraw repaints. Until drawMark has run,
 * paintLine is null and nothing is drawn.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ViewMarks extends View {
private Integer markType = 0;
private int centerX = 0;
private int centerY = 0;
private int markWidth = 0;
private int markHeight = 0;
private int lineColor = Color.GREEN;
private int fillColor = Color.GRAY;
private int lineWidth = 1;
Paint paintLine;

public ViewMarks(Context context) {
    super(context);
}

public ViewMarks(Context context, AttributeSet attrs) {
    super(context, attrs);
}

public ViewMarks(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
}

public void drawMark(Integer markType,
                     Integer centerX, Integer centerY, Integer markWidth, Integer markHeight, int lineColor, int fillColor) {
    this.markType = markType;
    this.centerX = centerX;
    this.centerY = centerY;
    this.markWidth = markWidth;
    this.markHeight = markHeight;
    this.lineColor = lineColor;
    this.fillColor = fillColor;

    if (paintLine == null) paintLine = new Paint();

    paintLine.setStrokeWidth(lineWidth);
    paintLine.setAntiAlias(true);
    paintLine.setColor(lineColor);

    invalidate();
}

@Override
protected void onDraw(Canvas canvas) {
    if (paintLine == null) return;

    // Only type 0 is drawn. Its base runs along centerY from centerX - markWidth/2 to centerX +
    // markWidth/2, using integer halves (width 11 gives 5). The apex sits markHeight pixels below,
    // since canvas y grows downward. Paint's default FILL style fills the triangle in lineColor.
    if (markType == 0) {
        Path path = new Path();
        path.moveTo(centerX - markWidth / 2, centerY);
        path.lineTo(centerX + markWidth / 2, centerY);
        path.lineTo(centerX, centerY + markHeight);
        path.lineTo(centerX - markWidth / 2, centerY);
        canvas.drawPath(path, paintLine);
    }
}

}
