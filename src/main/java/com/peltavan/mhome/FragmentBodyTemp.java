/*
 * Drives the screen for one body-temperature device: it connects over Bluetooth LE through
 * MDDevice with mGattCallback as listener, shows connection state, signal, battery and bound user,
 * and displays readings kept in hundredths. Readings arrive two ways: didReceiveData updates the
 * display directly, while the 2-second timer started by connectToDevice polls the device's
 * deviceData map and uploads a value over HTTP once it stays unchanged for more than 7 seconds.
 * The test button passes the current reading to publishDataInJson and writes a fixed command to
 * Write1, which BLE_SendCommand rewrites every 10 seconds while isTestTimeout stays true. onResume
 * connects and picks a user; onPause disables notifications and disconnects, and onDestroy also
 * cancels the resend timer.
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

public class FragmentBodyTemp extends Fragment {

    private final static String TAG = "FragmentBodyTemp";
    private boolean mScreenLandScape = false;
    /**
     * Device this screen drives. It is set from QSYS.CurrentDeviceOnUI in onCreateView and
     * onResume, replaced on each polling tick by the first CA200B entry of QSYS.DeviceArrayAll,
     * and nulled in onPause. Callbacks and timers read it from other threads, so several uses
     * check it for null first.
     */
    private MDDevice mMDDevice = null;
    private WaveView RespView;
    private WaveView ECGView;
    /**
     * Seconds since the epoch at which the polled reading last changed; together with
     * Prv_value_Bodytemp it times how long one value has stayed the same.
     */
    private long dataStartTime;
    private String mDeviceName;
    private String mDeviceAddress = null;
    private LinearLayout mConnectionStateLayout;
    private TextView mConnectionStateText;
    private BluetoothGattCharacteristic mCharConnReq = null;
    /**
     * User whose readings are uploaded and published; while it is null the test button asks for a
     * user and the polling tick skips uploads.
     */
    private MDUser mCurrentUser;
    /**
     * mTimerRepeat polls device data every 2 seconds while connected; mTimerTimeout holds the
     * single pending resend armed by BLE_SendCommand.
     */
    private Timer mTimerRepeat, mTimerTimeout;
    private View view = null;
    /**
     * Set true once a successful read of the 2A23, 2A24 or 2A26 characteristic arrives.
     */
    private boolean mGotsysteminfo = false;
    private ArrayList<MDUser> MDUsers;
    private ImageView devUserImage = null;
    private TextView devUserName = null;
    /**
     * Text view that receives device error text from didReceiveData and text from exceptionLog.
     */
    private TextView mLog = null;
    private byte[] data = new byte[4096];
    private int data_index = 0;
    private TextView TV_Bodytemp;
    private Button BTN_Test;
    RadioGroup RG_Locations;
    RadioButton RB_BathRoom, RB_Bed;
    private ProgressBar runingProgressBar;

    /**
     * Latest reading in hundredths, as the device sends it: the display multiplies by 0.01, so
     * 3650 shows as 36.50. Prv_value_Bodytemp is the last value the stability check saw, with 0
     * meaning none yet.
     */
    private int value_Bodytemp, Prv_value_Bodytemp;

    /**
     * Fixed command written to BLE_Char_Write1 by the test button and by every timeout resend in
     * BLE_SendCommand.
     */
    private static final byte[] mBLE_Buffer_startTest = {(byte) 0xFD, (byte) 0xFD, (byte) 0xFA, (byte) 0x05, (byte) 0x0D, (byte) 0x0A};
    /**
     * Stays true from each command write until a positive BODY_TEMP arrives; while it is true, the
     * 10-second timer in BLE_SendCommand resends the command. resetTest and an ERROR_CODE also set
     * it true.
     */
    private boolean isTestTimeout = false;
    private boolean isTestInProgress = false;

    /**
     * Adds four entries with ids 0 to 3; onMenuClick dispatches on these same numbers, so the two
     * methods must change together.
     */
    public boolean onMenuPrepare(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, "修改设备名称");
        menu.add(Menu.NONE, 1, Menu.NONE, "更改用户");
        menu.add(Menu.NONE, 2, Menu.NONE, "空中升级");
        menu.add(Menu.NONE, 3, Menu.NONE, "重置设备");
        return true;
    }

    /**
     * Handles ids 0 to 2: rename, change user, or start an over-the-air update through
     * TIOADSilence on the device's BLE handle. Id 3 and any other id match no case but still
     * return true, so the click counts as handled.
     */
    public boolean onMenuClick(MenuItem menuItem, int itemId) {
        switch (itemId) {
            case 0:
                changeDeviceName();
                break;
            case 1:
                changeDeviceUser();
                break;
            case 2:
                new TIOADSilence(mMDDevice.getBLEDevice(), getActivity(), view);
                break;
        }
        return true;
    }

    /**
     * Ends the BLE link and its polling timer before the tab bar switches to fragment 2; returning
     * true marks the key as handled.
     */
    public boolean onBackKeyDown() {
        disconnectFromDevice();
        QSYS.mActivityTabbar.setFragment(2);
        return true;
    }

    /**
     * Replaces the log text, or appends to it with no separator when append is true.
     */
    public void exceptionLog(CharSequence str, boolean append) {
        if (append) {
            mLog.append(str);
        } else {
            mLog.setText(str);
        }
    }

    /**
     * Finds the bound user by turning the device's bound MDID into a string key for
     * QSYS.FamilyMemberMap. mCurrentUser is cleared first, so an unbound device or a key missing
     * from the map leaves it null and the user views unchanged.
     */
    private void ShowUser() {
        mCurrentUser = null;
        if (mMDDevice.getBindedMDID() != 0) {

            String bindedMDID = String.valueOf(mMDDevice.getBindedMDID());
            MDUser objuser = QSYS.FamilyMemberMap.get(bindedMDID);
            if (objuser != null) {
                mCurrentUser = objuser;
                devUserImage.setImageURI(Uri.fromFile(new File(objuser.imgLocalPath)));
                devUserName.setText(objuser.Name);
            }
        }
    }

    public void syncUserInformation() {
    }

    /**
     * BLE listener handed to MDDevice.connectToDevice. The Bluetooth callbacks arrive off the UI
     * thread, so every view change here is posted through QSYS.mActivityTabbar.runOnUiThread.
     */
    private final MDBLECallback mGattCallback = new MDBLECallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            // Connected turns the status bar green and shows the progress bar. Disconnected turns
            // it gray, resets the test on the UI thread and closes the GATT handle. Other states
            // are only logged.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_green);
                            mConnectionStateText.setText(R.string.connected);
                            runingProgressBar.setIndeterminate(false);
                            runingProgressBar.setVisibility(View.VISIBLE);
                        }

                        ;
                    });

                    break;
                case BluetoothProfile.STATE_DISCONNECTED:

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
                            mConnectionStateText.setText(R.string.disconnected);
                            runingProgressBar.setVisibility(View.INVISIBLE);
                            resetTest();
                        }

                        ;
                    });
                    if (gatt != null)
                        gatt.close();
                    break;
                default:
                    if (Util.ERROR) Log.e(TAG, "STATE_OTHER");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged; the link stays up but no notifications are
            // enabled.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.WARN) Log.w(TAG, "onServicesDiscovered received with error: " + status);
                return;
            }

            // If MDDevice did not find its predefined characteristics, the link is dropped,
            // because the steps below use them.
            if (mMDDevice == null || !mMDDevice.isPredefinedCharsFound) { // Just in case
                if (mMDDevice != null)
                    mMDDevice.disconnect();
                return;
            }

            // Enable indicatable characteristic if any
            if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null)
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
            if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null)
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, true);
            // Write1 is used here without a null check, so it is expected to exist whenever
            // isPredefinedCharsFound is true. The default write type asks for an acknowledged
            // write, whose status onCharacteristicWrite receives.
            mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write, such as enabling a notification, is only logged and is
            // not retried.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.ERROR)
                    Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);
            }
        }

        // Result of a characteristic read operation
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Dispatches first on the 16-bit id that QBLE.getUUID16 takes from the UUID, then on
            // full-UUID matches against Write1 and the battery characteristic. A failed status
            // produces only a log line.
            final byte[] value = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            String uuid16 = QBLE.getUUID16(uuid);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads of 2A23, 2A24 and 2A26 only mark mGotsysteminfo; their posted runnables
                // change no view.
                if (uuid16.equals("2A23")) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                            ;
                        }
                    });

                }
                if (uuid16.equals("2A24")) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                }
                if (uuid16.equals("2A26")) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                }
                // The 2A2B value is treated as seconds: Helper.byteToLong turns the bytes into a
                // number and times 1000 gives milliseconds for Calendar, so 60 becomes 60000 ms,
                // formatted on a 12-hour clock. The visible effect is that the progress bar is
                // hidden.
                if (uuid16.equals("2A2B")) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            Calendar mCalendar1 = Calendar.getInstance();

                            long valueL = Helper.byteToLong(value);
                            valueL = valueL * 1000;
                            mCalendar1.setTimeInMillis(valueL);
                            Date mDate1 = mCalendar1.getTime();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
                            String Systime = dateFormat.format(mDate1);
                            runingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });

                }
                // A Write1 read carries a status reply whose first byte names the operation. Both
                // replies handled here need at least 17 bytes: the status byte followed by a
                // 16-byte name field copied from offset 1.
                if (uuid.equals(mMDDevice.BLE_Char_Write1.getUuid().toString())) {
                    if (value[0] == 0x0A) // Set Device Name Status

                    {
                        byte[] bytes_name = new byte[16];
                        int j = 0;
                        for (int i = 0; i < 16; i++) {
                            bytes_name[j++] = value[i + 1];
                        }
                        // All 16 bytes become characters in the platform default charset,
                        // including any trailing zero bytes.
                        mMDDevice.setDeviceName(new String(bytes_name));
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                TextView name = (TextView) view.findViewById(R.id.device_name);
                                name.setText(new String(bytes_name));
                                Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // The user-binding reply copies the name field the same way but only shows a
                    // toast.
                    if (value[0] == 6) // Set Binded User Status
                    {
                        byte[] bytes_name = new byte[16];
                        int j = 0;
                        for (int i = 0; i < 16; i++) {
                            bytes_name[j++] = value[i + 1];
                        }

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Battery level is read as a signed byte and bucketed: above 90 shows the full
                // icon; above 70, 50 and 30 show the 75, 50 and 25 icons; anything else shows
                // empty. A level of 60 shows the 50 icon.
                if (mMDDevice.BLE_Char_BatteryLvl != null)
                    if (uuid.equals(mMDDevice.BLE_Char_BatteryLvl.getUuid().toString())) {
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView batteryImage = (ImageView) view.findViewById(R.id.device_battery);
                                if (value[0] > 90)
                                    batteryImage.setImageResource(R.mipmap.icon_battery_100);
                                else if (value[0] > 70)
                                    batteryImage.setImageResource(R.mipmap.icon_battery_75);
                                else if (value[0] > 50)
                                    batteryImage.setImageResource(R.mipmap.icon_battery_50);
                                else if (value[0] > 30)
                                    batteryImage.setImageResource(R.mipmap.icon_battery_25);
                                else if (value[0] > 10)
                                    batteryImage.setImageResource(R.mipmap.icon_battery_empty);
                                else
                                    batteryImage.setImageResource(R.mipmap.icon_battery_empty);
                            }

                            ;
                        });
                    }


            } else {
                if (Util.ERROR) Log.e(TAG, "onCharacteristicRead error: " + status);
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
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Any MTU result, success or failure, only hides the progress bar.
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run() {
                    runingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Chooses the signal icon from the RSSI in dBm: 0 or more shows none, above -50 good,
            // above -70 normal, above -90 bad; -90 and below leave the current icon unchanged. For
            // example, -65 fails the -50 and -60 tests and passes -70, so it shows normal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        ImageView devRSSI = (ImageView) view.findViewById(R.id.img_signal);
                        if (rssi >= 0)
                            devRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_none));
                        else if (rssi > -50)
                            devRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_good));
                        else if (rssi > -60)
                            devRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                        else if (rssi > -70)
                            devRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                        else if (rssi > -80)
                            devRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                        else if (rssi > -90)
                            devRSSI.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                    }
                });
            }
        }

        @Override
        public void didReceiveData(String dataType, byte[] data, String desc) {

            // Device error: the text plus desc replaces the log while the log holds fewer than 5
            // characters and otherwise goes on a new line. The screen returns to idle with the
            // reading shown as ---. Clearing deviceData makes the polling timer skip its work
            // until new data arrives.
            if (dataType.equals("ERROR_CODE")) {
                final String error_string = new String(data) + desc;
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mLog.length() < 5)
                            mLog.setText(error_string);
                        else
                            mLog.append("\n" + error_string);
                        BTN_Test.setText("开始测量");
                        isTestInProgress = false;
                        isTestTimeout = true;
                        TV_Bodytemp.setText("---");
                        runingProgressBar.setVisibility(View.INVISIBLE);
                        runingProgressBar.setProgress(0);
                        if (mMDDevice.deviceData != null)
                            mMDDevice.deviceData.clear();

                    }
                });
                return;
            }

            // BODY_TEMP holds decimal digits in hundredths, so "3712" shows as 37.12.
            // Integer.parseInt throws on any other text, and values of zero or less are ignored.
            if (dataType.equals("BODY_TEMP")) {
                String str = new String(data);
                int iValue = Integer.parseInt(str);
                if (iValue > 0) {
                    value_Bodytemp = iValue;
                    isTestTimeout = false; // 收到体温数据，取消超时重发
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            TV_Bodytemp.setText(String.format("%5.2f", (double) value_Bodytemp * 0.01));
                        }
                    });
                }
                return;
            }

            Log.e(TAG, "未处理的数据字段:" + dataType + "=" + data.toString());
        }
    };

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
    }

    /**
     * Connects with mGattCallback, then restarts the polling timer. Any earlier timer is cancelled
     * first, so only one polling task runs. The daemon timer fires at once and then every 2000 ms.
     */
    private void connectToDevice() {
        mMDDevice.connectToDevice(mGattCallback);

        runingProgressBar.setIndeterminate(false);
        runingProgressBar.setVisibility(View.VISIBLE);
        if (mTimerRepeat != null)
            mTimerRepeat.cancel();
        mTimerRepeat = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                Log.i(TAG, "Timer Run()");

                // Use the first CA200B device from the full device list
                for (MDDevice obj : QSYS.DeviceArrayAll) {
                    // Each tick reselects the first CA200B entry in QSYS.DeviceArrayAll,
                    // overriding the device taken from CurrentDeviceOnUI; if no entry matches,
                    // mMDDevice keeps its previous value.
                    if (obj.TYPE_ID.equals("CA200B")) {
                        mMDDevice = obj;
                        break;
                    }
                }
                try {
                    if (mMDDevice != null)
                        if (mMDDevice.deviceData != null)
                            if (mMDDevice.deviceData.size() != 0) {

                                // Polled data is handled on the UI thread. The outer catch covers
                                // only the checks and the posting; parse errors are caught inside
                                // the runnable.
                                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                    public void run() {
                                        runingProgressBar.setVisibility(View.INVISIBLE);
                                        try {
                                            // A non-numeric BODY_TEMP entry throws into the catch
                                            // below, so the stability check is skipped for that
                                            // tick.
                                            value_Bodytemp = Integer.valueOf(mMDDevice.deviceData.get("BODY_TEMP").toString());
                                            TV_Bodytemp.setText(String.format("%5.2f", (double) value_Bodytemp / 100));


                                            // Stability check: a new nonzero value restarts the
                                            // clock, and the same value seen on a tick more than 7
                                            // seconds later is uploaded if a user is chosen, after
                                            // which both trackers reset to 0. With ticks at 0, 2,
                                            // 4, 6 and 8 s, an unchanged value uploads on the
                                            // 8-second tick. The next tick then counts as a change
                                            // from 0 and restarts the clock at 10 s, giving
                                            // another upload at 18 s. A zero reading resets the
                                            // test instead.
                                            if (value_Bodytemp != 0) {
                                                if (Prv_value_Bodytemp != value_Bodytemp) {
                                                    dataStartTime = System.currentTimeMillis() / 1000;
                                                    Prv_value_Bodytemp = value_Bodytemp;
                                                } else {
                                                    if (System.currentTimeMillis() / 1000 - dataStartTime > 7) {


                                                        if (value_Bodytemp != 0 && mCurrentUser != null) {
                                                            uploadInstantData();
                                                        }
                                                        dataStartTime = 0;
                                                        Prv_value_Bodytemp = 0;
                                                    }
                                                }
                                            } else {
                                                resetTest();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mTimerRepeat.schedule(task, 0, 2000);
    }

    /**
     * Drops the BLE link when a device is set and stops polling. The timeout timer is left
     * running; onDestroy cancels it.
     */
    private void disconnectFromDevice() {
        if (mMDDevice != null) {
            mMDDevice.disconnect();
        }
        if (mTimerRepeat != null)
            mTimerRepeat.cancel();
    }


    /**
     * Binds the screen to QSYS.CurrentDeviceOnUI, which must be non-null because its MAC address
     * is read at once, and registers this fragment as the one on show, with index 10.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 10;
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();
        QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_temp);

        mScreenLandScape = false;

        view = inflater.inflate(R.layout.activity_mtemp, container, false);
        LinearLayout layoutCurrentUser = (LinearLayout) view.findViewById(R.id.layout_currentuser);

        runingProgressBar = (ProgressBar) view.findViewById(R.id.Runing_ProgressBar);
        devUserImage = (ImageView) view.findViewById(R.id.device_userpicture);
        devUserName = (TextView) view.findViewById(R.id.device_username);
        mLog = (TextView) view.findViewById(R.id.tv_exceptions);

        // Tapping the user area or the device name opens the matching change dialog.
        layoutCurrentUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                changeDeviceUser();

            }
        });

        TextView tvDeviceName = (TextView) view.findViewById(R.id.device_name);
        tvDeviceName.setText(mMDDevice.getDeviceName());
        ImageView imgDevice = (ImageView) view.findViewById(R.id.device_icon);
        imgDevice.setImageURI(mMDDevice.imgDevice);


        tvDeviceName.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                changeDeviceName();
            }
        });

        mConnectionStateLayout = (LinearLayout) view.findViewById(R.id.area_status);
        mConnectionStateText = (TextView) view.findViewById(R.id.device_status);

        TV_Bodytemp = (TextView) view.findViewById(R.id.value_bodytemp);

        // Without a chosen user, the test button offers the user picker instead. With one, it
        // stamps that user on the device and publishes the current reading converted by 0.01 (3650
        // becomes 36.5) through publishDataInJson(1). It then shows a toast and writes the start
        // command.
        BTN_Test = (Button) view.findViewById(R.id.btn_test);
        BTN_Test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentUser == null) {

                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                            builder.setIcon(R.mipmap.icon_config);
                            builder.setTitle("温馨提示");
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
                        }
                    });
                } else {
                    QSYS.CurrentDeviceOnUI.tempUserID = mCurrentUser.MDID;
                    // Clearing the entry set first makes BODY_TEMP the only property published.
                    QSYS.CurrentDeviceOnUI.Dict_PublishData.entrySet().clear();
                    QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("BODY_TEMP", Double.valueOf(value_Bodytemp * 0.01));
                    QSYS.CurrentDeviceOnUI.publishDataInJson(1);
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "数据已保存", Toast.LENGTH_LONG).show();
                        }
                    });
                    BLE_SendCommand(mBLE_Buffer_startTest);
                }
            }
        });

        // resetTest must run after the button, reading and progress views are looked up, because
        // it writes to all three.
        resetTest();
        return view;
    }


    /**
     * Writes buff to Write1 and arms a one-shot 10-second timeout. A missing device, a status
     * other than 1 or a missing Write1 only shows a toast. If isTestTimeout is still true when the
     * timer fires, the fixed start command is resent whatever buff was, and that call arms a fresh
     * timer. Resends therefore repeat every 10 seconds until a positive BODY_TEMP clears the flag
     * or the device no longer passes the check.
     */
    public void BLE_SendCommand(byte[] buff) {
        if (mMDDevice == null || mMDDevice.getStatus() != 1 || mMDDevice.BLE_Char_Write1 == null) {
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(QSYS.App_Context, "设备未连接.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        mMDDevice.BLE_Char_Write1.setValue(buff);
        // Set before the write, so a reply that arrives quickly clears the flag instead of having
        // its clearing overwritten.
        isTestTimeout = true;
        mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);

        // Only one timeout is pending at a time; any earlier timer is cancelled.
        if (mTimerTimeout != null)
            mTimerTimeout.cancel();
        mTimerTimeout = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                Log.i(TAG, "TimerTimeout Run()");
                try {

                    if (isTestTimeout) {
                        Log.e(TAG, "Timeout Happened!!!, redo");

                        BLE_SendCommand(mBLE_Buffer_startTest);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ;
        };
        mTimerTimeout.schedule(task, 10 * 1000);

    }

    /**
     * Posts the current reading for mCurrentUser to the INSTDATAUPLOAD endpoint as a form body, so
     * mCurrentUser and mMDDevice must be set. The reading uses width 5 and two decimals: 3650
     * gives "36.50" and 950 gives " 9.50". Only a return code of 0 counts as success; any other
     * code is logged. The progress bar stays indeterminate and visible until a later polling tick
     * with data hides it.
     */
    private void uploadInstantData() {
        runingProgressBar.setIndeterminate(true);
        runingProgressBar.setVisibility(View.VISIBLE);
        String uri = QHTTP.HTTP_GetServerURL("INSTDATAUPLOAD");

        String postData = String.format("bodytemp=%5.2f&user_id=%d&source_device=%s", (double) value_Bodytemp * 0.01, mCurrentUser.MDID, mMDDevice.TYPE_ID);

        CommonResult result = QHTTP.HTTP_Request(uri, postData, "POST", false);

        if (result.returnCode != 0) {
            Log.e(TAG, "发送实时数据错误: returncode=" + result.returnCode + result.returnMessage);
        } else {
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(QSYS.App_Context, "数据已保存", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns the screen to idle: the reading shows ---, and the progress bar is hidden with max
     * 200 and progress 0. The device's deviceData is cleared so the polling timer ignores old
     * readings. isTestTimeout is set true, so a pending timeout from BLE_SendCommand will still
     * resend.
     */
    public void resetTest() {
        BTN_Test.setText("保存结果");
        isTestInProgress = false;
        isTestTimeout = true;
        TV_Bodytemp.setText("---");

        runingProgressBar.setVisibility(View.INVISIBLE);
        runingProgressBar.setMax(200);
        runingProgressBar.setProgress(0);
        if (mMDDevice != null)
            if (mMDDevice.deviceData != null)
                mMDDevice.deviceData.clear();

    }

    /**
     * Each resume re-reads QSYS.CurrentDeviceOnUI, because onPause nulls mMDDevice, then hides the
     * bottom navigation and reconnects. A device with a bound user shows that user; otherwise an
     * action sheet lists QSYS.getMDUserList() so one can be picked.
     */
    @Override
    public void onResume() {
        super.onResume();
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 10;

        QSYS.mActivityTabbar.navView.setVisibility(View.GONE);
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();


        connectToDevice();

        if (mMDDevice.getBindedMDID() != 0) {
            ShowUser();
        } else {

            MDUsers = QSYS.getMDUserList();
            ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    // The listener subtracts one from which, so it expects the sheet to number its
                    // first item 1; which 1 picks MDUsers[0].
                    MDUser tObj = MDUsers.get(which - 1);
                    Log.e(TAG, String.format("翻的是几号? %d, name=%s", which, tObj.Name));
                    QSYS.CurrentDeviceOnUI.tempUserID = tObj.MDID;
                    mCurrentUser = tObj;
                    devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                    devUserName.setText(mCurrentUser.Name);
                }
            };

            // 选择用户
            ActionSheetDialog dialog = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle("请选择使用者");
            for (int i = 0; i < MDUsers.size(); i++) {
                dialog.addSheetItem(MDUsers.get(i).Name,
                        ActionSheetDialog.SheetItemColor.Blue, listener);
            }
            dialog.show();

        }
    }

    /**
     * Notifications are disabled while the link is still up, before disconnecting. Nulling
     * mMDDevice afterwards makes the next onResume take the device from QSYS again.
     */
    @Override
    public void onPause() {
        super.onPause();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        if (mMDDevice != null)
            if (mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null)
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, false);
        if (mMDDevice != null)
            if (mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null)
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
        disconnectFromDevice();
        mMDDevice = null;
    }

    /**
     * Also cancels the timeout timer, which disconnectFromDevice leaves running, so no resend runs
     * after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        disconnectFromDevice();
        if (mTimerTimeout != null)
            mTimerTimeout.cancel();
    }

    private void changeDeviceName() {
    }

    /**
     * Lists the users from QSYS.getMDUserList() in a dialog and preselects the current user by
     * MDID through the adapter's posSelected. The item click listener here is empty, so the
     * selection is tracked only through posSelected, and OK takes whatever position it holds.
     */
    private void changeDeviceUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("请选择用户");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View currentView = inflater.inflate(R.layout.listview_users, null, false);
        ListView lv = (ListView) currentView.findViewById(R.id.lv);
        MDUsers = QSYS.getMDUserList();

        final AdapterUserList listAdapter = new AdapterUserList(getContext(), MDUsers);
        // Preselect the current user in the list
        if (mCurrentUser != null) {
            for (MDUser tObj : MDUsers)
                if (mCurrentUser.MDID == tObj.MDID) {
                    listAdapter.posSelected = MDUsers.indexOf(tObj);
                    break;
                }
        }
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        builder.setView(currentView);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int posSelected = listAdapter.posSelected;
                mCurrentUser = MDUsers.get(posSelected);
                devUserImage.setImageURI(mCurrentUser.imgURI);
                devUserName.setText(mCurrentUser.Name);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
