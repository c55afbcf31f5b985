/*
 * Runs the blood-glucose meter screen. On resume it connects to QSYS.CurrentDeviceOnUI through
 * MDDevice, passing mGattCallback, and polls the device's deviceData map every 200 ms to show the
 * latest reading. The callback parses BLOODS_VALUE, mantissa/exponent and ERROR_CODE messages into
 * value_bloods, which holds hundredths of the displayed number. The save button publishes the
 * current reading with a meal status for the chosen user, then sends the start-test command. Each
 * command arms a 10-second timer that resends it while isTestTimeout stays true. Views are found
 * in onCreateView, so it must run before onResume, the callbacks or resetTest touch them.
 */
package com.peltavan.mhome;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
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

public class FragmentBloodS extends Fragment {
    private final static String TAG = "FragmentBloodS";

    RadioGroup RG_Locations;
    RadioButton RB_BathRoom, RB_Bed;
    private RadioButton RB_Before_Repast, RB_After_Repast, RB_After2hours_Repast;
    private Button BTN_Test;
    private ProgressBar runingProgressBar;
    private TextView mLog;
    private TextView TV_bloods;

    private LinearLayout mConnectionStateLayout;
    private TextView mConnectionStateText;
    /**
     * Device this screen drives, reloaded from QSYS.CurrentDeviceOnUI in onCreateView and onResume
     * and set to null in onPause, so commands report "not connected" until the next resume; the
     * poll timer can also replace it with the first device of type "CA200B".
     */
    private MDDevice mMDDevice = null;
    private String mDeviceName;
    private String mDeviceAddress = null;
    private BluetoothGattCharacteristic mCharConnReq = null;
    /**
     * Repeating 200 ms poll timer; connectToDevice cancels any previous one before creating a new
     * one, so at most one poll runs from here.
     */
    private Timer mTimerRepeat;
    private View view = null;
    private ImageView devUserImage = null;
    private TextView devUserName = null;
    /**
     * User the readings are saved for; null until one is chosen, and while null the save button
     * only prompts for a choice.
     */
    private MDUser mCurrentUser=null;
    /**
     * Refreshed from QSYS.getMDUserList() before each picker is shown, because the picker's
     * selected index is used to index into this list.
     */
    private ArrayList<MDUser> MDUsers;
    /**
     * value_bloods is the reading in hundredths (560 shows as 5.60); it is written by the callback
     * and the poll task and read by the save button. The other two hold the last received exponent
     * and mantissa.
     */
    private int value_bloods, value_BLOODS_EXPONENT, value_BLOODS_MANTISSA;

    private byte[] data = new byte[4096];
    private int data_index = 0;
    /**
     * One-shot resend timer armed by BLE_SendCommand and cancelled before each re-arm and in
     * onDestroy.
     */
    private Timer mTimerTimeout;
    private long dataStartTime;

