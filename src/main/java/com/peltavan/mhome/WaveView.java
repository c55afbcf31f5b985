/*
 * Draws a sweeping waveform over a fixed grid, one sample at a time. initWave sets the sampling
 * rate and the vertical scale, and must run before the first layout, because onSizeChanged divides
 * by the sampling rate. onSizeChanged fits whole grid cells into the view and allocates one page
 * of Y pixel positions. SendData turns each sample into a pixel Y, overwrites the buffer at a
 * wrapping index, re-centres the baseline on each wrap and schedules a redraw every tenth of a
 * second of data. onDraw paints the grid, then joins neighbouring buffer entries with lines and
 * marks the write position.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

/**
 * Each grid cell is 100 by 100 pixels and the grid is four rows tall. Two columns make one second,
 * so the horizontal scale is 200 pixels per second.
 */
public class WaveView<onLayout> extends View {

    /*--- 画布 ---*/

    //画布：网格宽度
    static int C_Width_Per_Unit = 100;
    //画布：网格高度
    static int C_Height_Per_Unit = 100;
    //画布：网格行数
    static int C_Num_Units_Y = 4;

    //画布：每秒刷新次数
    static int C_Refresh_Rate = 10;

    //显示参数设置
    private int X_Leave_Empty;
    /**
     * The leftover pixels after whole cells, split in half on each side so the grid stays centred.
     */
    private int Y_Leave_Empty;

    /*--- Y轴参考值 ---*/
    //Y轴参考值：中位值
    private int Ref_Value_Y_Base;
    //Y轴参考值：1毫伏对应的数据值
    private int Ref_Value_Y_1MV;
    //Y轴参考值：数据值每1个像素的缩放比例
    private double Ref_Value_Y_Divsor;

    /*--- 算法参数 ---*/
    //算法参数：最大值
    private int prv_Value_Max;
    //算法参数：最小值
    private int prv_Value_Min;

    /*--- Value Variable ---*/
    //采样率
    private int DATA_SPS;
    //数据：数组
    private int[] pointArray;
    //数据：数组当前索引
    private int pointArray_CurIdx;
    //数据：已到达
    private boolean data_arrived = false;

    /*--- Point Variable ---*/
    //数据点：原点x坐标
    private int Point_Zero_X;
    //数据点：原点y坐标
    private int Point_Zero_Y;
    //数据点：最大x坐标
    private int Point_Max_X;
    //数据点：最大y坐标
    private int Point_Max_Y;
    //数据点：当前x坐标
    private int Point_Cur_X;
    //数据点：当前y坐标
    private int Point_Cur_Y;
    //数据点：上一数据y坐标
    private int pre_Value_ScaleY;
    //数据点：像素数
    private int num_pixels_per_data_point;
    //数据点：x坐标轴每页时间长度(秒)
    private int num_seconds_per_page;

    //数据点：x坐标轴每页数据点总个数
    private int num_points_per_page;

    //数据点：x坐标轴数据点刷新数量
    private int num_points_per_refresh;
    //数据点：可绘制数据记数器
    private int counter_refresh;

