/*
 * Drives one screen for a pulse-oximetry device. It shows live vital signs, waveforms, battery
 * level, signal strength and connection state, and it lets the user rename, reset, upgrade or
 * rebind the device. onResume takes the device from QSYS.CurrentDeviceOnUI, connects through
 * mGattCallback and starts a timer that polls characteristics every five seconds while QSYS marks
 * this fragment as shown. Results arrive on Bluetooth or device threads in mGattCallback, which
 * posts view updates to the tab-bar activity's UI thread and publishes or uploads readings.
 * Commands go out as 20-byte frames on BLE_Char_Write1, the first byte selecting the command, and
 * replies are read back from that same characteristic.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

/**
 * Instance state is touched from three threads: the UI thread, the poll timer thread and the BLE
 * callback threads. For example, the timer reads mGotsysteminfo while onCharacteristicRead sets
 * it, and the value_ fields are written in didReceiveData. None of this is synchronized.
 */
public class FragmentSpo2 extends Fragment {
    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = "FragmentSpo2";
    private boolean mScreenLandScape = false;
    private HashMap<String, BluetoothGattCharacteristic> mGattCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
    private String mDeviceAddress = null;
    /**
     * Device shown here, reloaded from QSYS.CurrentDeviceOnUI in onCreateView and onResume. Some
     * callbacks use QSYS.CurrentDeviceOnUI directly, which is the same object only while that
     * selection is unchanged.
     */
    private MDDevice mMDDevice;
    private View view=null;
    /**
     * Poll timer, replaced on each connectToDevice call and cancelled by disconnectFromDevice.
     */
    private Timer mTimerRepeat;
    /**
     * Latest readings kept between callbacks so an SpO2 change can publish them together. A value
     * of zero counts as not yet received and is left out of the publish.
     */
    private int value_HeartRate;
    private int value_RespRate;
    private int value_Spo2;
    private float value_PIValue;
    private float value_BodyTemp;

    /**
     * The binding row is visible only when the device has a device_id. Its checkbox is checked
     * when the device reports a bound user id.
     */
    private LinearLayout layout_bind;
    private CheckBox cb_binding;

    /**
     * User list reloaded from QSYS.getMDUserList() each time a picker opens. Picker positions are
     * indexes into this list.
     */
    private ArrayList<MDUser> MDUsers;
    ImageView devUserImage=null;
    TextView  devUserName=null;
    private TextView devHeartRate;
    private TextView devRespRate;
    private TextView devBodyTemp;
    private TextView devSpo2Value;
    private TextView devPIValue;
    private WaveView ECGView;
    private WaveView RespView;
    private LinearLayout mConnectionStateLayout;
    private TextView mConnectionStateText;
    private TextView mLog;
    private EditText ET_UserInput;
    private Button   BTN_SendInput;
    private String mDeviceName;
    private ProgressBar runingProgressBar;
    private byte[] data = new byte[4096];
    private int data_index = 0;
    /**
     * Becomes true when a SystemID, ModelNumber or FirmwareRev read succeeds. After that the poll
     * stops requesting those three characteristics.
     */
    private boolean mGotsysteminfo = false;

/**
 * User whose id and profile go into sync frames and the header. ShowUser stores whatever the
 * family map returns, so this can hold null afterwards.
 */
private MDUser mCurrentUser = new MDUser();

    /**
     * Writes into the on-screen log view: append=true adds after the existing text, false replaces
     * it. mLog is bound in onCreateView, so this needs the view to exist first.
     */
    public void exceptionLog(CharSequence description, boolean append)
    {
        if (append)
        {
            mLog.append(description);
        }
        else
        {
            mLog.setText(description);
        }
    }


    /**
     * Adds four items with ids 0 to 3, which are the keys onMenuClick switches on. All share group
     * 0 and order 0.
     */
    public boolean onMenuPrepare(Menu menu) {
        int parent_id = 0;
        int cur_order = 0;
        menu.add(parent_id, 0, cur_order, "修改设备名称");
        menu.add(parent_id, 1, cur_order, "更改用户");
        menu.add(parent_id, 2, cur_order, "空中升级");
        menu.add(parent_id, 3, cur_order, "重置设备");
        return true;
    }

