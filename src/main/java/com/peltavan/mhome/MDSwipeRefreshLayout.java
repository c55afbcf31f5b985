/*
 * A SwipeRefreshLayout that hands horizontal drags to its children, such as a pager, so sideways
 * swipes don't start a refresh. It records the touch-down point, and once a move passes the touch
 * slop and is more horizontal than vertical, it stops intercepting for the rest of that gesture;
 * up or cancel resets this.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MDSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int mTouchSlop;//最小识别滑动距离
    private float startY;
    private float startX;
    private boolean mIsVpDragger;//是否是viewpager控制中

    public MDSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startX = ev.getX();
                mIsVpDragger = false;//初始化，未处于viewpager滑动状态中
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsVpDragger) {
                    return false;//此时为viewpager控制中，就由vp拦截操作
                }

                float endY = ev.getY();
                float endX = ev.getX();
                float distanceX = Math.abs(endX - startX);
                float distanceY = Math.abs(endY - startY);
                //横向滑动超过阈值时交给viewpager处理
                if (distanceX > mTouchSlop && distanceX > distanceY) {
                    mIsVpDragger = true;
                    return false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 手势结束恢复
                mIsVpDragger = false;
                break;

        }
        return super.onInterceptTouchEvent(ev);
    }
}