    /*---Paint---*/
    Paint paintCenterLine, paintTextflag, paintPointFlag, paintLine;
    //画笔颜色
    private int penColor;
    private int centerLineWidth = 1;
    private int waveLineWidth = 4;

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet att) {
        super(context, att);
        init(att);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * 初始化
     */
    private void init(AttributeSet attrs) {
        // The styled attributes are obtained and recycled at once, without reading any value.
        getContext().obtainStyledAttributes(attrs, R.styleable.WaveView).recycle();

        paintCenterLine = new Paint();
        paintCenterLine.setStrokeWidth(centerLineWidth);
        paintCenterLine.setColor(Color.DKGRAY);

        paintTextflag = new Paint();
        paintTextflag.setTextSize(50F);
        paintTextflag.setColor(Color.WHITE);

        paintPointFlag = new Paint();
        paintPointFlag.setColor(Color.RED);

        paintLine = new Paint();
        paintLine.setStrokeWidth(waveLineWidth);
        paintLine.setAntiAlias(true);
        paintLine.setColor(Color.GREEN);
        // Puts the view on a hardware layer, using the wave paint for that layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, paintLine);
    }

    /**
     * @param penColor         画笔颜色（未使用，固定为绿色）
     * @param DATA_SPS         数据的采样率
     * @param scale            缩放比例（未使用）
     * @param Ref_Value_Y_Base Y轴参考值：中位值,数据的中位值
     * @param Ref_Value_Y_1MV  Y轴参考值：1毫伏对应的数据值
     * @param leadName         导联名称（未使用）
     */
    public void initWave(int penColor, int DATA_SPS, float scale, int Ref_Value_Y_Base, int Ref_Value_Y_1MV, String leadName) {
        //画笔颜色
        this.penColor = Color.GREEN;

        //Y轴参考值：中位值,数据的中位值
        this.Ref_Value_Y_Base = Ref_Value_Y_Base;
        //Y轴参考值：1毫伏对应的数据值
        this.Ref_Value_Y_1MV = Ref_Value_Y_1MV;
        //Y轴参考值：数据使用到的比例
        this.Ref_Value_Y_Divsor = 1.0f * this.Ref_Value_Y_1MV / C_Height_Per_Unit;

        //最大值
        this.prv_Value_Max = -999999;

        //最小值
        this.prv_Value_Min = 999999;

        //采样率
        this.DATA_SPS = DATA_SPS;
        // For example, 250 samples per second gives 25 samples per redraw, which is ten redraws
        // per second.
        this.num_points_per_refresh = DATA_SPS / C_Refresh_Rate;
    }

    /**
     * 处理view尺寸变化，设定显示参数；
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //纵向不足部分填空
        this.Y_Leave_Empty = getHeight() - (C_Num_Units_Y * C_Height_Per_Unit);
        //横向显示 多少秒  每页横向视图显示的秒数
        this.num_seconds_per_page = (getWidth() - 30) / (C_Width_Per_Unit * 2);
        //横向不足部分填空
        this.X_Leave_Empty = getWidth() - (this.num_seconds_per_page * C_Width_Per_Unit * 2);

        //每一个点的像素  每个数据点的像素
        this.num_pixels_per_data_point = (C_Width_Per_Unit * 2) / DATA_SPS;

        // Example: for a 1080 by 500 view, the page is (1080-30)/200 = 5 seconds, and
        // X_Leave_Empty is 80, so the grid spans x 40 to 1040. Y_Leave_Empty is 100, so the grid
        // spans y 50 to 450. At 100 samples per second each point takes 200/100 = 2 pixels.
        // Integer division truncates, so 150 samples per second gives 1 pixel.
        this.Point_Zero_X = X_Leave_Empty / 2;
        this.Point_Zero_Y = Y_Leave_Empty / 2;
        this.Point_Max_X = X_Leave_Empty / 2 + (C_Width_Per_Unit * num_seconds_per_page * 2);
        this.Point_Max_Y = Y_Leave_Empty / 2 + (C_Height_Per_Unit * C_Num_Units_Y);

        //取得数据数组
        this.num_points_per_page = DATA_SPS * num_seconds_per_page;
        // One page of samples, each stored as a pixel Y. It is reallocated on every resize, so
        // earlier samples are dropped.
        this.pointArray = new int[this.num_points_per_page];

        Arrays.fill(this.pointArray, 0);
        this.pointArray_CurIdx = 0;
    }

    /**
     * 接收一个数据点，达到刷新数量时重绘
     *
     * @param penColor 画笔颜色，0表示不变
     * @param point    数据值
     */
    public void SendData(int penColor, int point) {
        // Samples that arrive before the first layout are discarded.
        if (pointArray == null) {
            Log.e("SendData", "this.pointArray is null!!!");
            return;
        }

        if (!data_arrived)
            data_arrived = true;
        if (0 != penColor)
            this.penColor = penColor;
        //更新Y轴范围
        if (this.prv_Value_Max < point)
            this.prv_Value_Max = point;
        if (this.prv_Value_Min > point)
            this.prv_Value_Min = point;

        // The zero level sits two rows below the top line, and larger values move up. Example: top
        // 50, base 2048, divisor 2, sample 2148 gives 50 + 200 - 50 = 200.
        this.Point_Cur_Y = (int) (Point_Zero_Y + C_Height_Per_Unit * 2 + (point - Ref_Value_Y_Base) / Ref_Value_Y_Divsor * -1);
        this.Point_Cur_X = this.pointArray_CurIdx * this.num_pixels_per_data_point + X_Leave_Empty / 2;

        // The buffer holds pixels, not raw values, so a baseline change only moves later samples.
        pointArray[pointArray_CurIdx] = Point_Cur_Y;


        this.pointArray_CurIdx++;
        //如果数量已超过总容量,则从头开始
        if (this.pointArray_CurIdx >= pointArray.length) {
            //调整Y轴坐标
            this.pointArray_CurIdx = 0;

            //数据的中位数
            int Value_Y_Median_New = this.prv_Value_Min + ((this.prv_Value_Max - this.prv_Value_Min) / 2);
            // Example: min 1900 and max 2300 give a midpoint of 2100. This differs from a base of
            // 2048 by 52, which is more than 10, so the base becomes 2100.
            int Value_Y_Median_Prv = Ref_Value_Y_Base;
            //偏移超过10才更新基线
            if (Math.abs(Value_Y_Median_New - Value_Y_Median_Prv) > 10)
                Ref_Value_Y_Base = Value_Y_Median_New;

            // These sentinels are reset so that the next page collects its own range.
            prv_Value_Max = -999999;

            prv_Value_Min = 999999;
        }

        this.counter_refresh++;
        if (this.counter_refresh >= num_points_per_refresh) {
            this.counter_refresh = 0;
            // postInvalidate can be called from a non-UI thread, so SendData may be fed from a
            // worker thread.
            postInvalidate();
        }
    }

    /**
     * 绘制波形图
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (pointArray == null)
            return;

        drawBackground(canvas);
        // The grid is still drawn before any sample arrives.
        if (!this.data_arrived)
            return;

        for (int i = 0; i < pointArray.length; i++) {
            // The red dot sits one slot past the next write index, at the boundary between new
            // data and the previous page's data. When the index is the last slot, no dot is drawn.
            if (this.pointArray_CurIdx == i - 1) {
                canvas.drawCircle(i * this.num_pixels_per_data_point + X_Leave_Empty / 2, pointArray[i], 10, paintPointFlag);
            }

            // Every adjacent pair is joined, including across the write position, so the older
            // page stays visible to the right of the dot.
            if (i != 0) {
                //连接相邻两个数据点
                canvas.drawLine((i - 1) * num_pixels_per_data_point + X_Leave_Empty / 2, pointArray[i - 1]
                        , i * num_pixels_per_data_point + X_Leave_Empty / 2, pointArray[i], paintLine);
            }
        }
    }

    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas) {
        //横线
        for (int i = 0; i <= C_Num_Units_Y; i++) {
            // Draws five horizontal lines, one for each row boundary, from the top of the grid
            // down.
            canvas.drawLine(X_Leave_Empty / 2, Y_Leave_Empty / 2 + C_Height_Per_Unit * i,
                    getWidth() - X_Leave_Empty / 2, Y_Leave_Empty / 2 + C_Height_Per_Unit * i, paintCenterLine);
            canvas.drawText(String.format("%d", 5 - i), 20, (i * C_Height_Per_Unit) + (Y_Leave_Empty / 2) + 20, paintTextflag);
        }
        //竖线
        for (int i = 0; i < num_seconds_per_page * 2 + 1; i++) {
            // Draws two vertical lines per second plus a closing line, for example 11 lines for a
            // 5-second page.
            canvas.drawLine(i * C_Width_Per_Unit + X_Leave_Empty / 2, Y_Leave_Empty / 2
                    , i * C_Width_Per_Unit + X_Leave_Empty / 2, getHeight() - Y_Leave_Empty / 2, paintCenterLine);
        }

    }

    public void deinitWave() {
    }

}