    /**
     * Set true when a command is sent, by resetTest and by the ERROR_CODE handler; only a received
     * reading clears it. While it is true, the pending 10-second timer resends the start command.
     * It is written from the GATT callback, the UI thread and timer threads.
     */
    private boolean isTestTimeout = false;
    private boolean isTestInProgress = false; // 血糖测试阶段, 正常/超时结束后重置
    private boolean mGotsysteminfo = false;
    private static final byte[] mBLE_Buffer_startTest = {(byte)0xFD,(byte)0xFD,(byte)0xFA,(byte)0x05,(byte)0x0D,(byte)0x0A}; // FDFDFA050D0A -- 血糖读数开始新测试命令.
    private boolean mScreenLandScape = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers this fragment and index 11 with QSYS so the host activity can route menu and
        // back-key calls to it.
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 11;
        // QSYS.CurrentDeviceOnUI must be set before this screen is created; its MAC address is
        // read straight away.
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();
        QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_bloods);
        mScreenLandScape = false;



        view = inflater.inflate(R.layout.activity_mbloods, container, false);

        LinearLayout layout_current_user = (LinearLayout) view.findViewById(R.id.layout_currentuser);
        runingProgressBar = (ProgressBar)view.findViewById(R.id.Runing_ProgressBar);
        devUserImage = (ImageView)view.findViewById(R.id.device_userpicture);
        devUserName = (TextView)view.findViewById(R.id.device_username);

        mLog = (TextView)view.findViewById(R.id.tv_exceptions);

        // Tapping the user area opens the same user picker as the menu's change-user item.
        layout_current_user.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                changeDeviceUser();
            }
        });

        TextView deviceName = (TextView) view.findViewById(R.id.device_name);

        deviceName.setText(mMDDevice.getDeviceName());
        ImageView deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
        deviceIcon.setImageURI(mMDDevice.imgDevice);


        deviceName.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // 显示可编辑的控件
                changeDeviceName();
            }
        });

        mConnectionStateLayout = (LinearLayout) view.findViewById(R.id.area_status);
        mConnectionStateText = (TextView) view.findViewById(R.id.device_status);

        TV_bloods = (TextView)view.findViewById(R.id.value_bloods);

        RB_Before_Repast = (RadioButton)view.findViewById(R.id.rb_before_repast);
        RB_After_Repast = (RadioButton)view.findViewById(R.id.rb_after_repast);
        RB_After2hours_Repast = (RadioButton)view.findViewById(R.id.rb_after2hours_repast);
        BTN_Test = (Button)view.findViewById(R.id.btn_test);
        // The save button stores the reading currently on screen; it does not start a test first.
        BTN_Test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a chosen user nothing is published; the dialog's positive button opens
                // the user picker and the neutral one just closes.
                if (mCurrentUser == null) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(FragmentBloodS.this.view.getContext());
                        builder.setIcon(R.mipmap.icon_config);
                        // 标题
                        builder.setTitle("温馨提示");
                        //设置内容
                        builder.setMessage("请选择被测量人员再继续，否则数据将不能记录，是否选择?");
                        builder.setPositiveButton("去选择", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changeDeviceUser();
                            }
                        });
                        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                        }});
                } else {
                    // Tags the outgoing data with the chosen user's MDID before publishing.
                    QSYS.CurrentDeviceOnUI.tempUserID = mCurrentUser.MDID;

                    // Empties the shared publish payload first so keys from an earlier publish on
                    // this device are not sent again.
                    QSYS.CurrentDeviceOnUI.Dict_PublishData.entrySet().clear();
                    // Converts hundredths back to the shown unit, e.g. value_bloods 560 is
                    // published as 5.6.
                    QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("BLOODS_VALUE", value_bloods*0.01);

                    // Buttons are tested in order and the first checked one wins: before-meal
                    // gives 1, after-meal 2, two-hours-after 3, and none checked leaves 0.
                    int repast_status=0; // 0=随机, 1=餐前, 2=餐后
                    if (RB_Before_Repast.isChecked() == true) repast_status = 1;
                    else if (RB_After_Repast.isChecked() == true) repast_status = 2;
                    else if (RB_After2hours_Repast.isChecked() == true) repast_status = 3;

                    QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("REPAST_STATUS", repast_status);
                    // Argument 1 is passed as the data QoS, as the trailing comment records.
                    QSYS.CurrentDeviceOnUI.publishDataInJson(1);// 存数据, dataqos=1

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            Toast.makeText(QSYS.App_Context, "数据已保存", Toast.LENGTH_LONG).show();
                        }
                    });
                    // After saving, asks the meter for a new test; this also arms the resend
                    // timer.
                    BLE_SendCommand(mBLE_Buffer_startTest);
                }
            }
        });

        // Puts the display into its idle state ("---", hidden progress bar) before the view is
        // returned.
        resetTest();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 11;
        // hiding tab selection
        QSYS.mActivityTabbar.navView.setVisibility(View.GONE);

        // Reloads the device on each resume because onPause set mMDDevice to null.
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();
        // Connects and starts the 200 ms poll before a user is chosen, so readings can arrive
        // while the picker is open.
        connectToDevice();

        // A device bound to a user (non-zero MDID) takes that user silently; otherwise an action
        // sheet lists every user.
        if(mMDDevice.getBindedMDID() != 0){
            ShowUser();
        }else{

            MDUsers=QSYS.getMDUserList();
            ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener()
            {
                @Override
                public void onClick(int which)
                {
                    // The listener subtracts one, so it treats sheet items as numbered from 1;
                    // item 1 maps to MDUsers index 0.
                    MDUser mduser = MDUsers.get(which - 1);
                    Log.e(TAG, String.format("翻的是几号? %d, name=%s", which, mduser.Name));

                    QSYS.CurrentDeviceOnUI.tempUserID = mduser.MDID; // 这里有多用户, 暂时设成当前唯一有用户
                    mCurrentUser = mduser;
                    devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                    devUserName.setText(mCurrentUser.Name);
                }
            };
            // Cancelable sheet: closing it without a choice leaves mCurrentUser unchanged, and
            // saving then asks for a user.
            final ActionSheetDialog dialogE = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
            dialogE.setCancelable(true);
            dialogE.setCanceledOnTouchOutside(true);
            dialogE.setTitle("请选择使用者");
            for (int i = 0; i < MDUsers.size(); i++) {
                dialogE.addSheetItem(MDUsers.get(i).Name, ActionSheetDialog.SheetItemColor.Blue, listener);
            }
            dialogE.show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 恢复tab选择
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        // Turns off both notify characteristics while the link is still up, before disconnecting.
        if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null)
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, false);
        if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null)
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);

        // Also cancels the poll timer so it stops reading deviceData after the screen is left.
        disconnectFromDevice();

        // Cleared last because the two calls above still need the device.
        mMDDevice = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        disconnectFromDevice();
        // The resend timer is cancelled only here, so it can still fire between onPause and
        // onDestroy; with mMDDevice null it then only shows the "not connected" toast.
        if (mTimerTimeout != null) { mTimerTimeout.cancel(); }
    }

    private void changeDeviceName() {
    }

    public void syncUserInformation() {
    }

    /**
     * Looks up the bound user in QSYS.FamilyMemberMap by the MDID written as a string; if no entry
     * matches, mCurrentUser stays null and the header is not changed.
     */
    private void ShowUser(){
        mCurrentUser = null;
        if (mMDDevice.getBindedMDID() != 0)
        {
            mCurrentUser = QSYS.FamilyMemberMap.get(String.valueOf(mMDDevice.getBindedMDID()));
            if (mCurrentUser != null) {
                devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                devUserName.setText(mCurrentUser.Name);
            }
        }
    }

    private void connectToDevice() {
        // Every GATT event for this connection goes to mGattCallback below.
        mMDDevice.connectToDevice(mGattCallback);

        // Shows the progress bar while connecting; the poll hides it once deviceData holds
        // anything.
        runingProgressBar.setIndeterminate(false);
        runingProgressBar.setVisibility(View.VISIBLE);

        // 开始定时读取数据
        if (mTimerRepeat != null) { mTimerRepeat.cancel(); }
        // Daemon timer with no initial delay and a 200 ms period, so it does not keep the process
        // alive.
        mTimerRepeat = new Timer(true);
        mTimerRepeat.schedule(new TimerTask() {
            @Override
            public void run() {Log.i(TAG,"Timer Run()");
                // Each tick selects the first device in QSYS.DeviceArrayAll whose TYPE_ID is
                // "CA200B"; if none matches, mMDDevice is left as it was.
                for(MDDevice tempDevice:QSYS.DeviceArrayAll) {
                    if (tempDevice.TYPE_ID.equals("CA200B")) { // 唯一id
                        mMDDevice = tempDevice;
                        break;
                    }
                }

                try {
                    // An empty deviceData, as left by resetTest and the error handler, skips the
                    // tick, so an old reading is not shown again until new data arrives.
                    if (mMDDevice != null && mMDDevice.deviceData != null && mMDDevice.deviceData.size() != 0) {
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                runingProgressBar.setVisibility(View.INVISIBLE);

                                try {
                                    // A missing BLOODS_VALUE key or a non-integer value throws
                                    // here and is only logged; the display keeps its previous
                                    // text.
                                    int tempBloodS = Integer.valueOf(
                                            mMDDevice.deviceData.get("BLOODS_VALUE").toString()
                                    );
                                    // Zero and unchanged values are skipped, so the text is only
                                    // rewritten on a change, e.g. 612 shows as " 6.12" (width 5,
                                    // two decimals).
                                    if (tempBloodS != 0 && tempBloodS != value_bloods) {
                                        value_bloods = tempBloodS;
                                        TV_bloods.setText(String.format("%5.2f", value_bloods/100.0));
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }});
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 200);
    }

    private void disconnectFromDevice() {
        // Safe to call repeatedly; onPause, onDestroy and onBackKeyDown can all reach it.
        if (mMDDevice != null)
            mMDDevice.disconnect();
        // 停止定时读取数据
        if (mTimerRepeat != null)
            mTimerRepeat.cancel();
    }

    /**
     * GATT and data callbacks for the connection; they do not run on the UI thread, so every view
     * change is posted with runOnUiThread.
     */
    private final MDBLECallback mGattCallback = new MDBLECallback() {

        @Override
        public void didReceiveData(String propertyKey, byte[] receiveBuf, String receiveString) {

            // An error message ends the test: the message is logged on screen, "---" is shown and
            // stored data is cleared. isTestTimeout is set true, so a pending resend timer still
            // resends the start command.
            if (propertyKey.equals("ERROR_CODE")) {
                final String error_string = new String(receiveBuf)+receiveString;
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {

                        // Text shorter than five characters is replaced instead of appended to, so
                        // the first message does not follow a leftover short string.
                        if (mLog.length() < 5) {
                            mLog.setText(error_string);
                        }
                        else {
                            mLog.append("\n"+error_string);
                        }

                        isTestInProgress = false;
                        isTestTimeout = true;
                        TV_bloods.setText("---");

                        runingProgressBar.setVisibility(View.INVISIBLE);
                        runingProgressBar.setProgress(0);

                        // Clearing deviceData stops the poll task from showing the value from
                        // before the error again.
                        if (mMDDevice.deviceData != null) {
                            mMDDevice.deviceData.clear();
                        }

                    }});
            }
            else if (propertyKey.equals("BLOODS_VALUE")) {
                // receiveBuf must hold a decimal integer in hundredths; parseInt throws on
                // anything else. Values of zero or less are ignored and leave the resend pending.
                int bloodsValue = Integer.parseInt(new String(receiveBuf));
                if (bloodsValue > 0) {
                    value_bloods = bloodsValue;
                    isTestTimeout = false; // 收到血糖数据，取消超时重发

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            TV_bloods.setText(String.format("%5.2f", value_bloods*0.01));
                        }});

                }
            }
            else if (propertyKey.equals("BLOODS_EXPONENT")) {
                // The exponent is only stored; the reading is computed when the mantissa arrives,
                // so the exponent must come first or the previous one is used.
                value_BLOODS_EXPONENT = Integer.parseInt(new String(receiveBuf));
            }
            else if (propertyKey.equals("BLOODS_MANTISSA")) {
                value_BLOODS_MANTISSA = Integer.parseInt(new String(receiveBuf));

                // value_bloods = mantissa × 0.1^(16 − exponent) × 100, truncated to int; e.g.
                // exponent 16 and mantissa 7 give 7 × 1 × 100 = 700, shown as " 7.00".
                value_bloods = (int)(value_BLOODS_MANTISSA * Math.pow(0.1, 16 - value_BLOODS_EXPONENT) * 100);
                isTestTimeout = false; // 收到血糖数据，取消超时重发

                Log.e(TAG, String.format("血糖结果value_bloods=%d, value_BLOODS_MANTISSA=%d, value_BLOODS_EXPONENT=%d", value_bloods, value_BLOODS_MANTISSA, value_BLOODS_EXPONENT));
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        TV_bloods.setText(String.format("%5.2f", value_bloods*0.01));
                    }});
            }
            // 未能识别的字段
            else {
                Log.e(TAG, "未处理的数据字段:" + propertyKey + "=" + new String(receiveBuf));
            }


        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            // An MTU change only hides the progress bar shown while connecting; the MTU value
            // itself is not kept.
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run() {
                    runingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            // Failed RSSI reads change nothing on screen.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run(){
                        ImageView imgRSSI = (ImageView)view.findViewById(R.id.img_signal);
                        // The signal icon comes from the first matching band: 0 or above none,
                        // above −50 good, above −70 normal, above −90 bad; e.g. −65 shows normal.
                        // At −90 or below the icon is left unchanged.
                        if (rssi >= 0)
                            imgRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_none));
                        else if (rssi > -50)
                            imgRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_good));
                        else if (rssi > -60)
                            imgRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                        else if (rssi > -70)
                            imgRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                        else if (rssi > -80)
                            imgRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                        else if (rssi > -90)
                            imgRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                    }
                });
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states update the UI; other states are just
            // logged.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            //设备已连接
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_green);
                            mConnectionStateText.setText(R.string.connected);

                            runingProgressBar.setIndeterminate(false);
                            runingProgressBar.setVisibility(View.VISIBLE);
                        }
                    });


                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTED: {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            //设备已断开
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
                            mConnectionStateText.setText(R.string.disconnected);

                            // A dropped link resets the display and flags, and clears deviceData
                            // so the poll has nothing to show.
                            runingProgressBar.setVisibility(View.INVISIBLE);
                    
                            // 重置统计项目
                            resetTest();
                       }});

                    // Closes the GATT object on disconnect to free the client.
                    if (gatt != null)
                        gatt.close();
                    break;
                }
                default:
                    if (Util.ERROR) Log.e(TAG, "STATE_OTHER");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failed discovery nothing is enabled and the link stays as it is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.WARN) Log.w(TAG, "onServicesDiscovered received with error: " + status);
                return;
            }
            // Without the expected characteristics the device is disconnected, which leads to the
            // disconnected branch above.
            if (mMDDevice == null || !mMDDevice.isPredefinedCharsFound) {
                if (mMDDevice != null)
                    mMDDevice.disconnect();
                return;
            }


                    // Turns on notifications for both notify characteristics, where present, so
                    // device data can reach didReceiveData.
                    if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null)
                        mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
                    if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null)
                        mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, true);
                    // WRITE_TYPE_DEFAULT asks for writes with a response, so onCharacteristicWrite
                    // reports each command's status.
                    if (mMDDevice.BLE_Char_Write1 != null)
                        mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                 if (Util.ERROR) Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {

                if (Util.WARN) Log.w(TAG, "Write failed");

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is read once and captured by the UI runnables below.
            final byte[] value = characteristic.getValue();
            String charUUID = characteristic.getUuid().toString();
            String shortUUID = QBLE.getUUID16(charUUID);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                 if (Util.ERROR) Log.e(TAG, "onCharacteristicRead error: " + status);
            }  else  {
                // Reads of the 16-bit UUIDs 2A23, 2A24 and 2A26 only set mGotsysteminfo.
                if (shortUUID.equals("2A23"))
                {
                    mGotsysteminfo = true;

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                }
                if (shortUUID.equals("2A24"))
                {
                    mGotsysteminfo = true;

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                }
                if (shortUUID.equals("2A26"))
                {
                    mGotsysteminfo = true;

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                }


                // The value is read as seconds and multiplied by 1000 for Calendar; the only
                // visible effect is hiding the progress bar.
                if (shortUUID.equals("2A2B")) {

                     QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                         public void run() {
                             Calendar myCal = Calendar.getInstance();
                             long lcurrentTime = Helper.byteToLong(value); // 都是秒单位, 因为android日期是毫米所以乘1000
                             myCal.setTimeInMillis(lcurrentTime * 1000);
                             Date myDate = myCal.getTime();
                             String strdate = new SimpleDateFormat("hh:mm:ss").format(myDate);
                             runingProgressBar.setVisibility(View.INVISIBLE);
                         }
                    });

                }

                // 修改的设备名是不是当前的?
                if (mMDDevice.BLE_Char_Write1 != null && charUUID.equals(mMDDevice.BLE_Char_Write1.getUuid().toString())) {
                    // On the write characteristic, a first byte of 0x0a means a rename reply:
                    // bytes 1 to 16 become the new name, so the value must hold at least 17 bytes.
                    if (value[0] == (byte)0x0a)  //修改设备name成功
                    {
                        // All 16 bytes are kept, including any trailing zero bytes, when the
                        // device name is set and shown.
                        byte[] nameBytes = new byte[16];
                        int j = 0;
                        for (int i = 1; i < 17;i++){
                            nameBytes[j++] = value[i];
                        }
                        mMDDevice.setDeviceName(new String(nameBytes));

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                               TextView deviceName = (TextView)view.findViewById(R.id.device_name);
                               deviceName.setText(new String(nameBytes));

                               Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG).show();
                        }});
                    }
                    // A first byte of 0x06 only shows the user-binding toast; the copied bytes are
                    // not used further.
                    if(value[0] ==  (byte)0x06){
                        byte[] finalByte = new byte[16];
                        int j = 0;
                        for (int i = 1; i < 17;i++){
                            finalByte[j++] = value[i];
                        }
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                            }});
                    }
                }

                // Picks the battery icon from the first byte, which Java treats as signed: above
                // 90 full, above 70 three-quarters, above 50 half, above 30 quarter, otherwise
                // empty; e.g. 60 shows half.
                if (mMDDevice.BLE_Char_BatteryLvl != null && charUUID.equals(mMDDevice.BLE_Char_BatteryLvl.getUuid().toString())) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView imgBatt = (ImageView)view.findViewById(R.id.device_battery);
                            if (value[0] > 90)
                                imgBatt.setImageResource(R.mipmap.icon_battery_100);
                            else if (value[0] > 70)
                                imgBatt.setImageResource(R.mipmap.icon_battery_75);
                            else if (value[0] > 50)
                                imgBatt.setImageResource(R.mipmap.icon_battery_50);
                            else if (value[0] > 30)
                                imgBatt.setImageResource(R.mipmap.icon_battery_25);
                            else if (value[0] > 10)
                                imgBatt.setImageResource(R.mipmap.icon_battery_empty);
                            else
                                imgBatt.setImageResource(R.mipmap.icon_battery_empty);
                        }});
                }
            }
        }
    };

    /**
     * Item ids 0 to 3 added here are the menuId values that onMenuClick switches on.
     */
    public boolean onMenuPrepare(Menu menu)
    {
        menu.add(Menu.NONE, 0, Menu.NONE, "修改设备名称");  // int groupId, int itemId, int order, CharSequence title
        menu.add(Menu.NONE, 1, Menu.NONE, "更改用户");  // int groupId, int itemId, int order, CharSequence title
        menu.add(Menu.NONE, 2, Menu.NONE, "空中升级");  // int groupId, int itemId, int order, CharSequence title
        menu.add(Menu.NONE, 3, Menu.NONE, "重置设备");  // int groupId, int itemId, int order, CharSequence title
        return true;
    }

    /**
     * Id 2 starts an over-the-air update on the current device's BluetoothDevice and needs
     * mMDDevice to be set.
     */
    public boolean onMenuClick(MenuItem item, final int menuId)
    {
        switch (menuId)
        {
            case 0: { changeDeviceName(); } break;
            case 1: { changeDeviceUser(); } break;
            case 2: { new TIOADSilence(mMDDevice.getBLEDevice(), getActivity(), view);} break;
        }

        return true;
    }

    /**
     * Shows the users in a list dialog, marking the current user as selected by MDID; the choice
     * takes effect only when OK is pressed.
     */
    private void changeDeviceUser() {

        final AlertDialog.Builder userDialog = new AlertDialog.Builder(getContext());
        userDialog.setTitle("请选择用户");
        LayoutInflater inflaterUser = LayoutInflater.from(getActivity());
        //填充listview内容
        final View list = inflaterUser.inflate(R.layout.listview_users, null, false);
        ListView lv = (ListView) list.findViewById(R.id.lv);
        // The list is reloaded here, so positions match this dialog's adapter rather than an
        // earlier picker.
        MDUsers=QSYS.getMDUserList();
        final AdapterUserList adapterUser = new AdapterUserList(getContext(), MDUsers);

        // With no current user, posSelected keeps the adapter's own initial value.
        if (mCurrentUser != null) {
            for (MDUser userTemp:MDUsers) {
                if (mCurrentUser.MDID == userTemp.MDID) {
                    adapterUser.posSelected = MDUsers.indexOf(userTemp);
                    break;
                }
            }
        }

        lv.setAdapter(adapterUser);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        userDialog.setView(list);
        userDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Uses whatever posSelected holds when OK is pressed, as the item-click listener
                // above does nothing.
                int pos = adapterUser.posSelected;

                // 最后更改左侧User相关信息

                mCurrentUser = MDUsers.get(pos);
                devUserImage.setImageURI(mCurrentUser.imgURI);
                devUserName.setText(mCurrentUser.Name);
            }
        })
                .setNegativeButton("取消", null);

        userDialog.show();
    }

    /**
     * Disconnects before asking the tab activity for fragment 2, and returns true to mark the back
     * key as handled.
     */
    public boolean onBackKeyDown() {
        disconnectFromDevice();
        QSYS.mActivityTabbar.setFragment(2);
        return true;
    }

    /**
     * When staysameline is true the text is appended to the log view; otherwise it replaces the
     * existing text.
     */
    public void exceptionLog(CharSequence logstring, boolean staysameline) {
        if (staysameline) {
            mLog.append(logstring);
        }
        else {
            mLog.setText(logstring);
        }
    }


    /**
     * Sends a command only when the device exists, getStatus() returns 1 and the write
     * characteristic is known; otherwise it shows a toast and arms no timer.
     */
    public void BLE_SendCommand(byte[] command) {

        if (mMDDevice != null && mMDDevice.getStatus() == 1 && mMDDevice.BLE_Char_Write1 != null){
            mMDDevice.BLE_Char_Write1.setValue(command);

            // The flag is raised before the write so a reply that arrives quickly can still clear
            // it.
            isTestTimeout = true; // 当命令发出时候, 看接收情况, 到了数据/错误立刻取消, 等不到就超时了
            mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);

            // Re-arming cancels the earlier timer, so only one resend is pending at a time.
            if (mTimerTimeout != null) { mTimerTimeout.cancel(); }
            mTimerTimeout = new Timer(true);
            mTimerTimeout.schedule(new TimerTask() {
                @Override
                public void run() {Log.i(TAG,"TimerTimeout Run()");
                    try {
                        // If no reading has cleared the flag after 10 s, this calls
                        // BLE_SendCommand again, which re-arms the timer; resends repeat every 10
                        // s until a reading arrives or the device is no longer connected.
                        if (isTestTimeout) {
                            Log.e(TAG, "Timeout Happened!!!, redo");
                            BLE_SendCommand(mBLE_Buffer_startTest);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 10*1000); // 10秒如果不回应就定时器方式重发
        }
        else {
            // This path runs from timer threads too, so the toast is posted to the UI thread.
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run()
                {
                    Toast.makeText(QSYS.App_Context, "设备未连接.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns the screen to idle: button label, flags, display text and progress bar.
     */
    public void resetTest() {
        BTN_Test.setText("保存结果");
        isTestInProgress = false;
        // Set true, so a resend timer that is still pending will resend the start command.
        isTestTimeout = true; // 取消刚才的等待超时
        TV_bloods.setText("---");
        runingProgressBar.setVisibility(View.INVISIBLE);
        // The bar is given a maximum of 200 and set to empty; it stays hidden until a connection
        // starts.
        runingProgressBar.setMax(200);
        runingProgressBar.setProgress(0);
        // Clearing deviceData keeps the poll task from showing the previous reading again.
        if (mMDDevice != null && mMDDevice.deviceData != null) {
            mMDDevice.deviceData.clear();
        }
    }

}