    /**
     * Dispatches on the itemId argument rather than item.getItemId(). Id 2 hands the device's BLE
     * handle, the activity and the root view to TIOADSilence. Any other id is ignored but still
     * reported as handled.
     */
    public boolean onMenuClick(MenuItem item, int itemId) {
        switch (itemId)
        {
            case 0:
                changeDeviceName();
                break;
            case 1:
                changeDeviceUser();
                break;
            case 2:
                new TIOADSilence(this.mMDDevice.getBLEDevice(), this.getActivity(), this.view);
                break;
            case 3:
                resetDevice();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Tears down notifications, the link and the timer before asking the tab bar to show fragment
     * 2. Returning true marks the back press as consumed.
     */
    public boolean onBackKeyDown() {
        this.disconnectFromDevice();
        QSYS.mActivityTabbar.setFragment(2);
        return true;
    }


    /**
     * Looks up the bound user in QSYS.FamilyMemberMap, keyed by the bound id as a decimal string
     * (for example, id 42 becomes "42"). With no binding (id 0) nothing changes. The picture and
     * name update only when the lookup returns a user.
     */
    private void ShowUser()
    {
        if (this.mMDDevice.getBindedMDID() != 0)
        {
            this.mCurrentUser = QSYS.FamilyMemberMap.get(String.valueOf(this.mMDDevice.getBindedMDID()));
            if(this.mCurrentUser != null)
            {
                this.devUserImage.setImageURI(this.mCurrentUser.imgURI);
                this.devUserName.setText(this.mCurrentUser.Name);
            }
        }
    }

    /**
     * Shows an indeterminate spinner, restarts the poll timer and connects with mGattCallback.
     * Cancelling any earlier timer first stops repeated onResume calls from stacking several
     * pollers on one device.
     */
    private void connectToDevice()
    {
        runingProgressBar.setIndeterminate(true);
        runingProgressBar.setVisibility(ProgressBar.VISIBLE);

        if(mTimerRepeat!=null){
            mTimerRepeat.cancel();
        }
        // A daemon timer thread, so a pending poll does not keep the process alive on its own.
        mTimerRepeat = new Timer(true);
        // Polls the device every 5 seconds while this fragment is shown
        TimerTask task = new TimerTask(){
            public void run() {
                try {
                    // Each tick first checks that the fragment QSYS marks as shown is a
                    // FragmentSpo2. If it is not, the task cancels itself and no further polls run
                    // from it.
                    if((QSYS.mCurrentShowFragment instanceof FragmentSpo2 )== false) {
                        this.cancel();
                        return;
                    }

                    // Polls only when status is 1, which onCreateView also paints as connected. A
                    // non-null Read2 is the single gate for the whole batch of reads below.
                    if (mMDDevice != null && mMDDevice.getStatus() == 1)
                    {
                        if (mMDDevice.BLE_Char_Read2 != null)
                        {
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read2);
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_CurrentTime);
                            // Each tick turns Notify2 off and Notify1 on again, so after every
                            // poll Notify1 is the only subscribed stream.
                            if (mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null) {
                                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
                            }
                                if (mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null) {
                                    mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
                            }
                            // The result arrives in onReadRemoteRssi, which redraws the signal
                            // icon.
                            mMDDevice.mBluetoothGatt.readRemoteRssi();

                            // The identity reads repeat on every tick until one of their replies
                            // sets mGotsysteminfo.
                            if (!mGotsysteminfo)
                            {
                                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_SystemID);
                                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_FirmwareRev);
                                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_ModelNumber);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The first poll runs after 5000 ms and then every 5000 ms.
        mTimerRepeat.schedule(task,5000,5000);

        // Both branches call connectToDevice. When status is already 1, the Notify2-off,
        // Notify1-on setup is also applied at once instead of waiting for onServicesDiscovered.
        if(this.mMDDevice.getStatus()== 1) {
            this.mMDDevice.connectToDevice(mGattCallback);
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
        } else {
             this.mMDDevice.connectToDevice(mGattCallback);
        }

    }

    /**
     * Turns off both notifications before disconnecting, then stops the poll timer. When mMDDevice
     * is null, only the timer is cancelled.
     */
    private void disconnectFromDevice() {
        if(this.mMDDevice != null) {
            if(mMDDevice!=null && mMDDevice.BLE_Char_Notify1 !=null)
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1,false);
            if(mMDDevice!=null && mMDDevice.BLE_Char_Notify2 !=null)
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2,false);
            this.mMDDevice.disconnect();
        }
        if(this.mTimerRepeat != null)
            this.mTimerRepeat.cancel();
    }
    /**
     * Builds the 20-byte user frame from mCurrentUser and writes it to BLE_Char_Write1 when status
     * is 1; otherwise it only shows a toast. Bytes 9 to 19 stay zero.
     */
    public void syncUserInformation()
    {
        // Command 0x06: user id (big endian), age, sex, height, weight
        byte[] send_string = new byte[20];
        int mdid = this.mCurrentUser.MDID;
        send_string[0]=0x06;
        // The id goes out big-endian: MDID 0x01020304 becomes bytes 1 to 4 = 01 02 03 04.
        send_string[1]=(byte) (mdid >> 24);
        send_string[2]=(byte) (mdid >> 16);
        send_string[3]=(byte) (mdid >> 8 );
        send_string[4]=(byte) (mdid >> 0 );
        // Shift binds tighter than &, so each field is its low byte only. For example, a weight of
        // 300 is sent as 300 & 0xFF = 44.
        send_string[5]=(byte) (this.mCurrentUser.age >> 0 &0xFF);
        send_string[6]=(byte) (this.mCurrentUser.sex >> 0 &0xFF);
        send_string[7]=(byte) (this.mCurrentUser.Height >> 0 &0xFF);
        send_string[8]=(byte) (this.mCurrentUser.Weight >> 0 &0xFF);
        send_string[9]=(byte) 0;

        // Status 1 is the only state in which the frame is written.
        if(this.mMDDevice.getStatus() != 1)
            Toast.makeText(this.getActivity().getApplicationContext(), "Device not connect. Please try to re-connect.", Toast.LENGTH_LONG).show();
        else
        {
            mMDDevice.BLE_Char_Write1.setValue(send_string);
            mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
        }
    }

    /**
     * The single callback passed to MDDevice.connectToDevice. Its methods run off the UI thread,
     * so label and icon updates are posted through QSYS.mActivityTabbar.runOnUiThread, while
     * waveform points go straight to WaveView.SendData.
     */
    private final MDBLECallback mGattCallback =
            new MDBLECallback()
            {
                @Override
                public void didReceiveData(String field, byte[] value, String desc) {
                    if(field.equals("ERROR_CODE"))
                    {
                        // The message is the raw bytes decoded as a string, followed by desc.
                        String strErrCode = new String(value)+ desc;
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the log holds fewer than 5 characters (for example, it is
                                // still empty), the error replaces it; otherwise it is appended on
                                // a new line.
                                if (mLog.length() < 5)
                                    mLog.setText(strErrCode);
                                else
                                    mLog.append("\n" + strErrCode);
                                runingProgressBar.setVisibility(ProgressBar.INVISIBLE);
                                runingProgressBar.setProgress(0);
                                // Any data buffered in the device object is cleared once an error
                                // arrives.
                                if(mMDDevice.deviceData !=null)
                                    mMDDevice.deviceData.clear();
                            }
                        });
                    }
                    else if(field.equals("ECG_POINT_VALUE")) {
                        // ECG samples are drawn in green on the upper wave view.
                        ECGView.SendData(Color.GREEN, Integer.parseInt(new String(value)));
                    }
                    else if(field.equals("RESP_POINT_VALUE")) {
                        RespView.SendData(Color.GREEN, Integer.parseInt(new String(value)));
                    }
                    else if(field.equals("HEART_RATE"))
                    {
                        final String heartrate = new String(value);
                        // Stored as an int for the SpO2 publish below, while the screen shows the
                        // received text unchanged.
                        value_HeartRate = Integer.parseInt(heartrate);
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                devHeartRate.setText(heartrate);
                            }
                        });
                    }
                    else if(field.equals("RESP_RATE"))
                    {
                        final String resprate = new String(value);
                        // Stored for the next SpO2 publish.
                        value_RespRate = Integer.parseInt(resprate);

                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                devRespRate.setText(resprate);
                            }
                        });
                    }
                    else if(field.equals("SPO2_VALUE"))
                    {
                        String spo2Text = new String(value);
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                devSpo2Value.setText(spo2Text);
                            }
                        });

                        // Parsed after the label update is posted, so a non-numeric value still
                        // reaches the screen before parseInt throws.
                        int spo2 = Integer.parseInt(spo2Text);
                        // Publishes only a non-zero reading that differs from the last one: 97
                        // after 97 is skipped, while 98 after 97 is sent. The shared dictionary's
                        // entry set is cleared first, so the publish carries SPO2_VALUE plus
                        // whichever of PI, heart rate and respiration rate are non-zero.
                        if(spo2 !=0 && spo2!= value_Spo2)
                        {
                            // Records the shown user's id on the shared device before the publish
                            // with argument 1.
                            QSYS.CurrentDeviceOnUI.tempUserID=FragmentSpo2.this.mCurrentUser.MDID;
                            QSYS.CurrentDeviceOnUI.Dict_PublishData.entrySet().clear();
                            QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("SPO2_VALUE",spo2);
                            if(value_PIValue!=0)
                                QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("PPG_PI",value_PIValue);
                            if(value_HeartRate !=0)
                                QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("HEART_RATE",value_HeartRate);
                            if(value_RespRate!=0)
                                QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("RESP_RATE",value_RespRate);
                            QSYS.CurrentDeviceOnUI.publishDataInJson(1);
                        }
                        // Updated after the comparison, even for zero. So 97, then 0, then 97
                        // publishes the second 97 again.
                        value_Spo2 = spo2;
                    }
                    else if(field.equals("PPG_PI"))
                    {
                        String PIvalue = new String(value);
                        // PI arrives in thousandths: "1250" becomes 1.25, which %5.2f shows as "
                        // 1.25".
                        value_PIValue = Integer.parseInt(PIvalue)/1000f;
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                devPIValue.setText(String.format("%5.2f",value_PIValue));
                            }
                        });
                    }
                    else if(field.equals("SPO2_POINT_VALUE")) {
                        // SpO2 pleth points share the upper wave view with ECG points.
                        ECGView.SendData(Color.GREEN, Integer.parseInt(new String(value)));
                    }
                    else if(field.equals("RESP_POINT_VALUE")) {
                        RespView.SendData(Color.GREEN, Integer.parseInt(new String(value)));
                    }
                    else {
                        // Any other field name is only logged, together with its text value.
                        Log.e(TAG, "未处理的数据字段:" + field + "=" + new String(value));
                    }

                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runingProgressBar.setVisibility(ProgressBar.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                runingProgressBar.setVisibility(ProgressBar.INVISIBLE);
                                // The icon is looked up in the root view on every reading.
                                ImageView signal = (ImageView) view.findViewById(R.id.img_signal);
                                if (rssi >= 0)
                                    signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_none));
                                else if (rssi > -50)
                                    signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_good));
                                else if (rssi > -60)
                                    signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                                else if (rssi > -70)
                                    signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));
                                else if (rssi > -80)
                                    signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                                else if (rssi > -90)
                                    signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));
                            }
                        });
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
                    Log.e(TAG, "onConnectionStateChange: status " + status + "newState "  + newState );
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            // This if guards the whole runOnUiThread call, so with Util.INFO false
                            // the connected state never reaches the screen.
                            if (Util.INFO)
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_blue);
                                    mConnectionStateText.setText(R.string.connected);
                                    FragmentSpo2.this.runingProgressBar.setIndeterminate(true);
                                    runingProgressBar.setVisibility(ProgressBar.INVISIBLE);
                                }
                            });
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            if (Util.INFO) {
                                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
                                        mConnectionStateText.setText(R.string.disconnected);
                                        runingProgressBar.setVisibility(ProgressBar.INVISIBLE);
                                    }
                                });
                            }
                            // On disconnect the GATT handle is closed and set to null, so a later
                            // connection has to open a new one.
                            if(mMDDevice.mBluetoothGatt!=null) {

                                mMDDevice.mBluetoothGatt.close();
                                mMDDevice.mBluetoothGatt=null;
                            }
                            break;
                        default:
                            // State 8: device reachable online instead of over BLE
                            if (newState == 8) {
                                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_yellow);
                                        mConnectionStateText.setText(R.string.mqtt_online);
                                        FragmentSpo2.this.runingProgressBar.setIndeterminate(true);
                                        runingProgressBar.setVisibility(ProgressBar.INVISIBLE);
                                    }
                                });
                            }
                            if (Util.ERROR) {
                                Log.e(TAG, "STATE_OTHER");
                            }
                            break;
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if (Util.WARN) {
                            Log.w(TAG, "onServicesDiscovered received with error: " + status);
                        }
                        return;
                    } else if (mMDDevice != null && mMDDevice.isPredefinedCharsFound == true)
                    {
                        if(mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null)
                            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
                        if(mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null)
                            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1,true);
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                        // WRITE_TYPE_DEFAULT requests a write with response, so
                        // onCharacteristicWrite reflects the device's acknowledgement.
                        mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else if (mMDDevice != null) {
                        mMDDevice.disconnect();
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS ) {
                        if (Util.ERROR) {Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status); }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, int status) {
                    // value is captured here and read later inside the posted runnables, after
                    // this callback has returned.
                    byte[] value = characteristic.getValue();
                    String uuid = characteristic.getUuid().toString();
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        if (uuid.equals(mMDDevice.BLE_Char_SystemID.getUuid().toString())) {
                            // Any one of the three identity replies is enough to stop the poll
                            // from requesting all three.
                            mGotsysteminfo = true;
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                        if (uuid.equals(mMDDevice.BLE_Char_ModelNumber.getUuid().toString())) {
                            mGotsysteminfo = true;
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                        if (uuid.equals(mMDDevice.BLE_Char_FirmwareRev.getUuid().toString())) {
                            mGotsysteminfo = true;
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                        if (uuid.equals(mMDDevice.BLE_Char_CurrentTime.getUuid().toString())) {
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Calendar calendar = Calendar.getInstance();
                                    // Helper.byteToLong(value) is treated as seconds and
                                    // multiplied by 1000 for milliseconds, then formatted as a
                                    // 12-hour hh:mm:ss time.
                                    calendar.setTimeInMillis(Helper.byteToLong(value) * 1000L);
                                    Date date = calendar.getTime();
                                    SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm:ss");
                                    String devicetime = timeformat.format(date);
                                    runingProgressBar.setVisibility(ProgressBar.INVISIBLE);
                                }
                            });
                        }
                        // Write1 is read back after each command. A reply needs at least 17 bytes:
                        // the command byte at index 0 and a 16-byte payload at indexes 1 to 16.
                        if (uuid.equals(mMDDevice.BLE_Char_Write1.getUuid().toString()) && value != null && value.length >= 17) {

                            // 0x0A: device name was changed
                            if (value[0] == 0x0A) {
                                final byte[] bytes_name = new byte[16];
                                for (int i = 0; i < 16; i++) {
                                    bytes_name[i] = value[i + 1];
                                }
                                // The 16 bytes are decoded as they are, so zero padding after a
                                // short name stays in the string.
                                mMDDevice.setDeviceName(new String(bytes_name));
                                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
                                        deviceName.setText(new String(bytes_name));
                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                            // 0x06: user binding was changed
                            if (value[0] == 0x06) {
                                final byte[] bytes_name = new byte[16];
                                for (int i = 0; i < 16; i++) {
                                    bytes_name[i] = value[i + 1];
                                }

                                // Calls QSYS.getFamilyMembersInfo for the logged-in user on this
                                // callback thread before posting ShowUser to redraw the bound
                                // user.
                                QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
                                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShowUser();

                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }

                        // A Read2 frame of at least 12 bytes carries heart rate at index 4 (0 to
                        // 255), respiration at 5 as a signed byte, temperature in bytes 6 and 7,
                        // and a big-endian step count in bytes 8 to 11.
                        if (uuid.equals(mMDDevice.BLE_Char_Read2.getUuid().toString()) && value != null && value.length >= 12) {
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                int heartRate = value[4] & 0xFF;
                                devHeartRate.setText(String.format("%d",heartRate));
                                int respRate =value[5];
                                devRespRate.setText(String.format("%d",respRate));
                                // Raw temperature in units of 0.02 K
                                double bodyTemp =((value[6] & 0xFF) * 256 + (value[7] & 0xFF));
                                // For example, bytes 0x3A 0x9C give 15004; 0.02 × 15004 = 300.08
                                // K, and minus 273.15 that is 26.93 °C.
                                bodyTemp = 0.02*bodyTemp -273.15;
                                devBodyTemp.setText(String.format("%3.2f",bodyTemp));
                                int step_count = 0;
                                // Built big-endian from four unsigned bytes: 00 00 01 2C gives 300
                                // steps.
                                step_count = ((value[8]&0xFF) << 24);
                                step_count += ((value[9]&0xFF) << 16);
                                step_count += ((value[10]&0xFF) << 8);
                                step_count += ((value[11]&0xFF));

                                // The readings plus the shared device's MAC address and type id
                                // are form-encoded and POSTed to the INSTDATAUPLOAD server URL,
                                // with false as the last argument.
                                String params = String.format("heartRate=%d&respRate=%d&fBodyTemp=%3.2f&step=%d&mac=%s&source_device=%s",heartRate, respRate,bodyTemp,step_count, QSYS.CurrentDeviceOnUI.getMACAddr(),QSYS.CurrentDeviceOnUI.TYPE_ID);
                                try {
                                    CommonResult result = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("INSTDATAUPLOAD"), params,"POST", false);
                                    // A non-zero returnCode or any exception is logged, and the
                                    // reading is not sent again.
                                    if(result.returnCode!=0)
                                    {
                                        Log.e(TAG, "发送实时数据错误: returncode="+result.returnCode + result.returnMessage);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "发送实时数据错误: "+ e.toString());
                                }
                                }
                            });
                        }
                        // The battery byte is compared as a signed value: above 90 is full, 71 to
                        // 90 is three quarters, 51 to 70 is half, 31 to 50 is a quarter, and 30 or
                        // below is empty.
                        if (uuid.equals(mMDDevice.BLE_Char_BatteryLvl.getUuid().toString()) && value != null && value.length > 0) {
                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView battery = (ImageView) view.findViewById(R.id.device_battery);
                                    if (value[0] > 90)
                                        battery.setImageResource(R.mipmap.icon_battery_100);
                                            else if (value[0] > 70)
                                                battery.setImageResource(R.mipmap.icon_battery_75);
                                    else if (value[0] > 50)
                                                battery.setImageResource(R.mipmap.icon_battery_50);
                                    else if (value[0] > 30)
                                                battery.setImageResource(R.mipmap.icon_battery_25);
                                    else if (value[0] > 10)
                                                battery.setImageResource(R.mipmap.icon_battery_empty);
                                    else
                                            battery.setImageResource(R.mipmap.icon_battery_empty);
                                }
                            });
                        }

                    } else {
                        if (Util.ERROR) {
                            Log.e(TAG, "onCharacteristicRead error: " + status);
                        }
                    }

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if (Util.WARN) {
                            Log.w(TAG, "Write failed");
                        }
                    }
                }
            };

    /**
     * Requires a device with status 1 and a resolved Write1; otherwise it shows a toast and
     * returns. The dialog starts with the current name. On OK it sends frame 0x0A plus the name
     * bytes, zero-padded to 20 bytes, then queues a read of Write1, whose reply
     * onCharacteristicRead turns into the rename confirmation.
     */
    private void changeDeviceName() {
        if(mMDDevice == null || mMDDevice.getStatus() != 1 || mMDDevice.BLE_Char_Write1 ==null) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        final EditText et = new EditText(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("请输入设备名称");
        builder.setIcon(R.drawable.ic_launcher_foreground);
        builder.setView(et);
        et.setText(mMDDevice.getDeviceName());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                byte[] send_string = new byte[20];
                for (int i = 0; i < 19; i++) {
                    send_string[i] = 0;
                }
                // getBytes uses the platform default charset, which is UTF-8 on Android, so the
                // limit below counts bytes, not characters.
                byte[] name = et.getText().toString().getBytes();
                int length = name.length;
                // Rejects names of 19 bytes or more. Six CJK characters take 18 bytes in UTF-8 and
                // pass; seven take 21 and are refused.
                if (length >= 19) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                send_string[0] = 0x0A;
                for (int j = 0; j < length; j++) {
                    send_string[j + 1] = name[j];
                }

                mMDDevice.BLE_Char_Write1.setValue(send_string);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                // The read is queued right after the write, and its reply is handled in
                // onCharacteristicRead's Write1 branch.
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }


    /**
     * Opens a list of all users with the bound user preselected. On OK the selected user becomes
     * current, its id goes into the device's tempUserID, the header updates, and the bind checkbox
     * shows whether that id is already bound. Nothing is written to the device here; binding goes
     * through the checkbox.
     */
    private void changeDeviceUser() {
        if(mMDDevice==null) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG);
            toast.show();
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("请选择用户");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View alertview = inflater.inflate(R.layout.listview_users,null,false);
        final AdapterUserList listAdapter;
        ListView lv = (ListView) alertview.findViewById(R.id.lv);
        MDUsers =  QSYS.getMDUserList();
        listAdapter =new AdapterUserList(getContext(),MDUsers);
        // posSelected is set only when a listed user matches the bound id; otherwise the adapter
        // keeps its own default.
        int mdid = mMDDevice.getBindedMDID();
        if(mMDDevice!=null && mdid != 0) {
            for (MDUser user : MDUsers) {
                if(user.MDID == mdid) {
                    listAdapter.posSelected = MDUsers.indexOf(user);
                    break;
                }
            }
        }
        lv.setAdapter(listAdapter);
        // Item clicks do nothing here; the OK handler reads listAdapter.posSelected instead.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
        builder.setView(alertview);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int pos = listAdapter.posSelected;
                // pos indexes MDUsers as loaded when this dialog opened.
                mCurrentUser = MDUsers.get(pos);
                if(mMDDevice != null)
                    mMDDevice.tempUserID = mCurrentUser.MDID;
                devUserImage.setImageURI(FragmentSpo2.this.mCurrentUser.imgURI);
                devUserName.setText(FragmentSpo2.this.mCurrentUser.Name);
                // The box is checked only when the chosen user is the one already bound, so
                // clicking it next toggles it to unbind; for any other user the next click binds.
                if(mMDDevice.getBindedMDID() == mMDDevice.tempUserID)
                    cb_binding.setChecked(true);
                else
                    cb_binding.setChecked(false);

            }
        }).setNegativeButton("取消", null);
        builder.show();

    }

   /**
    * Prefills the field with the device name and, on OK, sends frame 0xFF followed by the typed
    * bytes. It uses the same 19-byte limit and write-then-read sequence as a rename. Unlike
    * changeDeviceName, it does not check status or Write1 first.
    */
   private void resetDevice() {
        final EditText et = new EditText(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("请输入设备配对码以确认重置？重置后设备将重启并回到初始状态，设备内存储的未采集数据将丢失！");
        builder.setIcon(R.drawable.ic_launcher_foreground);
        builder.setView(et);
        et.setText(mMDDevice.getDeviceName());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                byte[] send_string = new byte[20];
                for(int i=0;i<19;i++){send_string[i]=0;}
                byte[] name=et.getText().toString().getBytes();
                int length = name.length;
                if(length >= 19) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // Byte 0 = 0xFF selects this command. onCharacteristicRead has no 0xFF branch, so
                // the reply read back from Write1 shows nothing.
                send_string[0]=(byte) 0xFF;
                for(int j=0;j<length;j++){
                    send_string[j+1]=name[j];
                }

                mMDDevice.BLE_Char_Write1.setValue(send_string);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
            }
        }).setNegativeButton("取消",null);
        builder.show();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater,container,savedInstanceState);
        this.mMDDevice = QSYS.CurrentDeviceOnUI;
        this.mDeviceAddress = this.mMDDevice.getMACAddr();
        QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_spo2);
        int orientation = QSYS.App_Context.getResources().getConfiguration().orientation;
        Log.e(TAG,"orientation="+orientation);
        this.mScreenLandScape = false;
        this.view = inflater.inflate(R.layout.activity_mspo2, container, false);

        LinearLayout layout_currentuser = (LinearLayout)view.findViewById(R.id.layout_currentuser);
        layout_bind = (LinearLayout)view.findViewById(R.id.layout_bind);
        cb_binding = (CheckBox)view.findViewById(R.id.cb_bind);
        // The bind row appears only for a device with a device_id; otherwise it is hidden but
        // still takes up space.
        if((this.mMDDevice != null) && (this.mMDDevice.device_id != null)) {
            layout_bind.setVisibility(View.VISIBLE);

        if(this.mMDDevice.getBindedMDID()!=0)
            cb_binding.setChecked(true);
        else
            cb_binding.setChecked(false);
        }
        else
        {
            layout_bind.setVisibility(View.INVISIBLE);
        }
        cb_binding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already toggled the box, so checked means bind tempUserID and
                // unchecked means unbind the currently bound id. A false result from
                // bind_unbind_to_user flips the box back.
                if(cb_binding.isChecked())
                {
                    Log.e(TAG,"开始绑定流程");
                    if(mMDDevice.bind_unbind_to_user("BIND",mMDDevice.tempUserID)==false)
                    {
                        cb_binding.setChecked(false);
                    }
                }
                else
                {
                    Log.e(TAG,"开始解绑流程");
                    if(mMDDevice.bind_unbind_to_user("UNBIND",mMDDevice.getBindedMDID())==false)
                        cb_binding.setChecked(true);
                }

            }
        });

        this.runingProgressBar = (ProgressBar) view.findViewById(R.id.Runing_ProgressBar);
        this.devUserImage = (ImageView)view.findViewById(R.id.device_userpicture);
        this.devUserName  = (TextView) view.findViewById(R.id.device_username);
        mLog = (TextView)view.findViewById(R.id.tv_exceptions);

        layout_currentuser.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeDeviceUser();
                    }
                }
        );


        final TextView deviceName = (TextView)view.findViewById(R.id.device_name);
        deviceName.setText(this.mMDDevice.getDeviceName());
        final ImageView icon = (ImageView)view.findViewById(R.id.device_icon);
        icon.setImageURI(mMDDevice.imgDevice);

        deviceName.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeDeviceName();
                    }
                }
        );



        this.ECGView = (WaveView)view.findViewById(R.id.ecgView);
        this.RespView = (WaveView)view.findViewById(R.id.respView);

        // Both waves use the shown device's DATA_SPS. The upper view takes the channel-1 reference
        // values and the lower view the channel-2 ones, both labelled in mV.
        ECGView.initWave(Color.BLACK,
                QSYS.CurrentDeviceOnUI.DATA_SPS,
                1,
                QSYS.CurrentDeviceOnUI.DATA_REF_BASE1,
                QSYS.CurrentDeviceOnUI.DATA_REF_1MV1,
                "mV");


        RespView.initWave(Color.BLACK,
                QSYS.CurrentDeviceOnUI.DATA_SPS,
                1,
                QSYS.CurrentDeviceOnUI.DATA_REF_BASE2,
                QSYS.CurrentDeviceOnUI.DATA_REF_1MV2,
                "mV");




        this.devHeartRate = (TextView)view.findViewById(R.id.device_text_heartrate);
        this.devRespRate = (TextView)view.findViewById(R.id.device_text_resprate);
        this.devBodyTemp = (TextView)view.findViewById(R.id.device_text_bodytemp);
        this.devSpo2Value= (TextView)view.findViewById(R.id.device_text_spo2);
        this.devPIValue= (TextView)view.findViewById(R.id.device_text_PI);




        this.mConnectionStateLayout = (LinearLayout)view.findViewById(R.id.area_status);
        this.mConnectionStateText   = (TextView)view.findViewById(R.id.device_status);
        // Statuses 1 and 2 both show as connected, 8 as online, and anything else as disconnected.
        if(this.mMDDevice.getStatus() == 1||this.mMDDevice.getStatus() == 2)
        {
            this.mConnectionStateText.setText(R.string.connected);
            this.mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_blue);
        } else if(this.mMDDevice.getStatus() == 8) {
            this.mConnectionStateText.setText(R.string.mqtt_online);
            this.mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_yellow);
        } else {
            this.mConnectionStateText.setText(R.string.disconnected);
            this.mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
        }

        this.ET_UserInput = (EditText) view.findViewById(R.id.et_user_input);
        this.BTN_SendInput = (Button) view.findViewById(R.id.btn_test);
        BTN_SendInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback goes into the shared publish dictionary without clearing it first,
                // then is published with argument 2. The thank-you toast shows either way.
                if(ET_UserInput.getText()!=null)
                {
                    QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("USER_FEELING",ET_UserInput.getText().toString());
                    mMDDevice.publishDataInJson(2);
                }

                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "感谢您的反馈",Toast.LENGTH_LONG);
                toast.show();

            }
        });
        return view;
    }




    @Override
    public void onResume() {
        super.onResume();
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 9;
        QSYS.mActivityTabbar.navView.setVisibility(View.GONE);
        this.mMDDevice = QSYS.CurrentDeviceOnUI;
        this.mDeviceAddress = this.mMDDevice.getMACAddr();
        connectToDevice();

        if(this.mMDDevice.getBindedMDID()!=0)
        ShowUser();
        else {

            MDUsers = QSYS.getMDUserList();

            ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int i) {
                    // Treats i as 1-based: tapping the first name gives i = 1 and selects MDUsers
                    // index 0.
                    MDUser user = MDUsers.get(i - 1);
                    Log.e(TAG, String.format("翻的是几号? %d, name=%s", i, user.Name));

                    // The chosen id goes into tempUserID, which the bind checkbox later sends. The
                    // picture here is loaded from imgLocalPath, while the other paths use imgURI.
                    QSYS.CurrentDeviceOnUI.tempUserID 	= user.MDID;
                    FragmentSpo2.this.mCurrentUser 		= user;
                    FragmentSpo2.this.devUserImage.setImageURI(Uri.fromFile(new File(FragmentSpo2.this.mCurrentUser.imgLocalPath)));
                    FragmentSpo2.this.devUserName.setText(FragmentSpo2.this.mCurrentUser.Name);
                }
            };

            ActionSheetDialog dialog = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle("请选择使用者");
            for (int i = 0; i < MDUsers.size(); i++) {
                dialog.addSheetItem(MDUsers.get(i).Name, ActionSheetDialog.SheetItemColor.Blue, listener);
            }
            dialog.show();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        disconnectFromDevice();
    }
}
