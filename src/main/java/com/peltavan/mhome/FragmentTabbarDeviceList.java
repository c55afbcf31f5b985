/*
 * Shows the known devices in a grid on one tab of the tabbar activity, and sends a tap on a device
 * to the tab that matches its PERFORMUI value. While the tab is visible, a daemon Timer fires
 * every 2 seconds and posts to the UI thread. Each tick refreshes the adapter and switches between
 * the radar animation and the grid, depending on whether QSYS.DeviceArrayAll is empty. The loop
 * started from onResume also restarts BLE scanning when it is idle. Hiding or pausing the tab
 * cancels the timer, dismisses the tip popup and clears keep-screen-on. State is shared with the
 * rest of the app through QSYS statics: the current fragment and its index, the selected device,
 * and the tip-hidden flag.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentTabbarDeviceList extends Fragment {
    private static final String TAG = FragmentTabbarDeviceList.class.getSimpleName();
    public static final int SCAN_PERMISSIONS_CODE = 1;

    private View view;
    private AdapterGridDeviceList gridAdapter;
    private GridView gridView;
    private Timer mTimerRepeat;
    private RadarView mRadarView;
    private MDBLEScanner mBLEClientScanner;
    /**
     * Null means no tip is showing; every dismissal resets it to null so that initPopWindow can
     * build a fresh one later.
     */
    private PopupWindow popWindow = null;

    /**
     * Adds menu entries with ids 0 and 1, then wraps the first title in a SpannableString whose
     * ForegroundColorSpan covers the whole text, so that entry is drawn blue.
     */
    public boolean onMenuPrepare(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, "仅显示支持的设备").setIcon(R.drawable.img_mheart);
        menu.add(Menu.NONE, 1, Menu.NONE, "显示所有设备").setIcon(R.drawable.pic_deviceunknown);
        SpannableString sp = new SpannableString(menu.getItem(0).getTitle());
        sp.setSpan(new ForegroundColorSpan(Color.BLUE), 0, sp.length(), 0);
        menu.getItem(0).setTitle(sp);

        return true;
    }

    public boolean onMenuClick(MenuItem item, int itemId) {
        return true;
    }

    /**
     * Back on this tab switches the tabbar to fragment index 0 and reports the key as handled.
     */
    public boolean onBackKeyDown() {
        QSYS.mActivityTabbar.setFragment(0);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.e(TAG, "FragmentDevice: onCreateView ");

        ((LinearLayout) QSYS.mActivityTabbar.toolbar.findViewById(R.id.btn_toolbar_right)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the server's MALL URL in the system browser and sets the tip flag, so
                // later timer ticks no longer show the tip; any visible tip is dismissed at once.
                QSYS.openUrlBySysWeb(QSYS.mActivityTabbar, QHTTP.HTTP_GetServerURL("MALL"));
                QSYS.UI_Is_Hide_Tip1 = true;
                if (popWindow != null) {
                    popWindow.dismiss();
                    popWindow = null;
                }
            }
        });

        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        view = inflater.inflate(R.layout.activity_devicelist, container, false);
        // A new scanner is created with each view; the timer loop started in onResume starts scans
        // through it.
        mBLEClientScanner = new MDBLEScanner();


        // The null guard keeps the radar setup to one run per fragment instance: it starts hidden,
        // not searching, with two points.
        if (mRadarView == null) {
            mRadarView = view.findViewById(R.id.radar_view);
            mRadarView.setSearching(false);
            mRadarView.setVisibility(View.GONE);
            mRadarView.addPoint();
            mRadarView.addPoint();
        }

        // The click listener reads gridAdapter at click time; the adapter is only assigned later,
        // when the tab is first shown in onHiddenChanged or onResume.
        if (gridView == null) {
            gridView = view.findViewById(R.id.gridview);
            //绑定点击事件
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    MDDevice device = (MDDevice) gridAdapter.getItem(position);
                    // A null item is ignored, so no device is selected and the tab does not
                    // change.
                    if (device == null) {
                        return;
                    }
                    // Stored globally so that the tab opened next can read which device to show.
                    QSYS.CurrentDeviceOnUI = device;

                    // PERFORMUI must be non-null here because equals is called on it. For example,
                    // "ToMradar" opens fragment 5, while an unrecognised value only shows a toast
                    // with the device name.
                    if (device.PERFORMUI.equals("ToMheart") || device.PERFORMUI.equals("ToH3")) {
                        QSYS.mActivityTabbar.setFragment(4);
                    } else if (device.PERFORMUI.equals("ToSPO2")) {
                        QSYS.mActivityTabbar.setFragment(9);
                    } else if (device.PERFORMUI.equals("ToMradar")) {
                        QSYS.mActivityTabbar.setFragment(5);
                    } else if (device.PERFORMUI.equals("ToMbloodP")) {
                        QSYS.mActivityTabbar.setFragment(6);
                    } else if (device.PERFORMUI.equals("ToMbloodS")) {
                        QSYS.mActivityTabbar.setFragment(11);
                    } else if (device.PERFORMUI.equals("ToMweight")) {
                        QSYS.mActivityTabbar.setFragment(7);
                    } else if (device.PERFORMUI.equals("ToECGPATCH")) {
                        QSYS.mActivityTabbar.setFragment(8);
                    } else if (device.PERFORMUI.equals("ToMtemp")) {
                        QSYS.mActivityTabbar.setFragment(10);
                    } else {
                        Toast.makeText(QSYS.App_Context, "即将支持的设备，敬请期待^_^" + device.getDeviceName(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On becoming visible, the fragment registers itself as the current one at index 2 and
        // keeps the screen on for as long as it stays shown.
        if (!hidden) {
            QSYS.mCurrentShowFragment = this;
            QSYS.mCurrentShowFragmentIndex = 2;
            QSYS.mActivityTabbar.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ((LinearLayout) QSYS.mActivityTabbar.toolbar.findViewById(R.id.btn_toolbar_right)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    QSYS.openUrlBySysWeb(QSYS.mActivityTabbar, QHTTP.HTTP_GetServerURL("MALL"));
                    QSYS.UI_Is_Hide_Tip1 = true;
                    if (popWindow != null) {
                        popWindow.dismiss();
                        popWindow = null;
                    }
                }
            });

            // The adapter is created lazily on the first show, either here or in onResume,
            // whichever runs first.
            if (gridAdapter == null) {
                //将适配器添加到视图
                gridAdapter = new AdapterGridDeviceList(QSYS.App_Context);
                gridView.setAdapter(gridAdapter);
            }

            // The old timer is cancelled before a new one is made, so only one refresh loop runs
            // at a time.
            if (mTimerRepeat != null) {
                mTimerRepeat.cancel();
            }

            // The Timer runs on a daemon thread with delay 0 and period 2000 ms, so the first
            // refresh happens at once and then every 2 s. View work must be posted through
            // runOnUiThread because the task runs off the UI thread.
            mTimerRepeat = new Timer(true);
            mTimerRepeat.schedule(new TimerTask() {
                public void run() {
                    Log.e(TAG, "Timer Run()");
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {    // UI thread
                        @Override
                        public void run() {
                            gridAdapter.notifyDataSetChanged();

                            // With no devices, the radar is shown searching. The tip appears only
                            // while this fragment is still current and the mall button has not
                            // been used. Because initPopWindow returns early while a popup exists,
                            // repeated ticks do not stack tips.
                            if (QSYS.DeviceArrayAll.size() == 0) {
                                mRadarView.setSearching(true);
                                mRadarView.setVisibility(View.VISIBLE);
                                if (QSYS.mCurrentShowFragment instanceof FragmentTabbarDeviceList && !QSYS.UI_Is_Hide_Tip1) {
                                    initPopWindow(view);
                                }
                            } else {
                                // Once any device is known, the radar is hidden so the grid shows,
                                // and the tip is removed.
                                mRadarView.setSearching(false);
                                mRadarView.setVisibility(View.GONE);
                                if (popWindow != null) {
                                    popWindow.dismiss();
                                    popWindow = null;
                                }
                            }
                        }
                    });
                }
            }, 0, 2 * 1000);

        } else {
            // This mirrors the show branch: stop refreshing, drop the tip and release
            // keep-screen-on.
            if (mTimerRepeat != null) {
                mTimerRepeat.cancel();
            }

            if (popWindow != null) {
                popWindow.dismiss();
                popWindow = null;
            }

            QSYS.mActivityTabbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void onResume() {
        super.onResume();
        if (isHidden()) return;  // 隐藏的页面也随Activity恢复: 不当作当前页

        // This repeats the onHiddenChanged setup because a visible tab does not get a
        // hidden-changed call when the activity resumes.
        QSYS.mActivityTabbar.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 2;

        if (gridAdapter == null) {
            //将适配器添加到视图
            gridAdapter = new AdapterGridDeviceList(QSYS.App_Context);
            gridView.setAdapter(gridAdapter);
        }


        // The new loop replaces any running one, including one started by onHiddenChanged.
        if (mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }

        mTimerRepeat = new Timer(true);
        mTimerRepeat.schedule(new TimerTask() {
            public void run() {
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {    // UI thread
                    @Override
                    public void run() {
                        // On every tick, if the scanner reports it is not scanning, a new scan is
                        // started, so scanning keeps going while the tab stays resumed.
                        if (mBLEClientScanner != null && !mBLEClientScanner.isScanning) {
                            mBLEClientScanner.scanLeDevice(true);
                        }

                        gridAdapter.notifyDataSetChanged();

                        if (QSYS.DeviceArrayAll.size() == 0) {
                            mRadarView.setSearching(true);
                            mRadarView.setVisibility(View.VISIBLE);
                            if (QSYS.mCurrentShowFragment instanceof FragmentTabbarDeviceList && !QSYS.UI_Is_Hide_Tip1) {
                                initPopWindow(view);
                            }
                        } else {
                            mRadarView.setSearching(false);
                            mRadarView.setVisibility(View.GONE);
                            if (popWindow != null) {
                                popWindow.dismiss();
                                popWindow = null;
                            }
                        }
                    }
                });
            }
        }, 0, 2 * 1000);

    }

    /**
     * Pausing undoes what onResume set up: keep-screen-on is cleared, the timer is stopped and the
     * tip is dismissed.
     */
    public void onPause() {
        super.onPause();

        QSYS.mActivityTabbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }

        if (popWindow != null) {
            popWindow.dismiss();
            popWindow = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns early when a tip already exists, or when there is no anchor view or app context.
     * This makes it safe to call on every timer tick.
     */
    private void initPopWindow(View view) {
        if ((popWindow != null) || (view == null) || (QSYS.App_Context == null)) {
            return;
        }

        // 一个自定义的布局，作为显示的内容
        View toast_view = LayoutInflater.from(QSYS.App_Context).inflate(R.layout.toast_tip1, null, false);

        // view当做PopupWindow的内容，width, height设置包裹全部内容
        popWindow = new PopupWindow(toast_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // 提示窗不接收触摸事件
        popWindow.setTouchable(false);
        // The constructor marks the popup focusable, but setTouchable(false) and an interceptor
        // that returns false leave touches unconsumed, so the grid under the tip stays usable.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // The background is transparent, so only the inflated tip layout is visible.
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // toast_view has not been measured yet, so its width is normally logged as 0.
        Log.e(TAG, String.format("v.width=%d, toast_view.width=%d", view.getWidth(), toast_view.getWidth()));
        // The popup is placed in the anchor's window at top-right: x=50 is counted from the right
        // edge because of Gravity.RIGHT, and y=200 from the top.
        popWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 50, 200);
    }
}
