/*
 * Drives the screen for one connected BLE monitoring device: it connects through MDDevice with one
 * GATT callback, draws two live waveforms from notification packets, polls several characteristics
 * every five seconds, and offers rename, rebind, reset and firmware upgrade actions. onCreateView
 * inflates the layout and takes the device from QSYS.CurrentDeviceOnUI. onResume turns
 * notification on, connects and starts the polling timer, and onPause, onDestroy and the back key
 * disconnect, cancel the timer and drop the device reference. GATT callbacks arrive off the UI
 * thread, so they post view changes through QSYS.mActivityTabbar.runOnUiThread, except the
 * waveform samples, which go straight to WaveView.SendData. Characteristic Write1 carries commands
 * whose first byte selects the action: 0x0A rename, 6 user profile, 0xFF reset. Each rename or
 * reset write is followed by a read, so onCharacteristicRead sees the echo and confirms it.
 */
package com.peltavan.mhome;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentRadar extends Fragment {

    private static final String TAG = "FragmentRadar";
    private boolean mScreenLandScape = false;

    private String mDeviceName;
    private HashMap<String, BluetoothGattCharacteristic> mGattCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
    /**
     * Refreshed from the device's MAC address in both onCreateView and onResume.
     */
    private String mDeviceAddress = null;

    /**
     * Root of the inflated layout; the GATT callbacks look up widgets through it, so they rely on
     * onCreateView having run first.
     */
    private View view = null;

    ImageView devUserImage = null;
    TextView devUserName = null;
    /**
     * Both plots are set up in onCreateView with the device's sample rate and reference levels,
     * then fed one sample per Notify1 packet.
     */
    private WaveView ECGView, RespView;
    /**
     * Polling timer: connectToDevice cancels any previous one and creates a new one, and
     * disconnectFromDevice cancels it.
     */
    private Timer mTimerRepeat;
    private LinearLayout mConnectionStateLayout;
    private TextView mConnectionStateText, mLog;
    private ProgressBar runingProgressBar;

    /**
     * Refreshed from QSYS.getMDUserList in changeDeviceUser and onResume; the positions chosen in
     * the dialogs are indexes into this list.
     */
    private ArrayList<MDUser> MDUsers;

    /**
     * Taken from QSYS.CurrentDeviceOnUI and set to null by disconnectFromDevice; the bind result
     * handler reads null as the screen having been left.
     */
    private MDDevice mMDDevice;

    private byte[] data = new byte[4096];
    private int data_index = 0;
    /**
     * Set by the first successful read of System ID, Model Number or firmware revision. Any one of
     * the three sets it, and from then on the timer stops requesting all three.
     */
    private boolean mGotsysteminfo = false;
    /**
     * Profile that syncUserInformation sends to the device. It is replaced by the ShowUser lookup,
     * which can set it to null when the bound MDID is not in the map, by the action-sheet pick, or
     * by a successful bind.
     */
    private MDUser mCurrentUser = new MDUser();
    /**
     * Set to 1 for the bed radio or 2 for the bathroom radio in changeDeviceUser, and sent as
     * sub_type in the bind request.
     */
    private int mSubType = 0;

    private RadioGroup RG_Locations;
    private RadioButton RB_Bed, RB_BathRoom;
    private EditText ET_SSID, ET_WifiPWD;
    private Button BTN_SaveConfig;

    // ActionBar MenuList
    public boolean onMenuPrepare(Menu menu) {
        // The item ids 0 to 3 must match the cases in onMenuClick: 0 rename, 1 change user, 2
        // over-the-air upgrade, 3 reset.
        menu.add(Menu.NONE, 0, Menu.NONE, "修改设备名称");
        menu.add(Menu.NONE, 1, Menu.NONE, "更改用户");
        menu.add(Menu.NONE, 2, Menu.NONE, "空中升级");
        menu.add(Menu.NONE, 3, Menu.NONE, "重置设备");
        return true;
    }

    /**
     * Dispatches on the id given by onMenuPrepare and always reports the click as handled, unknown
     * ids included.
     */
    public boolean onMenuClick(MenuItem item, int itemID) {
        switch (itemID) {
            case 0: {
                changeDeviceName();
                break;
            }
            case 1: {
                changeDeviceUser();
                break;
            }
            case 2: {
                // Hands the BLE device, the activity and the root view to TIOADSilence, which does
                // the upgrade work.
                new TIOADSilence(mMDDevice.getBLEDevice(), getActivity(), view);
                break;
            }
            case 3: {
                resetDevice();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Disconnects first, so the GATT link and the polling timer are released before the tab bar
     * switches to fragment index 2.
     */
    public boolean onBackKeyDown()
    {
        disconnectFromDevice();
        QSYS.mActivityTabbar.setFragment(2);
        return true;
    }



    /**
     * Replaces or appends to the log TextView. It touches a view, so it must run on the UI thread.
     */
    public void exceptionLog(final CharSequence output, boolean isAppend) {
        if (isAppend){
            mLog.append(output);
        }
        else {
            mLog.setText(output);
        }
    }

    /**
     * Looks the bound MDID up in QSYS.FamilyMemberMap, keyed by its decimal string (MDID 1234
     * gives "1234"). It shows nothing when the MDID is 0 or has no entry.
     */
    private void ShowUser()
    {
        if (mMDDevice.getBindedMDID()!=0) {
            mCurrentUser = QSYS.FamilyMemberMap.get(String.valueOf(mMDDevice.getBindedMDID()));
            if (mCurrentUser != null) {
                devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                devUserName.setText(mCurrentUser.Name);
                // location_status 4 checks the bed radio and 5 checks the bathroom radio; any
                // other value leaves the radios as they were.
                if (mMDDevice!=null && mMDDevice.location_status==4) {
                    RB_Bed.setChecked(true);
                }
                else if (mMDDevice!=null && mMDDevice.location_status==5) {
                    RB_BathRoom.setChecked(true);
                }
            }
        }
    }




    /**
     * The single callback passed to MDDevice.connectToDevice. Its methods run on a Bluetooth
     * thread, not the UI thread.
     */
    private final MDBLECallback mGattCallback = new MDBLECallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // The spinner stays visible after connecting until an MTU change or a Current
                    // Time read hides it.
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_green);
                            mConnectionStateText.setText(R.string.connected);
                            runingProgressBar.setIndeterminate(true);
                            runingProgressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
                            mConnectionStateText.setText(R.string.disconnected);
                            runingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    // After the link drops, closes the device object's GATT handle and clears it
                    // so its resources are released.
                    if (mMDDevice != null && mMDDevice.mBluetoothGatt != null) {
                        mMDDevice.mBluetoothGatt.close();
                        mMDDevice.mBluetoothGatt = null;
                    }
                    break;
                default:
                    if (Util.ERROR) Log.e(TAG, "STATE_OTHER");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Notifications are enabled only when MDDevice reports that it found all of its
            // predefined characteristics; otherwise the device is disconnected. A failed discovery
            // status is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Did we find all predefined attributes for this service?
                if (mMDDevice!=null && mMDDevice.isPredefinedCharsFound) {// if found, turn notify on
                    mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
                    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                    // WRITE_TYPE_DEFAULT makes Write1 writes acknowledged writes with a response,
                    // so onCharacteristicWrite reports each result.
                    mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                else {
                    if (mMDDevice!=null) mMDDevice.disconnect();
                }
            } else {
                if (Util.WARN) Log.w(TAG, "onServicesDiscovered received with error: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // This local shadows the buffer field of the same name; the handlers below use only
            // the packet value.
            final byte[] data = characteristic.getValue();
            final String uuidStr = characteristic.getUuid().toString();

            // A Write1 change starting with 0x0A carries a name after the command byte.
            // String.trim strips the NUL padding too, so [0x0A,'B','e','d',0,0] shows "Bed".
            if (uuidStr.equals(mMDDevice.BLE_Char_Write1.getUuid().toString()))
            {
                if (data[0] == 0x0A )
                {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            ((TextView) view.findViewById(R.id.device_name)).setText(new String(data, 1, data.length - 1).trim());
                        }
                    });
                }

            }

            if (uuidStr.equals(mMDDevice.BLE_Char_Notify1.getUuid().toString())) {
                // The first four bytes hold the respiration sample and the next four the ECG
                // sample, both big-endian. Masking with 0xFF stops sign extension, so bytes 00 00
                // 01 80 give 384 rather than 128 (0x100 plus a negative 0x80). Packets shorter
                // than eight bytes cannot be parsed here.
                int RESP = (int)((data[0]&0xFFL)<<24)+(int)((data[1]&0xFFL)<<16)+(int)((data[2]&0xFFL)<<8)+(int)((data[3]&0xFFL)<<0);
                int ECG = (int)((data[4]&0xFFL)<<24)+(int)((data[5]&0xFFL)<<16)+(int)((data[6]&0xFFL)<<8)+(int)((data[7]&0xFFL)<<0);

                // Samples go to the WaveViews straight from the callback thread, both drawn in
                // green.
                ECGView.SendData(Color.GREEN,ECG);
                RespView.SendData(Color.GREEN,RESP);

                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        CharSequence content= mLog.getText();
                        int lines =content.length();
                    }
                });

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {
            final byte[] data = characteristic.getValue();
            final String uuidStr = characteristic.getUuid().toString();
            // The 16-bit UUIDs tested below are standard Bluetooth GATT characteristic codes, as
            // the inline comments label them.
            final String uuid16=QBLE.getUUID16(uuidStr);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (uuid16.equals("2A23")) {    // System_ID
                    // This flag alone stops the timer's system-info reads; the posted runnable
                    // does nothing else.
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });

                }

                if (uuid16.equals("2A24")) {    // Model Number
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }

                if (uuid16.equals("2A26")) {    // FW version
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }

                if (uuid16.equals("2A2B")) {    // Current Time
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            Calendar calendar = Calendar.getInstance();
                            // The value is taken as seconds since the epoch and multiplied by 1000
                            // for Calendar (60 becomes 60000 ms), then formatted as a 12-hour
                            // hh:mm:ss string.
                            long timeseconds =  Helper.byteToLong(data);
                            calendar.setTimeInMillis(timeseconds*1000);
                            Date current= calendar.getTime();
                            SimpleDateFormat simple = new SimpleDateFormat("hh:mm:ss");
                            String time_str = simple.format(current);

                            // Hiding the spinner here marks the first successful polling round.
                            runingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }


                if (uuid16.equals("2A19")) {    // Battery
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            ImageView batteryImage = (ImageView)view.findViewById(R.id.device_battery);
                            // data[0] is a signed Java byte. Thresholds: above 90 full, 71–90
                            // three quarters, 51–70 half, 31–50 quarter, and 30 or less the empty
                            // icon; 80 gives icon_battery_75. Raw values above 127 read as
                            // negative and also show the empty icon.
                            if (data[0] > 90)
                            {
                                batteryImage.setImageResource(R.mipmap.icon_battery_100);
                            }
                            else if (data[0] > 70)
                            {
                                batteryImage.setImageResource(R.mipmap.icon_battery_75);
                            }
                            else if (data[0] > 50)
                            {
                                batteryImage.setImageResource(R.mipmap.icon_battery_50);
                            }
                            else if (data[0] > 30)
                            {
                                batteryImage.setImageResource(R.mipmap.icon_battery_25);
                            }
                            else if (data[0] > 10)
                            {
                                batteryImage.setImageResource(R.mipmap.icon_battery_empty);
                            }
                            else
                            {
                                batteryImage.setImageResource(R.mipmap.icon_battery_empty);
                            }
                        }
                    });

                }

                // Echo of a command read back from Write1 after changeDeviceName, resetDevice or
                // syncUserInformation. The first byte tells which command it was.
                if (uuidStr.equals(mMDDevice.BLE_Char_Write1.getUuid().toString()) )
                {
                    if (data[0]==0x0A)
                    {
                        // Copies bytes 1 to 16 as the name, so the value must be at least 17 bytes
                        // long. The bytes are not trimmed here, so trailing NULs stay in the
                        // stored name.
                        byte[] bytes_name = new byte[16];
                        for (int i = 0; i < bytes_name.length; i++) {
                            bytes_name[i] = data[i + 1];
                        }
                        mMDDevice.setDeviceName(new String(bytes_name));
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                ((TextView) view.findViewById(R.id.device_name)).setText(new String(bytes_name));
                                Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // A 0x06 echo matches the first byte that syncUserInformation writes; it only
                    // shows the binding success toast.
                    if (data[0]==0x06)
                    {
                        byte[] bytes_mdid = new byte[16];
                        for (int i = 0; i < bytes_mdid.length; i++) {
                            bytes_mdid[i] = data[i + 1];
                        }
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Read1 holds the device's Wi-Fi MAC as text, stored upper-cased. changeDeviceUser
                // requires it, and once it is set the timer stops reading it.
                if (uuidStr.equals(mMDDevice.BLE_Char_Read1.getUuid().toString()) )
                {
                    String output = new String(data);
                    output = output.toUpperCase();
                    mMDDevice.MACAddrWifi = output;
                }

                // Read2 is optional on the device object, so it is null-checked. Byte 4 is shown
                // as heart rate and byte 5 as respiration rate, both as signed decimals. Bytes 8
                // to 11 are taken as accelerometer x, y, z and temperature.
                if (mMDDevice.BLE_Char_Read2 != null && uuidStr.equals(mMDDevice.BLE_Char_Read2.getUuid().toString()) )    // device_date_updated
                {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            int rate_heart, rate_resp;
                            int temperature;
                            int accelerometer_x, accelerometer_y, accelerometer_z;

                            rate_heart = data[4];
                            ((TextView) view.findViewById(R.id.device_text_heartrate)).setText(String.format("%d", rate_heart));

                            rate_resp = data[5];
                            ((TextView) view.findViewById(R.id.device_text_resprate)).setText(String.format("%d", rate_resp));

                            accelerometer_x = data[8];
                            accelerometer_y = data[9];
                            accelerometer_z = data[10];
                            temperature = data[11];
                        }
                    });

                }
            }
            else {
                if (Util.ERROR)
                    Log.e(TAG, "onCharacteristicRead error: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is only logged, so the rename, reset or sync gets no error toast.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.WARN) Log.w(TAG, "Write failed");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.ERROR)
                    Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status)
        {
            // RSSI bands: 0 or above none; -49 to -1 good; -89 to -50 normal or bad (-65 shows
            // normal, -75 bad); -90 and below leave the icon unchanged.
            super.onReadRemoteRssi(gatt, rssi, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        ImageView signalImage = (ImageView) view.findViewById(R.id.img_signal);
                        if (rssi >= 0) {
                            Bitmap bmImg = BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_none);
                            signalImage.setImageBitmap(bmImg);
                        } else if (rssi > -50) {
                            Bitmap bmImg = BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_good);
                            signalImage.setImageBitmap(bmImg);
                        } else if (rssi > -60) {
                            Bitmap bmImg = BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal);
                            signalImage.setImageBitmap(bmImg);
                        } else if (rssi > -70) {
                            Bitmap bmImg = BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal);
                            signalImage.setImageBitmap(bmImg);
                        } else if (rssi > -80) {
                            Bitmap bmImg = BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad);
                            signalImage.setImageBitmap(bmImg);
                        } else if (rssi > -90) {
                            Bitmap bmImg = BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad);
                            signalImage.setImageBitmap(bmImg);
                        }
                    }
                });
            }
        }

        @Override
        public void onMtuChanged (BluetoothGatt gatt,int mtu,int status )
        {
            // Hides the spinner on any MTU result, whatever its status.
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run() {
                    runingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    };








    /**
     * Status 1 is the state that the menu actions treat as connected, so an already connected
     * device is left alone and no second timer is started.
     */
    private void connectToDevice() {
        if (mMDDevice.getStatus() == 1 ) return;
        mMDDevice.connectToDevice(mGattCallback);
        runingProgressBar.setIndeterminate(true);
        runingProgressBar.setVisibility(View.VISIBLE);

        if (mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }
        // Daemon timer, first run 5 s after connecting, then every 5 s. Each run queues reads
        // whose results come back through mGattCallback.
        mTimerRepeat = new Timer(true);
        mTimerRepeat.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i("FragmentRadar", "Timer Run()");
                try {
                    // Cancelling the task stops later runs once another fragment is current, but
                    // this run still goes on to the reads below.
                    if(!(QSYS.mCurrentShowFragment instanceof FragmentRadar)) {
                        this.cancel();
                    }
                    // Reads are queued only while the device is connected and its Read1
                    // characteristic exists; the checks also cover a device nulled by
                    // disconnectFromDevice.
                    if(mMDDevice != null && mMDDevice.getStatus() == 1 && mMDDevice.BLE_Char_Read1 != null) {
                        if(mMDDevice.MACAddrWifi == null || mMDDevice.MACAddrWifi.isEmpty()) {
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read1);
                        }
                        if (mMDDevice.BLE_Char_Read2 != null) {
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read2);
                        }

                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_CurrentTime);
                        // The result comes back in onReadRemoteRssi, which updates the signal
                        // icon.
                        mMDDevice.mBluetoothGatt.readRemoteRssi();
                        if (!mGotsysteminfo) {
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_SystemID);
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_FirmwareRev);
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_ModelNumber);
                        }
                    }


                } catch (Exception e) {
                    // Catching here keeps an exception from ending the timer's thread, so later
                    // runs still happen.
                    e.printStackTrace();
                }
            }
        }, 5000, 5000);

    }

    private void disconnectFromDevice() {
        if (mMDDevice !=null) {
            // Clearing the reference also tells the pending bind handler that the screen has been
            // left; onResume fetches the device again from QSYS.
            mMDDevice.disconnect();
            mMDDevice = null;
        }
        if (mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }
    }

    //同步当前用户信息到设备
    public void syncUserInformation() {
        // Builds a 20-byte profile packet: byte 0 is 6, bytes 1–4 the MDID big-endian (0x01020304
        // gives 01 02 03 04), then the low 8 bits of age, sex, height and weight, with the rest
        // zero. A height of 175 is sent as 0xAF.
        byte[] array;
        array = new byte[20];
        int nMDID = mCurrentUser.MDID;
        array[0] = 6;
        array[1] = (byte)(nMDID>>24);
        array[2] = (byte)(nMDID>>16);
        array[3] = (byte)(nMDID>>8);
        array[4] = (byte)(nMDID>>0);
        array[5] = (byte)(mCurrentUser.age >>0 & 0xff);
        array[6] = (byte)(mCurrentUser.sex>>0&0xFF);
        array[7] = (byte)(mCurrentUser.Height>>0&0xFF);
        array[8] = (byte)(mCurrentUser.Weight>>0&0xFF);
        array[9] = 0;

        // Written only while connected; otherwise the user is told to reconnect.
        if (mMDDevice.getStatus() == 1) {
            mMDDevice.BLE_Char_Write1.setValue(array);
            mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
        }
        else
            Toast.makeText(getActivity().getApplicationContext(), "Device not connect. Please try to re-connect.", Toast.LENGTH_LONG).show();
    }


    private void changeDeviceName(){
        // Renaming needs a connected device with Write1 present; otherwise a toast says Bluetooth
        // is not connected.
        if (mMDDevice==null || mMDDevice.getStatus() != 1
                || mMDDevice.BLE_Char_Write1 == null ) {
            Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        final EditText et = new EditText(getContext());
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

        builder.setTitle("请输入设备名称");
        builder.setIcon (R.drawable.ic_launcher_foreground);
        builder.setView(et);

        et.setText(mMDDevice.getDeviceName());

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                byte[] array;
                array = new byte[20];
                for (int i=0; i<array.length-1;i++) {
                    array[i] = 0x00;	//clear before set string
                }
                // The text is encoded with the platform default charset, UTF-8 on Android, so the
                // length counts bytes, not characters.
                byte[] bytes = et.getText().toString().getBytes();
                int length = bytes.length;
                // At most 18 name bytes fit after the command byte in the 20-byte packet; 19 or
                // more are rejected. With UTF-8, six Chinese characters (18 bytes) fit and seven
                // do not.
                if (length >= array.length-1)
                {

                    Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG).show();
                    return;
                }
                array[0] = 0x0A;
                for (int i = 0; i < length; i++) {
                    array[i+1] = bytes[i];
                }


                mMDDevice.BLE_Char_Write1.setValue(array);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                // The read after the write makes onCharacteristicRead get the 0x0A echo, which
                // updates the stored name, the label and the toast.
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Binding needs three things in order: a connected device, the Wi-Fi MAC from Read1 (read by
     * the polling timer), and a location radio. Each missing one ends the action with its own
     * toast.
     */
    private void changeDeviceUser(){
        if (mMDDevice==null || mMDDevice.getStatus() != 1  ) {
            Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        if (mMDDevice.MACAddrWifi == null || mMDDevice.MACAddrWifi.isEmpty())
        {
            Toast.makeText(getActivity().getApplicationContext(), "未获取Wifi Mac", Toast.LENGTH_LONG).show();

            return;
        }

        if(RB_Bed.isChecked()){
            mSubType = 1;
        }
        else if (RB_BathRoom.isChecked()) {
            mSubType = 2;
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(), "请选择设备位置", Toast.LENGTH_LONG).show();
            return;
        }



        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

        builder.setTitle("请选择用户");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.listview_users, null,false);
        ListView listView = v.findViewById(R.id.lv);
        MDUsers=QSYS.getMDUserList();
        final AdapterUserList listAdapter = new AdapterUserList(this.getContext(), MDUsers);
        // Preselects the row whose MDID matches the device's current binding; if none matches, the
        // adapter's posSelected stays as it was.
        for(MDUser user : MDUsers) {
            if(user.MDID == mMDDevice.getBindedMDID()) {
                listAdapter.posSelected = MDUsers.indexOf(user);
                break;
            }
        }
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positionClick, long id) {
            }

        });
        builder.setView(v);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int which) {
                // The chosen row is read from the adapter's posSelected when OK is pressed, and it
                // indexes MDUsers.
                final int position = listAdapter.posSelected;

                //定义HTTP Post参数
                final String URL = QHTTP.HTTP_GetServerURL("USERBIND");
                // The request sends the device type, location subtype, device MAC, the old and new
                // user MDIDs, and the Wi-Fi MAC.
                final String PARAM = String.format("device_type=%s&sub_type=%d&device_id=%s&from_user_id=%d&to_user_id=%d&wifi_mac=%s",mMDDevice.TYPE_ID,
                                             mSubType, mMDDevice.getMACAddr(),mMDDevice.getBindedMDID(), MDUsers.get(position).MDID, mMDDevice.MACAddrWifi);
                //在后台线程请求服务器，不阻塞界面
                new Thread(new Runnable() {
                    public void run() {
                        // The HTTP request runs on a new background thread so the UI thread is not
                        // blocked; returnCode 0 is the success branch.
                        final CommonResult return_result = QHTTP.HTTP_Request(URL, PARAM, "POST", true);
                        if (return_result.returnCode == 0) {
                            // Family member data is refreshed before the UI step that calls
                            // ShowUser, which looks users up in QSYS.FamilyMemberMap.
                            QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
                        }
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                // disconnectFromDevice has nulled the device, so the result is
                                // dropped once the page has been left.
                                if (mMDDevice == null) {    //已离开页面
                                    return;
                                }
                                if (return_result.returnCode == 0)
                                {
                                    // The current user is set first, because syncUserInformation
                                    // sends mCurrentUser's profile to the device before ShowUser
                                    // redraws.
                                    mCurrentUser = MDUsers.get(position);
                                    syncUserInformation();
                                    ShowUser();
                                    Toast.makeText(getActivity().getApplicationContext(), "绑定设备成功", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity().getApplicationContext(), "绑定设备失败:"+return_result.returnCode+return_result.returnMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }

    private void resetDevice(){
        // Reset needs the same connection check as rename.
        if (mMDDevice==null || mMDDevice.getStatus() != 1
                || mMDDevice.BLE_Char_Write1 == null ) {
            Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        final EditText et = new EditText(getContext());
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

        // The dialog asks for the device pairing code to confirm the reset, but the field starts
        // with the device name.
        builder.setTitle("请输入设备配对码以确认重置？重置后设备将重启并回到初始状态，设备内存储的未采集数据将丢失！");
        builder.setIcon (R.drawable.ic_launcher_foreground);
        builder.setView(et);

        et.setText(mMDDevice.getDeviceName());

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                byte[] array;
                array = new byte[20];
                for (int i=0; i<array.length-1;i++) {
                    array[i] = 0x00;	//clear before set string
                }
                byte[] bytes = et.getText().toString().getBytes();
                int length = bytes.length;
                // The same 18-byte limit as rename applies to the typed code.
                if (length >= array.length-1)
                {

                    Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG).show();
                    return;
                }
                // Command byte 0xFF asks for a reset; the typed bytes follow it, and the rest of
                // the packet stays zero.
                array[0] = (byte) 0xFF;
                for (int i = 0; i < length; i++) {
                    array[i+1] = bytes[i];
                }


                mMDDevice.BLE_Char_Write1.setValue(array);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                // As with rename, the write is followed by a read of Write1.
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers itself as the shown fragment, index 5; the polling timer checks
        // mCurrentShowFragment to stop itself after another fragment replaces this one.
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 5;
        // QSYS.CurrentDeviceOnUI must be set before this fragment is shown, since it is used at
        // once.
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();
        QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_radar);
        mScreenLandScape = false;

        /////////////////////////////////////////////////
        // 加载布局视图
        view = inflater.inflate(R.layout.activity_mradar, container, false);
        LinearLayout layout = view.findViewById(R.id.layout_currentuser);
        runingProgressBar = (ProgressBar) view.findViewById(R.id.Runing_ProgressBar);

        devUserImage = view.findViewById(R.id.device_userpicture);
        devUserName = view.findViewById(R.id.device_username);


        mLog=view.findViewById(R.id.tv_exceptions);


        layout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                changeDeviceUser();
            }
        });

        TextView deviceName = (TextView) view.findViewById(R.id.device_name);

        deviceName.setText(mMDDevice.getDeviceName());

        ImageView devIcon = (ImageView)view.findViewById(R.id.device_icon);
        devIcon.setImageURI(mMDDevice.imgDevice);



        deviceName.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                changeDeviceName();
            }
        });

        ECGView = (WaveView) view.findViewById(R.id.ecgView);
        RespView = (WaveView) view.findViewById(R.id.respView);

        // Both plots use the device's sample rate. The ECG plot uses reference pair 1 and the
        // respiration plot pair 2, both labelled in mV.
        ECGView.initWave(Color.BLACK, QSYS.CurrentDeviceOnUI.DATA_SPS, 1.0f,
                QSYS.CurrentDeviceOnUI.DATA_REF_BASE1, QSYS.CurrentDeviceOnUI.DATA_REF_1MV1,"mV");

        RespView.initWave(Color.BLACK, QSYS.CurrentDeviceOnUI.DATA_SPS, 1.0f,
                QSYS.CurrentDeviceOnUI.DATA_REF_BASE2, QSYS.CurrentDeviceOnUI.DATA_REF_1MV2,"mV");



        mConnectionStateLayout = (LinearLayout)view.findViewById(R.id.area_status);
        mConnectionStateText = (TextView)view.findViewById(R.id.device_status);


        RG_Locations=view.findViewById(R.id.rg_locations);
        RB_Bed=view.findViewById(R.id.rb_bed);
        RB_BathRoom=view.findViewById(R.id.rb_bathroom);

        ET_SSID=view.findViewById(R.id.et_ssid);
        // The SSID field starts with Helper.getSSID().
        ET_SSID.setText(Helper.getSSID());
        ET_WifiPWD=view.findViewById(R.id.et_wifipwd);

        BTN_SaveConfig=view.findViewById(R.id.btn_savewificonfig);
        BTN_SaveConfig.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers as the current fragment and hides the bottom navigation while this screen
        // is shown.
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 5;
        QSYS.mActivityTabbar.navView.setVisibility(View.GONE);
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();
        // Turns notification back on here, because onPause turned it off.
        if (mMDDevice !=null && mMDDevice.BLE_Char_Notify1 !=null) mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);

        connectToDevice();
        //如果已绑定用户则直接显示
        if(mMDDevice.getBindedMDID()!=0) ShowUser();
        else
        {
            MDUsers=QSYS.getMDUserList();

            ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {

                    // The listener takes which as 1-based: tapping the first name gives 1 and
                    // picks MDUsers[0].
                    MDUser user= MDUsers.get(which - 1);
                    Log.e(TAG, String.format("翻的是几号? %d, name=%s", which,user.Name));
                    // The pick is stored only as tempUserID on the device object and as
                    // mCurrentUser; no server binding is made.
                    QSYS.CurrentDeviceOnUI.tempUserID = user.MDID;
                    mCurrentUser = user;
                    devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                    devUserName.setText(mCurrentUser.Name);
                }
            };
            ActionSheetDialog dialog = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle("请选择使用者");
            for (int i=0; i< MDUsers.size(); i++)
            {
                dialog.addSheetItem(MDUsers.get(i).Name, ActionSheetDialog.SheetItemColor.Blue,listener);
            }
            dialog.show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        // Notification is turned off before disconnecting, while mMDDevice is still set.
        if (mMDDevice !=null && mMDDevice.BLE_Char_Notify1 !=null)  mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, false);
        // Disconnecting here stops the timer and the GATT link whenever the screen leaves the
        // foreground.
        disconnectFromDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        // Calling disconnectFromDevice again after onPause does nothing more, because it checks
        // for a null device, and cancelling a Timer twice has no effect.
        disconnectFromDevice();
    }
}
