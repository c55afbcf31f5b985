/*
 * Runs one blood-pressure measurement screen for the device held in QSYS.CurrentDeviceOnUI. The
 * Bluetooth link goes through MDDevice and is driven by the mGattCallback defined at the end of
 * the class. onCreateView binds the views and the button, and onResume reconnects if needed and
 * starts a 5-second polling timer. startTest clears the display and calls BLE_SendCommand on a
 * worker thread, which writes the command bytes and arms a 10-second one-shot timer that resends
 * while no data has arrived. Results come back either as raw notifications, parsed into
 * mMDDevice.deviceData, or field by field through didReceiveData. Both paths update the values,
 * marks and progress bar, then upload or publish the reading. The flags isTestInProgress and
 * isTestTimeout, plus the bloodp fields, are read and written from the UI thread, the timer
 * threads and the Bluetooth callback threads.
 */
package com.peltavan.mhome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the current device and its user, and starts measurements on button press. Readings are
 * rendered as numbers plus a coloured mark on a 0 to 200 scale.
 */
public class FragmentBloodP extends Fragment {

    private static final String TAG = "FragmentBloodP";
    /**
     * Forced to false in onCreateView whatever the real orientation is, and not read anywhere in
     * this class.
     */
    private boolean mScreenLandScape = false;
    /**
     * The device this screen works on, copied from QSYS.CurrentDeviceOnUI in onCreateView and
     * again in onResume. Nearly every callback dereferences it.
     */
    private MDDevice mMDDevice = null;
    private String mDeviceAddress = null;
    private String mDeviceName;
    private BluetoothGattCharacteristic mCharConnReq = null;
    private LinearLayout mConnectionStateLayout;
    private TextView mConnectionStateText;
    /**
     * Repeating poll timer created by connectToDevice. It is cancelled by disconnectFromDevice,
     * and its task also cancels itself once another fragment is shown.
     */
    private Timer mTimerRepeat;
    /**
     * Error text view; the error handlers replace its text when it holds fewer than 5 characters
     * and append a new line otherwise.
     */
    private TextView mLog;

    private View view = null;
    private ImageView devUserImage = null;
    private TextView devUserName = null;

    /**
     * Reloaded from QSYS.getMDUserList each time a picker opens, so picker indices always refer to
     * the list loaded for that picker.
     */
    private ArrayList<MDUser> MDUsers;
    private TextView TV_BloodPHigh;
    private ViewMarks mark_BloodP_H;
    private TextView TV_BloodPLow;
    private ViewMarks mark_BloodP_L;
    private TextView TV_BloodPHR;
    private ViewMarks mark_BloodP_HR;
    private RadioButton RB_Before_Repast;
    private RadioButton RB_After_Repast;
    RadioButton RB_BathRoom;
    RadioButton RB_Bed;
    RadioGroup RG_Locations;
    private Button BTN_Test;

    private byte[] data = new byte[4096];
    private int data_index = 0;

    /**
     * True means no data has arrived since the last command was sent. The 10-second timer resends
     * the command only while this is true, and any received data field clears it.
     */
    private boolean isTestTimeout = false;
    /**
     * Set by startTest and by incoming progress values, and cleared when a result or error ends
     * the test. It blocks repeated button presses and gates the upload and publish steps.
     */
    private boolean isTestInProgress = false;
    /**
     * One-shot retry timer. A fresh Timer is created each time because a cancelled java.util.Timer
     * cannot schedule new tasks.
     */
    private Timer mTimerTimeout;
    /**
     * User the reading belongs to. It is null until chosen or found through the device binding,
     * and results are only uploaded or published when it is set.
     */
    private MDUser mCurrentUser;
    private ProgressBar runingProgressBar;
    /**
     * Becomes true after the first successful read of 2A23, 2A24 or 2A26, after which the poll
     * stops requesting those three characteristics.
     */
    private boolean mGotsysteminfo = false;

    /**
     * Last values from didReceiveData. They persist between messages because the three values
     * arrive separately and are only published once HEART_RATE arrives.
     */
    private int bloodpHigh = 0;
    private int bloodpLow = 0;
    private int bloodpHeartRate = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Expects QSYS.CurrentDeviceOnUI to be non-null, since getMACAddr is called on it without a
     * check. It also registers this fragment as the shown one with index 6, which the poll timer
     * checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 6;
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();

        QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_bloodp);

        // The orientation is only logged; the layout does not change with it.
        int orientation = QSYS.App_Context.getResources().getConfiguration().orientation;
        Log.e(TAG, "orientation=" + orientation);

        //横屏ORIENTATION_LANDSCAPE = 2
        //竖屏ORIENTATION_PORTRAIT = 1
        mScreenLandScape = false;

        this.view = inflater.inflate(R.layout.activity_mbloodp, container, false);

        LinearLayout layout_user = (LinearLayout) view.findViewById(R.id.layout_currentuser);
        runingProgressBar = (ProgressBar) view.findViewById(R.id.Runing_ProgressBar);
        this.devUserImage = (ImageView) view.findViewById(R.id.device_userpicture);
        this.devUserName = (TextView) view.findViewById(R.id.device_username);

        mLog = (TextView) view.findViewById(R.id.tv_exceptions);

        // Tapping the user area opens the user picker dialog.
        layout_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDeviceUser();
            }
        });

        TextView device_name = (TextView) view.findViewById(R.id.device_name);

        // 取得对应设备的名称
        device_name.setText(mMDDevice.getDeviceName());

        // 取得对应设备的ICON
        ImageView device_icon = (ImageView) view.findViewById(R.id.device_icon);
        // imgDevice is a Uri held on the device object, so the icon is loaded with setImageURI
        // rather than from a resource.
        device_icon.setImageURI(mMDDevice.imgDevice);


        device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDeviceName();
            }
        });

        mConnectionStateLayout = (LinearLayout) view.findViewById(R.id.area_status);
        mConnectionStateText = (TextView) view.findViewById(R.id.device_status);


        TV_BloodPHigh = (TextView) view.findViewById(R.id.value_ssy);
        mark_BloodP_H = (ViewMarks) view.findViewById(R.id.mark_bloodp_high);

        TV_BloodPLow = (TextView) view.findViewById(R.id.value_szy);
        mark_BloodP_L = (ViewMarks) view.findViewById(R.id.mark_bloodp_low);

        TV_BloodPHR = (TextView) view.findViewById(R.id.value_hr);
        mark_BloodP_HR = (ViewMarks) view.findViewById(R.id.mark_bloodp_hr);

        RB_Before_Repast = (RadioButton) view.findViewById(R.id.rb_before_repast);
        RB_After_Repast = (RadioButton) view.findViewById(R.id.rb_after_repast);

        BTN_Test = (Button) view.findViewById(R.id.btn_test);

        // 开始测量按钮事件
        BTN_Test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMDDevice != null && mMDDevice.getStatus() == 1) {
                    if (isTestInProgress) {
                        //已在测量中
                        Log.e(TAG, "测量进行中，不要重复点击");
                    } else {
                        // 还没有选人 提示定制先选人再继续
                        if (mCurrentUser == null) {
                            // With no user chosen, the dialog offers three choices: pick a user
                            // first, measure anyway (the reading will not be uploaded or published
                            // because mCurrentUser stays null), or do nothing.
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                    builder.setIcon(R.mipmap.icon_config);
                                    builder.setTitle("温馨提示");
                                    builder.setMessage("请选择被测量人员再继续，否则数据将不能记录，是否选择?");

                                    builder.setPositiveButton("去选择", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            changeDeviceUser();
                                        }
                                    });

                                    builder.setNegativeButton("继续测量", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            startTest();
                                        }
                                    });

                                    builder.setNeutralButton("取消测量", new DialogInterface.OnClickListener() {
                                        // Do nothing
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    builder.show();
                                }
                            });
                        } else {
                            startTest();
                        }
                    }
                }
                else {
                    // Any status other than 1, or a null device, ends here with a toast.
                    Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });

        // Called last so that every view resetTest touches has already been found.
        resetTest();

        return view;
    }

    /**
     * resetTest runs first so the previous values are cleared and the progress bar gets its 0 to
     * 200 range. isTestInProgress is then set on the UI thread before the worker starts, so a
     * second press during the 2-second sends is already ignored.
     */
    private void startTest() {
        resetTest();

        // 开始测试
        runingProgressBar.setProgress(0);
        runingProgressBar.setVisibility(View.VISIBLE);
        BTN_Test.setText("测量中...");
        isTestInProgress = true;

        // 下发指令开始测试（指令之间要等待，不在界面线程上发送）
        new Thread(new Runnable() {
            @Override
            public void run() {
                BLE_SendCommand();
            }
        }).start();
    }

    /**
     * Runs each time the screen becomes visible. It hides the bottom navigation, which onPause and
     * onDestroy show again, and rebuilds the link only when the device is not at status 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 6;
        QSYS.mActivityTabbar.navView.setVisibility(View.GONE);

        mMDDevice = QSYS.CurrentDeviceOnUI;

        // 取得最新的设备连接
        if (mMDDevice != null) {
            mDeviceAddress = mMDDevice.getMACAddr();

            if (mMDDevice.getStatus() != 1) {
                // Disconnecting first also cancels any running poll timer before connectToDevice
                // starts a new one.
                disconnectFromDevice();
                connectToDevice();
            }
        }

        // 判断设备是否已经绑定了使用者
        if (mMDDevice.getBindedMDID() != 0) {
            ShowUser();
        }
        else {
            // 本设备未绑定使用者，选择使用者绑定
            MDUsers = QSYS.getMDUserList();
            ActionSheetDialog.OnSheetItemClickListener itemClick = new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    // The code treats which as 1-based, so the first sheet item maps to MDUsers
                    // index 0.
                    MDUser user = MDUsers.get(which-1);

                    Log.e(TAG, String.format("翻的是几号? %d, name=%s", which, user.Name));

                    // 选择了使用者，把本设备的绑定使用者赋值为当前使用者
                    QSYS.CurrentDeviceOnUI.tempUserID = user.MDID;
                    mCurrentUser = user;

                    devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                    devUserName.setText(mCurrentUser.Name);
                }
            };

            ActionSheetDialog dlg = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
            dlg.setTitle("请选择使用者");
            for (int i = 0; i < MDUsers.size(); i++){
                dlg.addSheetItem(MDUsers.get(i).Name, ActionSheetDialog.SheetItemColor.Blue, itemClick);
            }
            dlg.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
    }

    /**
     * Besides disconnecting, which stops polling, the retry timer is cancelled so no command is
     * resent after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        disconnectFromDevice();

        if (mTimerTimeout != null) {
            mTimerTimeout.cancel();
        }
    }

    private void changeDeviceName() {
    }

    // 取得当前的使用者，显示出来，用户可以点击进行更换
    private void changeDeviceUser() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle("请选择用户");

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        layoutInflater.inflate(R.layout.tab_row_user, null, false);
        View view = layoutInflater.inflate(R.layout.listview_users, null, false);
        ListView listView = (ListView) view.findViewById(R.id.lv);

        MDUsers = QSYS.getMDUserList();
        final AdapterUserList listAdapter = new AdapterUserList(getContext(), MDUsers);

        // Users are matched by MDID rather than by object identity, because the list is freshly
        // loaded and holds new objects.
        if (mCurrentUser != null) {
            for (MDUser user : MDUsers) {
                if (mCurrentUser.MDID == user.MDID) {
                    listAdapter.posSelected = MDUsers.indexOf(user);
                    break;
                }
            }
        }
        listView.setAdapter(listAdapter);
        // Row taps do nothing here; the OK handler reads the choice from listAdapter.posSelected.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            }
        });

        dlg.setView(view);
        dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The choice becomes mCurrentUser and also the device's tempUserID, and the header
                // shows the user's imgURI and name.
                int pos = listAdapter.posSelected;
                mCurrentUser = MDUsers.get(pos);

                if (mMDDevice != null) {
                    mMDDevice.tempUserID = mCurrentUser.MDID;
                }

                devUserImage.setImageURI(mCurrentUser.imgURI);
                devUserName.setText(mCurrentUser.Name);
            }
        });
        dlg.setNegativeButton("取消", null);
        dlg.show();
    }

    // 创建弹出式菜单
    public boolean onMenuPrepare(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, "修改设备名称");
        menu.add(Menu.NONE, 1, Menu.NONE, "更改用户");
        menu.add(Menu.NONE, 2, Menu.NONE, "空中升级");
        menu.add(Menu.NONE, 3, Menu.NONE, "重置设备");
        return true;
    }

    @SuppressLint("WrongConstant")
    // 点击弹出式菜单的处理
    public boolean onMenuClick(MenuItem item, int itemId) {

        switch (itemId)
        {
            case 0:
                // 修改设备名称
                changeDeviceName();
                break;

            case 1:
                // 更改用户
                changeDeviceUser();
                break;

            case 2:
                // TI OTA 空中升级功能
                new TIOADSilence(mMDDevice.getBLEDevice(), this.getActivity(), this.view);
                break;

            case 3:
                // 重置设备
                break;
        }

        return true;
    }

    // 处理返回键消息
    public boolean onBackKeyDown() {
        // 返回列表
        disconnectFromDevice();
        QSYS.mActivityTabbar.setFragment(2);

        return true;
    }

    /**
     * Touches a TextView, so per Android's view rules it must be called on the UI thread.
     */
    public void exceptionLog(final CharSequence text, boolean bAppend) {
        if (bAppend) {
            mLog.append(text);
        }
        else {
            mLog.setText(text);
        }
    }

    /**
     * Resets mCurrentUser, then looks the bound id up in QSYS.FamilyMemberMap using its decimal
     * string as the key. If no entry exists, mCurrentUser stays null and the header views keep
     * whatever they showed before.
     */
    private void ShowUser() {
        // 检查使用者
        mCurrentUser = null;

        if (mMDDevice.getBindedMDID() != 0) {
            mCurrentUser = QSYS.FamilyMemberMap.get(String.valueOf(mMDDevice.getBindedMDID()));

            if (mCurrentUser != null) {
                devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                devUserName.setText(mCurrentUser.Name);
            }
        }
    }

    //尝试连接到设备
    private void connectToDevice() {
        if (mMDDevice.getStatus() == 1) {
            return;
        }

        mMDDevice.connectToDevice(mGattCallback);
        runingProgressBar.setIndeterminate(false);
        runingProgressBar.setVisibility(View.VISIBLE);

        // Cancelling the old timer before creating a new one keeps repeated calls from stacking
        // several polls.
        if (mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }


        // The true argument makes the timer thread a daemon, so it does not keep the process
        // alive.
        mTimerRepeat = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "Timer Run()");

                try {
                    // 当前显示的不是本页面时停止定时任务
                    if (!(QSYS.mCurrentShowFragment instanceof FragmentBloodP)) {
                        cancel();
                        return;
                    }

                    // Ticks are skipped while the link is down, so the timer can be started before
                    // the connection completes.
                    if (mMDDevice == null || mMDDevice.getStatus() != 1) {
                        return;
                    }

                    // The answer arrives asynchronously in onReadRemoteRssi, which updates the
                    // signal icon.
                    mMDDevice.mBluetoothGatt.readRemoteRssi();

                    // 取得设备数据
                    if (mMDDevice.BLE_Char_Read1 != null) {
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read1);
                    }

                    if (mMDDevice.BLE_Char_Read2 != null) {
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read2);
                    }

                    // 读取电量
                    if (mMDDevice.BLE_Char_BatteryLvl != null) {
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                    }

                    // 读系统时间
                    if (mMDDevice.BLE_Char_CurrentTime != null) {
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_CurrentTime);
                    }

                    // 首次读厂家ID等信息
                    if (!mGotsysteminfo) {
                        // GATT_SYSTEM_ID
                        // read system info
                        if (mMDDevice.BLE_Char_SystemID != null) {
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_SystemID);
                        }

                        // read system info
                        if (mMDDevice.BLE_Char_ModelNumber != null) {
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_ModelNumber);
                        }

                        // GATT_FIRMWARE_REV
                        // read system info
                        if (mMDDevice.BLE_Char_FirmwareRev != null) {
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_FirmwareRev);
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        // 5秒发一次读取数据指令
        mTimerRepeat.schedule(task, 5000, 5000);
    }

    //尝试断开连接
    private void disconnectFromDevice() {
        if (mMDDevice != null) {
            mMDDevice.disconnect();
        }

        if (mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }
    }

    // 发送执行测量的指令
    public void BLE_SendCommand() {
        // 发送执行测量的指令
        if (mMDDevice == null ||
                (mMDDevice.BLE_Char_Write1 == null && mMDDevice.BLE_Char_Write2 == null)) {

            // The toast must be posted to the UI thread because this method runs off it.
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(QSYS.mActivityTabbar.getApplicationContext(), "设备未连接.", Toast.LENGTH_LONG).show();
                }
            });

            return;
        }

        // 发送执行测量的指令
        if (mMDDevice != null && mMDDevice.getStatus() == 1 && mMDDevice.BLE_Char_Write1 != null) {
            if (mMDDevice.BLE_Command_Bytes_Write1_CMD_1 != null) {
                mMDDevice.BLE_Char_Write1.setValue(mMDDevice.BLE_Command_Bytes_Write1_CMD_1);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                Helper.sleepWait(2000);
            }

            if (mMDDevice.BLE_Command_Bytes_Write1_CMD_2 != null) {
                mMDDevice.BLE_Char_Write1.setValue(mMDDevice.BLE_Command_Bytes_Write1_CMD_2);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
            }

            // 如果下发指令10秒中没有返回数据，视作测量超时，重启发送指令
            isTestTimeout = true;
            if (mTimerTimeout != null) {
                mTimerTimeout.cancel();
            }

            mTimerTimeout = new Timer(true);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.e(TAG, "TimerTimeout Run()");
                    try {
                        if (isTestTimeout) {
                            Log.e(TAG, "Timeout Happened!!!, redo");
                            // The retry runs on the timer's own thread, so its 2-second sleep
                            // blocks that thread and not the UI.
                            BLE_SendCommand();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } };

            // 10秒后若还是测量超时，重试发送指令
            mTimerTimeout.schedule(task, 10000);
        }

        // 发送执行测量的指令
        if (mMDDevice != null && mMDDevice.getStatus() == 1 && mMDDevice.BLE_Char_Write2 != null) {
            if (mMDDevice.BLE_Command_Bytes_Write2_CMD_1 != null) {
                mMDDevice.BLE_Char_Write2.setValue(mMDDevice.BLE_Command_Bytes_Write2_CMD_1);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write2);
                Helper.sleepWait(2000);
            }

            if (mMDDevice.BLE_Command_Bytes_Write2_CMD_2 != null) {
                mMDDevice.BLE_Char_Write2.setValue(mMDDevice.BLE_Command_Bytes_Write2_CMD_2);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write2);
            }

            // 如果测量超过10秒中没有返回数据，视作测量超时，重启发送指令
            isTestTimeout = true;
            // Replacing the timer here means only the timer armed last can trigger a resend.
            if (mTimerTimeout != null) {
                mTimerTimeout.cancel();
            }

            mTimerTimeout = new Timer(true);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.e(TAG, "TimerTimeout Run()");
                    try {
                        if (isTestTimeout) {
                            Log.e(TAG, "Timeout Happened!!!, redo");
                            BLE_SendCommand();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } };

            // 10秒后若还是测量超时，重试发送指令
            mTimerTimeout.schedule(task, 10000);
        }
    }

    // 重置各个测量结果清零
    public void resetTest() {
        BTN_Test.setText("开始测量");
        isTestInProgress = false;
        isTestTimeout = true;
        TV_BloodPHigh.setText("---");
        TV_BloodPLow.setText("---");
        TV_BloodPHR.setText("---");
        runingProgressBar.setVisibility(View.INVISIBLE);
        runingProgressBar.setMax(200);
        runingProgressBar.setProgress(0);

        if (mMDDevice != null && mMDDevice.deviceData != null) {
            mMDDevice.deviceData.clear();
        }
    }

    public void syncUserInformation() {

    }

    // 设备连接事件
    private final MDBLECallback mGattCallback = new MDBLECallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Only the connected and disconnected states change the UI; any other state is just
            // logged when Util.ERROR is set.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_green);
                            mConnectionStateText.setText(R.string.connected);
                            runingProgressBar.setIndeterminate(false);
                            runingProgressBar.setVisibility(View.VISIBLE);
                        }
                    });

                    break;

                // After the UI resets, the BluetoothGatt is closed to release the client. A later
                // connect therefore goes through connectToDevice again rather than reusing it.
                case BluetoothProfile.STATE_DISCONNECTED:

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
                            mConnectionStateText.setText(R.string.disconnected);
                            runingProgressBar.setVisibility(View.INVISIBLE);
                            // 测量回复
                            resetTest();
                        }
                    });

                    if (gatt != null) {
                        gatt.close();
                    }

                    break;

                default:
                    if (Util.ERROR) {
                        Log.e(TAG, "STATE_OTHER");
                    }
                    break;

            }
        }

        // On a failed discovery it only logs and returns. If the expected characteristics were not
        // found, it disconnects.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.WARN) {
                    Log.w(TAG, "onServicesDiscovered received with error: " + status);
                }

                return;
            }

            // 未找到预定义的特征时断开连接
            if (mMDDevice == null || !mMDDevice.isPredefinedCharsFound) {
                if (mMDDevice != null) {
                    mMDDevice.disconnect();
                }
                return;
            }

            // 必须先开启数据读取权限！！！
            if (mMDDevice != null && mMDDevice != null) {
                if (mMDDevice.BLE_Char_Notify1 != null)
                {
                    mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
                }
            }

            if (mMDDevice != null && mMDDevice != null) {
                if (mMDDevice.BLE_Char_Notify2 != null) {
                    mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, true);
                }
            }

            // 写入特征使用默认写入方式（需要响应）
            if (mMDDevice != null) {
                // WRITE_TYPE_DEFAULT requests write with response, so each write gets a status in
                // onCharacteristicWrite.
                mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        }

        // Characteristics are told apart by comparing full UUID strings against those held by
        // mMDDevice.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] currentValue = characteristic.getValue();
            String charUUID = characteristic.getUuid().toString();

            if (charUUID.equals(mMDDevice.BLE_Char_Write1.getUuid().toString())){
                // A value starting with 0x0A carries a device name after the first byte. The
                // length is capped at 16 and at the bytes actually present; for a 10-byte value
                // that gives 9 characters, decoded with the platform's default charset.
                if (currentValue[0] == (byte)0x0A) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            TextView deviceNameTV = (TextView)view.findViewById(R.id.device_name);
                            deviceNameTV.setText(new String(currentValue, 1, Math.min(16, currentValue.length - 1)));
                        }
                    });
                }
            }

            // 取得设备传上来的数据
            if (charUUID.equals(mMDDevice.BLE_Char_Notify1.getUuid().toString())) {
                // 解析数据
                mMDDevice.analyseDeviceData(charUUID, currentValue);

                // 记录当前数据值
                int value_h = 0;
                int value_l = 0;
                int value_hr = 0;
                boolean haveData = false;

                // 更新数据展示
                for (String id : mMDDevice.deviceData.keySet()) {
                    // 有数据就终止Timeout的计时
                    isTestTimeout = false;

                    // Progress entries are removed once shown so the next notification does not
                    // redraw them.
                    if (id.equals("BLOODP_PRESSUREVALUE"))
                    {
                        // 无错误码显示测量进度
                        runingProgressBar.setProgress((Integer) mMDDevice.deviceData.get(id));
                        mMDDevice.deviceData.remove(id);
                    }
                    else if (id.equals("ERROR_CODE"))
                    {
                        // 错误码显示错误信息
                        final String error_string = mMDDevice.deviceData.get(id).toString();

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mLog.length() < 5) {
                                    mLog.setText(error_string);
                                }
                                else {
                                    mLog.append("\n" + error_string);
                                }

                                BTN_Test.setText("开始测量");
                                isTestInProgress = false;
                                isTestTimeout = true;

                                // 测量结果错误，重置
                                TV_BloodPHigh.setText("---");
                                TV_BloodPLow.setText("---");
                                TV_BloodPHR.setText("---");

                                runingProgressBar.setVisibility(View.INVISIBLE);
                                runingProgressBar.setProgress(0);

                                if (mMDDevice.deviceData != null) {
                                    mMDDevice.deviceData.clear();
                                }
                            }
                        });

                        mMDDevice.deviceData.remove(id);
                    }
                    else if (id.equals("BLOODP_HIGH_VALUE")) {
                        haveData = true;
                        value_h = (Integer) mMDDevice.deviceData.get(id);
                        final String text = mMDDevice.deviceData.get(id).toString();

                        // Maps the value onto the mark's width on a 0 to 200 scale. Multiplying
                        // before dividing keeps integer precision; for example, width 400 and
                        // value 120 give 400 * 120 / 200 = 240.
                        final int centerX = mark_BloodP_H.getWidth() * value_h / 200;
                        int colorLineOne = Color.GREEN;

                        // 正常血压90-140mmhg之间
                        if (value_h > 180) {
                            colorLineOne = Color.RED;
                        } else if (value_h > 140) {
                            colorLineOne = Color.YELLOW;
                        } else if (value_h < 70) {
                            colorLineOne = Color.RED;
                        } else if (value_h < 90) {
                            colorLineOne = Color.YELLOW;
                        }

                        final int color = colorLineOne;
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                TV_BloodPHigh.setText(text);
                                mark_BloodP_H.drawMark(0, centerX, 0, 80, 80, color, color);
                            }
                        });
                    }
                    else if (id.equals("BLOODP_LOW_VALUE")) {
                        value_l = (Integer) mMDDevice.deviceData.get(id);
                        final String text = mMDDevice.deviceData.get(id).toString();

                        // Same 0 to 200 scale as the high value; for example, width 300 and value
                        // 80 give 120.
                        final int centerX = mark_BloodP_L.getWidth() * value_l / 200;
                        int colorLineOne = Color.GREEN;

                        // 正常舒张压60-90mmhg之间
                        if (value_l > 120) {
                            colorLineOne = Color.RED;
                        } else if (value_l > 90) {
                            colorLineOne = Color.YELLOW;
                        } else if (value_l < 50) {
                            colorLineOne = Color.RED;
                        } else if (value_l < 60) {
                            colorLineOne = Color.YELLOW;
                        }

                        final int color = colorLineOne;
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                TV_BloodPLow.setText(text);
                                mark_BloodP_L.drawMark(0, centerX, 0, 80, 80, color, color);
                            }
                        });
                    }
                    else if (id.equals("HEART_RATE")) {
                        value_hr = (Integer) mMDDevice.deviceData.get(id);
                        final String text = mMDDevice.deviceData.get(id).toString();

                        final int centerX = mark_BloodP_HR.getWidth() * value_hr / 200;
                        int colorLineOne = Color.GREEN;

                        // 正常心率50-100之间
                        if (value_hr > 120) {
                            colorLineOne = Color.RED;
                        } else if (value_hr > 100) {
                            colorLineOne = Color.YELLOW;
                        } else if (value_hr < 40) {
                            colorLineOne = Color.RED;
                        } else if (value_hr < 50) {
                            colorLineOne = Color.YELLOW;
                        }

                        final int color = colorLineOne;
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                TV_BloodPHR.setText(text);
                                mark_BloodP_HR.drawMark(0, centerX, 0, 80, 80, color, color);
                            }
                        });
                    }
                }

                // 收到高压数据后结束本次测量
                if (haveData) {
                    runingProgressBar.setProgress(0);

                    // 测量中且已指定使用者，向服务器发送实时数据
                    if (isTestInProgress && mCurrentUser != null) {
                        String sendData = String.format("blood_p_high=%d&blood_p_low=%d&heartRate=%d&user_id=%d&source_device=%s",
                                value_h, value_l, value_hr, mCurrentUser.MDID, mMDDevice.TYPE_ID);
                        // HTTP_Request returns its result directly, so the upload happens on this
                        // callback's thread before the test is marked finished.
                        CommonResult ret = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("INSTDATAUPLOAD"), sendData, "POST", false);

                        if (ret.returnCode != 0) {
                            Log.e(TAG, "发送实时数据错误: returncode=" + ret.returnCode + ret.returnMessage);
                        }
                    }

                    // Cleared after the upload check, so the upload sees the in-progress state of
                    // this same test.
                    isTestInProgress = false;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            runingProgressBar.setVisibility(View.INVISIBLE);
                            BTN_Test.setText("开始测试");
                        }
                    });
                }
            }
        }

        // 2A23, 2A24, 2A26 and 2A2B are the standard Bluetooth SIG short UUIDs for System ID,
        // Model Number String, Firmware Revision String and Current Time.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {

            final byte[] currentValue = characteristic.getValue();
            String charUUID = characteristic.getUuid().toString();
            String charUUID16 = QBLE.getUUID16(charUUID);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Any one of the three info reads succeeding sets mGotsysteminfo, which stops the
                // poll from requesting all three.
                if (charUUID16.equals("2A23")) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }

                if (charUUID16.equals("2A24")) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }

                if (charUUID16.equals("2A26")) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }

                // The value is taken as seconds and multiplied by 1000 for Calendar's
                // milliseconds. The posted task also hides the progress bar.
                if (charUUID16.equals("2A2B")) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(Helper.byteToLong(currentValue) * 1000);
                            Date d = calendar.getTime();
                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
                            sdf.format(d);

                            runingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                // 修改设备名称
                if (charUUID.equals(mMDDevice.BLE_Char_Write1.getUuid().toString())){
                    // 修改设备名称
                    if (currentValue[0] == (byte)0x0A) {
                        // Copies bytes 1 to 16 into a fixed 16-byte name, which needs at least 17
                        // bytes in the value; the name is stored on the device and shown in the
                        // header.
                        final byte[] bytes_name = new byte[16];

                        for (int i=0;i<16;i++) {
                            bytes_name[i] = currentValue[i+1];
                        }

                        mMDDevice.setDeviceName(new String(bytes_name));

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView deviceNameTV = (TextView)view.findViewById(R.id.device_name);
                                deviceNameTV.setText(new String(bytes_name));

                                Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // 修改用户绑定
                    if (currentValue[0] == (byte)0x06) {

                        final byte[] bytes_bind = new byte[16];

                        for (int i=0;i<16;i++) {
                            bytes_bind[i] = currentValue[i+1];
                        }

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // 取得电池电量
                if (mMDDevice.BLE_Char_BatteryLvl != null && charUUID.equals(mMDDevice.BLE_Char_BatteryLvl.getUuid().toString())) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView deviceBatteryIV = (ImageView)view.findViewById(R.id.device_battery);

                            if (currentValue[0] > 90) {
                                deviceBatteryIV.setImageResource(R.mipmap.icon_battery_100);
                            }
                            else if (currentValue[0] > 70) {
                                deviceBatteryIV.setImageResource(R.mipmap.icon_battery_75);
                            }
                            else if (currentValue[0] > 50) {
                                deviceBatteryIV.setImageResource(R.mipmap.icon_battery_50);
                            }
                            else if (currentValue[0] > 30) {
                                deviceBatteryIV.setImageResource(R.mipmap.icon_battery_25);
                            }
                            else if (currentValue[0] > 10) {
                                deviceBatteryIV.setImageResource(R.mipmap.icon_battery_empty);
                            }
                            else {
                                deviceBatteryIV.setImageResource(R.mipmap.icon_battery_empty);
                            }
                        }
                    });
                }
            }
            else {
                if (Util.ERROR) {
                    Log.e(TAG, "onCharacteristicRead error: " + status);
                }
            }
        }

        // Failed writes are only logged; resending is left to the 10-second timer in
        // BLE_SendCommand.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.WARN) {
                    Log.w(TAG, "Write failed");
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.ERROR) {
                    Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);
                }
            }
        }

        // Signal bins: 0 or more shows none, -1 to -49 good, -50 to -69 normal, -70 to -89 bad.
        // For example, -65 shows normal. At -90 or below no branch matches and the icon keeps its
        // last image.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView signalIV = (ImageView)view.findViewById(R.id.img_signal);

                        if (rssi >= 0) {
                            signalIV.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_none));
                        }
                        else if (rssi > -50) {
                            signalIV.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_good));
                        }
                        else if (rssi > -60) {
                            signalIV.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                        }
                        else if (rssi > -70) {
                            signalIV.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                        }
                        else if (rssi > -80) {
                            signalIV.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                        }
                        else if (rssi > -90) {
                            signalIV.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                        }
                    }
                });
            }
        }

        // Only hides the progress bar; the new MTU value is not stored.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run() {
                    runingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }

        // Handles one named field per call, with data holding the value as text. Numeric fields go
        // through Integer.parseInt, so non-numeric bytes throw NumberFormatException out of this
        // method. HEART_RATE is treated as the last field of a measurement and triggers the save
        // path.
        @Override
        public void didReceiveData(String id, byte[] data, final String result_string) {

            int value = 0;
            boolean isSynchInfo = false;

            // 错误码
            if (id.equals("ERROR_CODE")) {
                // The message shown is the raw data text followed by result_string.
                final String error_string = new String(data) + result_string;

                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mLog.length() < 5) {
                            mLog.setText(error_string);
                        } else {
                            mLog.append("\n" + error_string);
                        }

                        BTN_Test.setText("开始测量");
                        isTestInProgress = false;
                        isTestTimeout = true;

                        // 测量结果错误，重置
                        TV_BloodPHigh.setText("---");
                        TV_BloodPLow.setText("---");
                        TV_BloodPHR.setText("---");

                        runingProgressBar.setVisibility(View.INVISIBLE);
                        runingProgressBar.setProgress(0);

                        if (mMDDevice.deviceData != null) {
                            mMDDevice.deviceData.clear();
                        }
                    }
                });
            }
            // 测量进度
            else if (id.equals("BLOODP_PRESSUREVALUE")) {
                // Progress also sets isTestInProgress and clears isTestTimeout, so a reading
                // counts as an active test even when startTest was not called.
                value = Integer.parseInt(new String(data));
                runingProgressBar.setProgress(value);

                isTestInProgress = true;
                isTestTimeout = false;
            }
            // 高压
            else if (id.equals("BLOODP_HIGH_VALUE")) {
                value = Integer.parseInt(new String(data));
                // Stored rather than published, because publishing waits for the heart rate.
                bloodpHigh = value;
                final String text = String.format("%d", value);

                // Same 0 to 200 mapping and colour bands as the high value in
                // onCharacteristicChanged; for example, width 400 and value 130 give x 260 and
                // green.
                final int centerX = mark_BloodP_H.getWidth() * value / 200;
                int colorLineOne = Color.GREEN;

                // 正常血压90-140mmhg之间
                if (value > 180) {
                    colorLineOne = Color.RED;
                } else if (value > 140) {
                    colorLineOne = Color.YELLOW;
                } else if (value < 70) {
                    colorLineOne = Color.RED;
                } else if (value < 90) {
                    colorLineOne = Color.YELLOW;
                }

                final int color = colorLineOne;
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        TV_BloodPHigh.setText(text);
                        mark_BloodP_H.drawMark(0, centerX, 0, 80, 80, color, color);
                    }
                });
            }
            // 低压
            else if (id.equals("BLOODP_LOW_VALUE")) {
                value = Integer.parseInt(new String(data));
                bloodpLow = value;
                final String text = String.format("%d", value);

                // Same mapping and bands as the low value above; for example, 58 gives yellow.
                final int centerX = mark_BloodP_L.getWidth() * value / 200;
                int colorLineOne = Color.GREEN;

                // 正常舒张压60-90mmhg之间
                if (value > 120) {
                    colorLineOne = Color.RED;
                } else if (value > 90) {
                    colorLineOne = Color.YELLOW;
                } else if (value < 50) {
                    colorLineOne = Color.RED;
                } else if (value < 60) {
                    colorLineOne = Color.YELLOW;
                }

                final int color = colorLineOne;
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        TV_BloodPLow.setText(text);
                        mark_BloodP_L.drawMark(0, centerX, 0, 80, 80, color, color);
                    }
                });
            }
            // 心率
            else if (id.equals("HEART_RATE")) {
                value = Integer.parseInt(new String(data));
                bloodpHeartRate = value;
                final String text = String.format("%d", value);

                // Same mapping and bands as the heart rate above; for example, width 200 and value
                // 110 give x 110 and yellow.
                final int centerX = mark_BloodP_HR.getWidth() * value / 200;
                int colorLineOne = Color.GREEN;

                // 正常心率50-100之间
                if (value > 120) {
                    colorLineOne = Color.RED;
                } else if (value > 100) {
                    colorLineOne = Color.YELLOW;
                } else if (value < 40) {
                    colorLineOne = Color.RED;
                } else if (value < 50) {
                    colorLineOne = Color.YELLOW;
                }

                final int color = colorLineOne;
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        TV_BloodPHR.setText(text);
                        mark_BloodP_HR.drawMark(0, centerX, 0, 80, 80, color, color);
                    }
                });

                // 此时最后数据上传
                isSynchInfo = true;
            }
            else {
                Log.e(TAG, "未处理的数据字段:" + id + "=" + data.toString());
            }

            // Runs once per heart-rate message. It resets the progress and ends the test whether
            // the result was saved, reported as an error or ignored.
            if (isSynchInfo) {
                runingProgressBar.setProgress(0);

                // 有数据保存
                if (isTestInProgress) {
                    // 低压无效时，高压值为设备返回的错误码
                    if (bloodpHigh > 0 && bloodpLow <= 0) {
                        String error_string ;

                        switch (bloodpHigh)
                        {
                            case 1:
                                error_string = "传感器震荡异常";
                                break;
                            case 2:
                                error_string = "检测不到足够的心跳或算不出血压";
                                break;
                            case 3:
                                error_string = "测量结果异常";
                                break;
                            case 4:
                                error_string = "袖带过松或漏气";
                                break;
                            case 5:
                                error_string = "气管被堵住";
                                break;
                            case 6:
                                error_string = "测量时压力波动大";
                                break;
                            case 7:
                                error_string = "压力超过上限";
                                break;
                            default:
                                error_string = "测量出错，请重试";
                                break;
                        }

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mLog.length() < 5) {
                                    mLog.setText(error_string);
                                }
                                else {
                                    mLog.append("\n" + error_string);
                                }
                            }
                        });
                    }
                    // 有效的数据，发布测量结果
                    else if (mCurrentUser != null) {
                        // 说明使用者指定
                        QSYS.CurrentDeviceOnUI.tempUserID = mCurrentUser.MDID;

                        QSYS.CurrentDeviceOnUI.Dict_PublishData.entrySet().clear();
                        QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("BLOODP_HIGH_VALUE", bloodpHigh);
                        QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("BLOODP_LOW_VALUE", bloodpLow);
                        QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("HEART_RATE", bloodpHeartRate);

                        // 1: 餐前, 2: 餐后
                        int status = 0;
                        if (RB_Before_Repast.isChecked()) {
                            status = 1;
                        }
                        else {
                            if (RB_After_Repast.isChecked()) {
                                status = 2;
                            }
                        }

                        QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("REPAST_STATUS", status);

                        // 发布数据
                        QSYS.CurrentDeviceOnUI.publishDataInJson(1);

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(QSYS.App_Context, "数据已保存", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // Cleared here instead of on the UI thread, so a button press queued behind the
                // posted task already sees the test as finished.
                isTestInProgress = false;
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        runingProgressBar.setVisibility(View.INVISIBLE);
                        BTN_Test.setText("开始测试");
                    }
                });
            }
        }
    };
}
