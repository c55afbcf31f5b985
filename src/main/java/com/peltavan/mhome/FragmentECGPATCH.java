/*
 * Runs the screen for one Bluetooth LE patch: it connects through the device object held in QSYS,
 * sends framed ASCII commands on one write characteristic, and turns the device's reads and
 * notifications into chart points, vital values, battery, signal and name updates. onResume
 * connects and starts a five-second poll timer. The poll timer reads the realtime, battery and
 * time characteristics and re-applies the notification choice, while onServicesDiscovered sends
 * the start commands. Notification bytes are gathered in a 256-byte buffer and split into frames,
 * each checked by a sum-OR-0x80 checksum before it is decoded. ECG samples fill a 1000-slot ring
 * that the chart's frame callback drains four points at a time, and every view change made from a
 * Bluetooth callback is posted to the tab bar activity's UI thread.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seeker.luckychart.charts.AbstractChartView;
import com.seeker.luckychart.charts.ECGChartView;
import com.seeker.luckychart.model.ECGPointValue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its state lives in instance fields that the UI thread, the poll timer thread and the Bluetooth
 * callbacks all touch; the device, the users and the login come from the static QSYS holder rather
 * than from fragment arguments.
 */
public class FragmentECGPATCH extends Fragment {
    private final static String TAG = "FragmentECGPATCH";
    private ProgressBar runingProgressBar;
    private LinearLayout mConnectionStateLayout;
    private TextView mConnectionStateText;
    private MDDevice mMDDevice;
    private String mDeviceName;
    private boolean mScreenLandScape = false;
    private HashMap<String, BluetoothGattCharacteristic> mGattCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
    private String mDeviceAddress = null;
    private View view = null;
    ImageView devUserImage = null;
    TextView  devUserName = null;
    /**
     * Set after any successful read of the system ID, firmware revision or model number; until
     * then the poll task requests all three on every run.
     */
    private boolean mGotsysteminfo = false;

    private ECGChartView ECGView;
    /**
     * Ring of ECG points. The notification parser writes it at ecgPointsCounter and the chart
     * callback reads it at indexEcg; both positions go back to zero together when the write
     * position reaches 1000.
     */
    private ECGPointValue[] mValues = new ECGPointValue[1000];
    private TextView mLog;

    private TextView TV_HeartRate;
    private TextView TV_BodyTemp;

    /**
     * High and low bytes of the last decoded heart rate and body temperature. A frame updates only
     * the halves its flag byte selects, and the value shown is high*256+low.
     */
    byte[] bytesHeartRate = new byte[2];
    byte[] bytesBodyTemp  = new byte[2];

    /**
     * Read position into mValues, moved on by four after each chunk is handed to the chart.
     */
    private int indexEcg = 0;
    /**
     * Write position into mValues; reaching 1000 sends both positions back to zero.
     */
    private int ecgPointsCounter = 0;
    /**
     * Becomes true with the first decoded ECG sample; until then the chart callback pushes
     * nothing.
     */
    private boolean ready = false;

    /**
     * The person whose sex, height and weight syncUserInformation sends. ShowUser and both user
     * pickers replace it, and ShowUser sets it to null when its lookup finds no member.
     */
    private MDUser mCurrentUser = new MDUser();

    private ArrayList<MDUser> MDUsers ;
    /**
     * Buffer that rebuilds frames from notification packets. len_byteBufferBLE counts the valid
     * bytes and the slot at that count is kept as a zero terminator, so at most 255 data bytes are
     * held.
     */
    private byte byteBufferBLE[] = new byte[256];
    int  len_byteBufferBLE = 0;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

    static char c_BT1_ECG_ConfigTest[] = new char[]{0x06, '0', '7'};
    static char c_BT1_ECG_StartTest[] = new char[]{0x08, '0', 'A'};
    static char c_BT1_ECG_StartECG[] = new char[]{0x0C, '0', '0', '6', '0', 0x03};
    static char c_BT1_ECG_EndTest[] = new char[]{0x0D, '0', '0', '6', '0', 0x03};

    /**
     * Daemon timer for the periodic poll; connectToDevice replaces it and disconnectFromDevice
     * cancels it.
     */
    private Timer mTimerRepeat;

    /**
     * Adds four items whose ids, 0 to 3, are the cases that onMenuClick switches on.
     */
    public boolean onMenuPrepare(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, "修改设备名称");
        menu.add(Menu.NONE, 1, Menu.NONE, "更改用户");
        menu.add(Menu.NONE, 2, Menu.NONE, "空中升级");
        menu.add(Menu.NONE, 3, Menu.NONE, "重置设备");
        return true;
    }

    /**
     * Maps menu ids to rename, user rebinding, a TIOADSilence built from the Bluetooth device,
     * activity and root view, and reset. Any other id does nothing but is still reported as
     * handled.
     */
    public boolean onMenuClick(MenuItem item, int itemId) {
        switch (itemId) {
            case 0: //修改名称
                changeDeviceName();
                break;
            case 1: //换绑用户
                changeDeviceUser();
                break;
            case 2: //固件升级:
              new TIOADSilence(mMDDevice.getBLEDevice(), getActivity(), view);
              break;
            case 3: //重置:
                 resetDevice();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Drops notifications, the connection and the timer before asking the tab bar to show fragment
     * 2, and returns true so the back press counts as consumed.
     */
    public boolean onBackKeyDown() {
        disconnectFromDevice();
        QSYS.mActivityTabbar.setFragment(2);
        return true;
    }

    /**
     * Writes to the exceptions text view: append keeps the earlier text, otherwise it is replaced.
     */
    public void exceptionLog( CharSequence text,  boolean append){
        if(append){
            mLog.append(text);
        }else{
            mLog.setText(text);
        }
    };

    /**
     * Looks up the bound member in the family map, keyed by the bound id as a string; a bound id
     * of 0 leaves everything untouched. The result replaces mCurrentUser even when it is null, and
     * the picture and name views change only for a member that was found.
     */
    private void ShowUser(){
        if(mMDDevice.getBindedMDID() != 0) {
            mCurrentUser = QSYS.FamilyMemberMap.get(String.valueOf(mMDDevice.getBindedMDID()));
            if (mCurrentUser != null) {
                devUserImage.setImageURI(mCurrentUser.imgURI);
                devUserName.setText(mCurrentUser.Name);
            }
        }
    }
    /**
     * Starts the poll timer before the connect call. The timer waits 5 seconds and then runs every
     * 5 seconds on its own thread. Any earlier timer is cancelled first, so repeated calls from
     * onResume leave only one poller.
     */
    private void connectToDevice() {
        runingProgressBar.setIndeterminate(true);
        runingProgressBar.setVisibility(View.VISIBLE);
        if (mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }
        mTimerRepeat = new Timer(true);

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    // cancel() only stops future runs, so once this fragment is no longer the one
                    // shown, the current run still goes through the body below one last time.
                    if (!(QSYS.mCurrentShowFragment instanceof FragmentECGPATCH)) {
                        cancel();
                    }
                    // Polling happens only while the device reports status 1 and its realtime
                    // characteristic exists; the values arrive in onCharacteristicRead.
                    if (mMDDevice != null && mMDDevice.getStatus() == 1
                            && mMDDevice.BLE_Char_Read2 != null) {
                        //实时数据
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read2);
                        //电池电量数据
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                        //读取时间
                        mMDDevice.readCharacteristic(mMDDevice.BLE_Char_CurrentTime);
                        // Each run turns the second notify characteristic off again and the first
                        // one on; only changes on the first one reach the frame parser.
                        if (mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null){
                            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
                        }
                        if (mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null){
                            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
                        }

                        // The signal strength comes back in onReadRemoteRssi. If a disconnect has
                        // already cleared the Gatt field, the exception raised here is caught
                        // below and ends this run.
                        mMDDevice.mBluetoothGatt.readRemoteRssi();

                        // The three identity reads repeat until onCharacteristicRead records a
                        // success for any one of them.
                        if(!mGotsysteminfo){
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_SystemID);
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_FirmwareRev);
                            mMDDevice.readCharacteristic(mMDDevice.BLE_Char_ModelNumber);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mTimerRepeat.schedule(task, 5000L, 5000);

        // With status 1 the notification setup is requested at once; otherwise it waits for
        // onServicesDiscovered after the connection comes up.
        if (mMDDevice.getStatus() == 1){
            mMDDevice.connectToDevice(mGattCallback);
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
        } else{
            mMDDevice.connectToDevice(mGattCallback);
        }

    };

    /**
     * Switches both notifications off before disconnecting, so the parser receives no more frames,
     * and then stops the poll timer. A null device skips the Bluetooth steps, but the timer is
     * still cancelled.
     */
    private void disconnectFromDevice() {
        if (mMDDevice != null) {
            if (mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null){
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, false);
            }
            if (mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null){
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
            }
            mMDDevice.disconnect();
        }
        if(mTimerRepeat != null) {
            mTimerRepeat.cancel();
        }
    }

    /**
     * Sends two commands on the write characteristic. The first has 16 bytes: opcode 0x08, ASCII
     * '0' and 'A', the current Unix time in seconds as ten ASCII digits, two ASCII hex digits of a
     * checksum, and 0x03. The checksum is the byte-wrapped sum of positions 1 to 12, so the opcode
     * is left out of it. A fixed six-byte command follows after a one-second pause. Each write is
     * skipped with a toast when the status is not 1.
     */
    public void startTest() {
        String strCmdString ="";
        byte [] byteCmd = new byte[]{0x08, 0x30, 0x41, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x03};
        // %010d only pads, so positions 3 to 12 get the first ten digits of the seconds value; a
        // shorter value gets leading zeros.
        strCmdString = String.format("%010d", System.currentTimeMillis()/1000);
        byteCmd[3] = (byte)strCmdString.charAt(0);
        byteCmd[4] = (byte)strCmdString.charAt(1);
        byteCmd[5] = (byte)strCmdString.charAt(2);
        byteCmd[6] = (byte)strCmdString.charAt(3);
        byteCmd[7] = (byte)strCmdString.charAt(4);
        byteCmd[8] = (byte)strCmdString.charAt(5);
        byteCmd[9] = (byte)strCmdString.charAt(6);
        byteCmd[10] = (byte)strCmdString.charAt(7);
        byteCmd[11] = (byte)strCmdString.charAt(8);
        byteCmd[12] = (byte)strCmdString.charAt(9);
        // The sum is kept in a byte and wraps modulo 256. %02X prints a negative byte as its
        // unsigned value, so a sum of 458 wraps to -54 and is written as the two characters C and
        // A.
        byte check = 0;
        for(int i = 1; i <= 12; i ++){
            check += byteCmd[i];
        }
        strCmdString = String.format("%02X",check);
        byteCmd[13] = (byte)strCmdString.charAt(0);
        byteCmd[14] = (byte)strCmdString.charAt(1);
        byteCmd[15] = 0x03;
        // Status 1 is the value every check in this class treats as connected; the command has
        // already been built when this check runs.
        if(mMDDevice.getStatus() != 1) {
            Toast.makeText(getActivity().getApplicationContext(), "Device not connect. Please try to re-connect.", Toast.LENGTH_LONG).show();
            return;
        }
        mMDDevice.BLE_Char_Write1.setValue(byteCmd);
        mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
        //延时1秒，等待命令接收完成.
        try {
            // The sleep blocks whichever thread called: the Bluetooth callback thread when the
            // call comes from onServicesDiscovered, or the UI thread when it comes from the user
            // dialog.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Fixed bytes with no computed part: opcode 0x0C, the ASCII characters 0060, and 0x03.
        byte [] byteCmd2 = new byte[]{0x0C, 0x30, 0x30, 0x36, 0x30, 0x03};
        if(mMDDevice.getStatus() != 1) {
            Toast.makeText(getActivity().getApplicationContext(), "Device not connect. Please try to re-connect.", Toast.LENGTH_LONG).show();
            return;
        }
        mMDDevice.BLE_Char_Write1.setValue(byteCmd2);
        mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
    };

   /**
    * Builds a 13-byte command: opcode 0x06, ASCII '0' and '7', a sex digit, height and weight as
    * three ASCII digits each, two ASCII hex digits of the checksum of positions 1 to 9, and 0x03.
    * Example: sex 0, height 170 and weight 65 give '0','1','7','0','0','6','5'; with the leading
    * '0' and '7' the sum is 458, which wraps to 0xCA, so positions 10 and 11 hold 'C' and 'A'.
    */
   public void syncUserInformation(){
        String strCmdString ="";
        byte [] byteCmd = new byte[]{0x06, 0x30, 0x37, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x03};
        // mCurrentUser must not be null here because its fields are read straight away. Only 0
        // gives '0'; any other sex value is sent as '1'.
        if(mCurrentUser.sex == 0){
            byteCmd[3] = 0x30;
        }else{
            byteCmd[3] = 0x31;
        }
        // A value above 999, or a negative one, formats to more than three characters, and only
        // the first three are copied.
        strCmdString = String.format("%03d", mCurrentUser.Height);
        byteCmd[4] = (byte)strCmdString.charAt(0);
        byteCmd[5] = (byte)strCmdString.charAt(1);
        byteCmd[6] = (byte)strCmdString.charAt(2);
        strCmdString = String.format("%03d", mCurrentUser.Weight);
        byteCmd[7] = (byte)strCmdString.charAt(0);
        byteCmd[8] = (byte)strCmdString.charAt(1);
        byteCmd[9] = (byte)strCmdString.charAt(2);
        byte check = 0;
        for(int i = 1; i <= 9; i ++){
            check += byteCmd[i];
        }
        strCmdString = String.format("%02X",check);
        byteCmd[10] = (byte)strCmdString.charAt(0);
        byteCmd[11] = (byte)strCmdString.charAt(1);
        byteCmd[12] = 0x03;
        if(mMDDevice.getStatus() != 1) {
            Toast.makeText(getActivity().getApplicationContext(), "Device not connect. Please try to re-connect.", Toast.LENGTH_LONG).show();
            return;
        }
        mMDDevice.BLE_Char_Write1.setValue(byteCmd);
        mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
    };

    /**
     * Needs status 1 and an existing write characteristic. On confirm it builds a 20-byte command:
     * 0x0A, then the name's bytes in the platform default charset, with the rest left zero. Input
     * of 19 bytes or more is refused, so at least one zero always follows the name. For example
     * "Patch01" fills positions 1 to 7 and leaves 8 to 19 zero. After the write the same
     * characteristic is read back, and onCharacteristicRead shows the name the device returns.
     */
    private void changeDeviceName(){
        if(mMDDevice == null
                ||mMDDevice.getStatus() != 1
                || mMDDevice.BLE_Char_Write1 == null) {
            Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        final EditText et = new EditText(getContext());
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setTitle("请输入设备名称");
        builder.setIcon(R.drawable.ic_launcher_foreground);
        builder.setView(et);
        et.setText(mMDDevice.getDeviceName());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                byte [] byteCmd = new byte[20];
                for(int j = 0; j < 19;j ++){
                    byteCmd[j] = 0;
                }
                byte [] bytesName = et.getText().toString().getBytes();
                int l = bytesName.length;
                if(l >= 19 ){
                    Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG).show();
                    return;
                }
                byteCmd[0] = 0x0A;
                for(int i1 = 0; i1 < l; i1 ++) {
                    byteCmd[i1 + 1] = bytesName[i1];
                }
                mMDDevice.BLE_Char_Write1.setValue(byteCmd);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
            }
        });
        builder.setNegativeButton("取消",null);
        builder.show();
    }

    /**
     * Offers the QSYS user list in a dialog with the bound user preselected. On confirm the choice
     * is sent to the device, the family data is refreshed, the start commands are re-sent, and the
     * binding is posted to the server.
     */
    private void changeDeviceUser(){

        if(mMDDevice == null
                ||mMDDevice.getStatus() != 1
                || mMDDevice.BLE_Char_Write1 == null) {
            Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder listDialg =new AlertDialog.Builder(getContext());
        listDialg.setTitle("请选择用户");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater
                .inflate(R.layout.listview_users, null, false);
        ListView lv = (ListView) view.findViewById(R.id.lv);
        MDUsers = QSYS.getMDUserList();
        final AdapterUserList listAdapter = new AdapterUserList(getContext(), MDUsers);
        //遍历用户组，寻找已绑定的用户
        int tempID = mMDDevice.getBindedMDID();
        // A bound id of 0 keeps the adapter's default selection; otherwise the first user with the
        // same MDID is marked.
        if(mMDDevice != null && tempID != 0) {
            for (MDUser tempMDUser : MDUsers) {
                if (tempMDUser.MDID == tempID) {
                    listAdapter.posSelected = MDUsers.indexOf(tempMDUser);
                    break;
                }
            }
        }

        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listDialg.setView(view);
        listDialg.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Row the adapter marks as selected; it indexes the same MDUsers list that the
                // adapter was built from.
                int posSelected = listAdapter.posSelected;
                mCurrentUser = MDUsers.get(posSelected);
                // The device sync, the family refresh, the view update and startTest all happen
                // before the server call, so the device has already changed even when the server
                // then rejects the binding.
                syncUserInformation();
                QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        ShowUser();
                        Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                    }
                });
                startTest();
                //向服务器上传用户绑定信息
                CommonResult result;
                // from_user_id and to_user_id both carry the chosen user's MDID; sub_type is
                // always "0" and the device is named by its MAC address.
                String postContent = String.format("device_type=%s&sub_type=%s&device_id=%s&from_user_id=%d&to_user_id=%d",
                        mMDDevice.TYPE_ID  ,"0",mMDDevice.getMACAddr(),MDUsers.get(posSelected).MDID, MDUsers.get(posSelected).MDID);
                result = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"), postContent, "POST", true);
                // A non-zero return code ends the handler after a toast; on success the user is
                // sent to the device a second time.
                if (result.returnCode != 0) {
                    Toast.makeText(getActivity().getApplicationContext(), "绑定设备失败:" + result.returnCode
                            + result.returnMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                mCurrentUser = MDUsers.get(posSelected);
                syncUserInformation();
                Toast.makeText(getActivity().getApplicationContext(), "绑定设备成功", Toast.LENGTH_LONG).show();
            }
        });

        listDialg.setNegativeButton("取消",null);
        listDialg.show();
    }

    /**
     * Uses the same 20-byte layout, length limit and read-back as rename, but with opcode 0xFF
     * followed by whatever text is entered; the field starts out holding the device name.
     */
    private void resetDevice(){
        if(mMDDevice == null
                ||mMDDevice.getStatus() != 1
                || mMDDevice.BLE_Char_Write1 == null) {
            Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        final EditText et = new EditText(getContext());
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setTitle("请输入设备配对码以确认重置？重置后设备将重启并回到初始状态，设备内存储的未采集数据将丢失！");
        builder.setIcon(R.drawable.ic_launcher_foreground);
        builder.setView(et);
        et.setText(mMDDevice.getDeviceName());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                byte [] byteCmd = new byte[20];
                for(int j = 0; j < 19;j ++){
                    byteCmd[j] = 0;
                }
                byte [] bytesName = et.getText().toString().getBytes();
                int l = bytesName.length;
                if(l >= 19 ){
                    Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG).show();
                    return;
                }
                byteCmd[0] = (byte) 0xFF;
                for(int i1 = 0; i1 < l; i1 ++) {
                    byteCmd[i1 + 1] = bytesName[i1];
                }
                mMDDevice.BLE_Char_Write1.setValue(byteCmd);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
            }
        });
        builder.setNegativeButton("取消",null);
        builder.show();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Takes the device from QSYS.CurrentDeviceOnUI, so that field must be set before this fragment
     * is shown. It inflates the layout, wires the user area and the name to their dialogs, and
     * sets up the chart.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();
        //先生成视图
        QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_ecgpatch);
        Log.e(TAG, "orientation=" + QSYS.App_Context.getResources().getConfiguration().orientation);
        mScreenLandScape = false;
        view = inflater.inflate(R.layout.activity_ecgpatch, container, false);
        LinearLayout CurrentUserView = (LinearLayout) view.findViewById(R.id.layout_currentuser);
        runingProgressBar = view.findViewById(R.id.Runing_ProgressBar);
        devUserImage = view.findViewById(R.id.device_userpicture);
        devUserName = view.findViewById(R.id.device_username);
        mLog = view.findViewById(R.id.tv_exceptions);
        TV_HeartRate = view.findViewById(R.id.device_text_heartrate);
        TV_BodyTemp = view.findViewById(R.id.device_text_bodytemp);
        CurrentUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            changeDeviceUser();
            }
        });

        TextView device_name = view.findViewById(R.id.device_name);
        device_name.setText(mMDDevice.getDeviceName());
        ImageView device_icon = view.findViewById(R.id.device_icon);
        device_icon.setImageURI(mMDDevice.imgDevice);

        device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDeviceName();
            }
        });

        ECGView = view.findViewById(R.id.respView);
        ECGView.initDefaultChartData(true, true);
        // Runs once per chart frame. When the slots at indexEcg and indexEcg+3 are filled, it
        // hands a copy of those four points to the chart and moves on by four. At indexEcg 996 the
        // length test fails, so nothing more is drawn until the writer sends both positions back
        // to zero.
        ECGView.setFrameRenderCallback(new AbstractChartView.FrameRenderCallback() {
            @Override
            public void onPrepareNextFrame(long lDeltaTime) {
                //先生成数据，然后交由render，当然也可以在外面直接调用updatePointsToRender方法
                if(ready) {
                    if(ECGView.getChartData() != null &&
                            mValues[indexEcg + 0] != null && mValues[indexEcg + 3] != null && (indexEcg + 4) < mValues.length) {
                        ECGView.updatePointsToRender(Arrays.copyOfRange(mValues, indexEcg, indexEcg + 4));
                        indexEcg = indexEcg + 4;
                    }
                }
            }
        });
        // The chart is paused, reset, set to mode 1 and resumed, in that order, before it is first
        // shown.
        ECGView.onPause();
        ECGView.reset();
        ECGView.setMode(1);
        ECGView.onResume();

        mConnectionStateLayout = (LinearLayout) view.findViewById(R.id.area_status);
        mConnectionStateText = (TextView) view.findViewById(R.id.device_status);
        // Sets the first label from status 1; later changes come through onConnectionStateChange.
        if (mMDDevice.getStatus() == 1) {
            mConnectionStateText.setText(R.string.connected);
        } else {
            mConnectionStateText.setText(R.string.disconnected);
        }

        return view;
    }

    /**
     * Records this fragment and index 8 in QSYS; the poll task checks that record on each run.
     * Bottom navigation stays hidden until onPause. It then reads the device again, connects, and
     * either shows the bound user or opens an action sheet to choose one.
     */
    @Override
    public void onResume() {
        super.onResume();
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 8;
        QSYS.mActivityTabbar.navView.setVisibility(View.GONE);
        mMDDevice = QSYS.CurrentDeviceOnUI;
        mDeviceAddress = mMDDevice.getMACAddr();
        connectToDevice();
        if(mMDDevice.getBindedMDID() != 0) {
            ShowUser();
        }else{
            //设备未绑定用户时，让用户选择使用者
            MDUsers = QSYS.getMDUserList();
            // which is treated as counting from one, so the first sheet item maps to MDUsers index
            // 0. The chosen MDID goes into the device's tempUserID, and the picture comes from the
            // user's local file path rather than from imgURI.
            final ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    MDUser tempMDUser =  MDUsers.get(which - 1);
                    Log.e(TAG, String.format("翻的是几号? %d, name=%s", which ,tempMDUser.Name));
                    QSYS.CurrentDeviceOnUI.tempUserID = tempMDUser.MDID;
                    mCurrentUser = tempMDUser ;
                    devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
                    devUserName.setText(mCurrentUser.Name);
                }
            };
            ActionSheetDialog actionSheetDialog = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
            actionSheetDialog.setCancelable(true);
            actionSheetDialog.setCanceledOnTouchOutside(true);
            actionSheetDialog.setTitle("请选择使用者");
            // Items are added in list order, so each sheet position is its list index plus one.
            for(int i = 0 ; i < MDUsers.size(); i ++) {
                actionSheetDialog.addSheetItem( MDUsers.get(i).Name , ActionSheetDialog.SheetItemColor.Blue,
                        listener);
            }
            actionSheetDialog.show();
        }
        if (ECGView != null) {
            ECGView.onResume();
        }
    }
    /**
     * Restores navigation and pauses chart drawing; the connection and the poll timer keep running
     * until onDestroy or the back key.
     */
    @Override
    public void onPause() {
        super.onPause();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        if (ECGView != null) {
            ECGView.onPause();
        }
    }
    /**
     * Final teardown: notifications off, disconnect, timer cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
        disconnectFromDevice();
    }

    /**
     * Passed to MDDevice.connectToDevice. Its methods update the frame buffer, the ECG ring and
     * mGotsysteminfo directly, but post every view change through the tab bar activity's
     * runOnUiThread.
     */
    private final MDBLECallback mGattCallback = new MDBLECallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // On a successful read it hides the progress bar and picks an icon: 0 or above gives
            // none, -1 to -49 good, -50 to -69 normal, -70 to -89 bad, so -65 shows normal. At -90
            // or below the icon stays as it was.
            super.onReadRemoteRssi(gatt, rssi, status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                    public void run() {
                        runingProgressBar.setVisibility(View.INVISIBLE);
                        ImageView SignalView = view.findViewById(R.id.img_signal);
                        if(rssi >= 0){
                            SignalView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),
                                    R.mipmap.icon_ble_signal_none));
                        }else if(rssi > -50){
                            SignalView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),
                                    R.mipmap.icon_ble_signal_good));
                        }else if(rssi > -60){
                            SignalView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),
                                    R.mipmap.icon_ble_signal_normal));
                        }else if(rssi > -70) {
                            SignalView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),
                                    R.mipmap.icon_ble_signal_normal));
                        }else if(rssi > -80){
                            SignalView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),
                                    R.mipmap.icon_ble_signal_bad));
                        }else if(rssi > -90){
                            SignalView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),
                                    R.mipmap.icon_ble_signal_bad));
                        }
                    }
                });
            }
        }
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states change the view; other states are logged
            // when Util.ERROR is set.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (Util.INFO) {
                            Log.i(TAG, "STATE_CONNECTED"); }
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_green);
                            mConnectionStateText.setText(R.string.connected);
                            runingProgressBar.setIndeterminate(true);
                            runingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
                            mConnectionStateText.setText(R.string.disconnected);
                            runingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    // On disconnect the Gatt object is closed and the field cleared, so the poll
                    // task's signal read then fails into its catch block.
                    if (mMDDevice.mBluetoothGatt != null) {
                        mMDDevice.mBluetoothGatt.close();
                        mMDDevice.mBluetoothGatt = null;
                    }
                    break;
                default:
                    if (Util.ERROR) {
                            Log.e(TAG, "STATE_OTHER"); }
                    break;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success with the predefined characteristics found, it sets the notifications,
            // reads the battery, switches writes to the acknowledged default type and sends the
            // start commands. Success without those characteristics disconnects, and a failed
            // discovery is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mMDDevice != null && mMDDevice.isPredefinedCharsFound) {
                    if (mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null){
                        mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
                    }
                    if (mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null) {
                        mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
                    }
                    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                    mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // startTest's one-second pause holds this callback thread between its two
                    // writes.
                    startTest();
                }else if(mMDDevice != null) {
                    mMDDevice.disconnect();
                }
            }else {
                if (Util.WARN) {
                    Log.w(TAG, "onServicesDiscovered received with error: " + status); }
            }
        }

        @Override
        public void didReceiveData(String fieldName, byte[] data, String text) {
        }
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Only hides the progress bar; the new MTU is not stored.
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                public void run() {
                    runingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Two characteristics are handled here. A change on the write characteristic that
            // starts with 0x0A shows the returned name. A change on the first notify
            // characteristic goes through the buffering steps below.
            byte[] values = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            if (uuid.equals(mMDDevice.BLE_Char_Write1.getUuid().toString())) {
                //返回修改名称
                if(values != null && values.length > 0 && values[0] == 0x0A){
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            TextView deviceNameTextView = view.findViewById(R.id.device_name);
                            // The bytes after the opcode are decoded with the default charset, and
                            // trim removes the zero padding as well as spaces.
                            deviceNameTextView.setText(new String(values, 1, values.length - 1).trim());
                        }
                    });
                }
            }
            if (uuid.equals(mMDDevice.BLE_Char_Notify1.getUuid().toString())) {
                // A single packet as long as the buffer, or longer, is refused outright.
                if (values == null || values.length >= byteBufferBLE.length) {
                    Log.e(TAG, "BLE packet length invalid: " + (values == null ? -1 : values.length));
                    return;
                }
                //第一步判断指针是否溢出（留出结尾0的位置）。
                if((len_byteBufferBLE + values.length) >= byteBufferBLE.length){
                    // When appending would leave no room for the terminator, everything buffered
                    // is dropped and this packet starts a fresh buffer, losing any partial frame.
                    Log.e(TAG, "byteBufferBLE居然溢出了!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! len_byteBufferBLE:" + len_byteBufferBLE + " value.length: " +  values.length);
                    len_byteBufferBLE = 0;
                }
                //第二步把这次收到的数据加入到缓存中。
                System.arraycopy(values, 0, byteBufferBLE, len_byteBufferBLE, values.length);
                //第三步把指针向后移动values.length
                len_byteBufferBLE += values.length;
                // Keeps the zero terminator. Zero is not a frame head, so it can never start a
                // frame.
                byteBufferBLE[len_byteBufferBLE] = 0;
                //第四步扫描整个缓存，前面的是无用数据，到大于零的为止。
                int index_FirstCharacter = -1;
                for(int i = 0; i < len_byteBufferBLE; i ++){
                    if (byteBufferBLE[i] > 0){
                        //之前发现了一个完整的数据区
                        if(index_FirstCharacter != -1){
                            // The length runs from this head up to, but not including, the next
                            // one. A frame shorter than its case's minimum is skipped without a
                            // log entry.
                            int frameLength = i - index_FirstCharacter;
                            switch(byteBufferBLE[index_FirstCharacter]){
                                case 0x05://体温
                                    if (frameLength < 5) {
                                        break;
                                    }
                                    // Layout: head, flag byte, high byte, low byte, checksum. The
                                    // checksum is the byte sum of the first four, ORed with 0x80.
                                    // A clear flag bit 0 drops the high byte's top bit, and a
                                    // clear bit 1 does the same for the low byte. Example: 05 80
                                    // 81 A5 sums to 427, which wraps to 0xAB, already with its top
                                    // bit, so AB matches. The value is 0x01*256+0x25 = 293, shown
                                    // as 29.3.
                                    byte checkSum_temp = 0;
                                    for(int checksumTempCount = index_FirstCharacter; checksumTempCount < index_FirstCharacter + 4; checksumTempCount++) {
                                        checkSum_temp += byteBufferBLE[checksumTempCount];
                                    }
                                    if ((byte) (checkSum_temp | 0x80) != byteBufferBLE[index_FirstCharacter + 4]) {
                                        Log.e(TAG, "校验和错误");
                                    } else {
                                        boolean isHighDEF = (byteBufferBLE[index_FirstCharacter + 1] & 0x01) == 0;
                                        boolean isLowDEF  = (byteBufferBLE[index_FirstCharacter + 1] & 0x02) == 0;
                                        if (isHighDEF) {
                                            bytesBodyTemp[0] = (byte)(byteBufferBLE[index_FirstCharacter + 2] & 0x7F);
                                        }
                                        if (isLowDEF) {
                                            bytesBodyTemp[1] = (byte) (byteBufferBLE[index_FirstCharacter + 3] & 0x7F);
                                        }
                                        float fBodyTemp = ((bytesBodyTemp[0] &0xFF) * 256 +
                                                (bytesBodyTemp[1] &0xFF)) / 10.0F;
                                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                            public void run() {
                                                TV_BodyTemp.setText(String.format("%3.1f", fBodyTemp));
                                            }
                                        });
                                    }
                                    break;
                                case 0x06://心率
                                    if (frameLength < 5) {
                                        break;
                                    }
                                    // Same layout as the temperature frame, but the value is shown
                                    // as an integer: flags 80, high 80 and low C8 decode to 0 and
                                    // 0x48, shown as 72.
                                    byte checkSum_06 = 0;
                                    for(int checksum06Count = index_FirstCharacter; checksum06Count < index_FirstCharacter + 4; checksum06Count++) {
                                        checkSum_06 += byteBufferBLE[checksum06Count];
                                    }
                                    if ((byte) (checkSum_06 | 0x80) != byteBufferBLE[index_FirstCharacter + 4]) {
                                        Log.e(TAG, "校验和错误");
                                    } else {
                                        boolean isHighDEF = (byteBufferBLE[index_FirstCharacter + 1] & 0x01) == 0;
                                        boolean isLowDEF  = (byteBufferBLE[index_FirstCharacter + 1] & 0x02) == 0;
                                        if (isHighDEF) {
                                            bytesHeartRate[0] = (byte)(byteBufferBLE[index_FirstCharacter + 2] & 0x7F);
                                        }
                                        if (isLowDEF) {
                                            bytesHeartRate[1] = (byte) (byteBufferBLE[index_FirstCharacter + 3] & 0x7F);
                                        }
                                        int iHeartRate =(bytesHeartRate[0] &0xFF) * 256 +
                                                (bytesHeartRate[1] &0xFF);
                                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                            public void run() {
                                                TV_HeartRate.setText(String.format("%d", iHeartRate));
                                            }
                                        });

                                    }
                                    break;
                                case 0x07://导联脱落状态
                                    if (frameLength < 4) {
                                        break;
                                    }
                                    // Four bytes: head, flag, status, and a checksum over the
                                    // first three. The top-bit clearing is written back into the
                                    // buffer. A toast appears only for status 1; any other value
                                    // passes silently.
                                    byte checkSum_07 = 0;
                                    for(int checksum07Count = index_FirstCharacter; checksum07Count < index_FirstCharacter + 3; checksum07Count++) {
                                        checkSum_07 += byteBufferBLE[checksum07Count];
                                    }
                                    if ((byte) (checkSum_07 | 0x80) != byteBufferBLE[index_FirstCharacter + 3]) {
                                        Log.e(TAG, "校验和错误");
                                    } else {
                                        boolean isHighDEF = (byteBufferBLE[index_FirstCharacter + 1] & 0x01) == 0;
                                        if (isHighDEF) {
                                            byteBufferBLE[index_FirstCharacter + 2] = (byte) (byteBufferBLE[index_FirstCharacter + 2] & 0x7F);
                                        }
                                        byte LeadStatus = byteBufferBLE[index_FirstCharacter + 2];
                                        if (LeadStatus == 0x01) {
                                            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(QSYS.App_Context, String.format("导联脱落:%d", LeadStatus), Toast.LENGTH_LONG).show();
                                                }});
                                        }
                                    }
                                    break;
                                case 0x08://设备异常
                                    if (frameLength < 4) {
                                        break;
                                    }
                                    // Same four-byte layout as the previous case. Every status is
                                    // placed at the top of the exceptions view with the time and
                                    // is also logged in hex.
                                    byte checkSum_08 = 0;
                                    for(int checksum08Count = index_FirstCharacter; checksum08Count < index_FirstCharacter + 3; checksum08Count++) {
                                        checkSum_08 += byteBufferBLE[checksum08Count];
                                    }
                                    if ((byte) (checkSum_08 | 0x80) != byteBufferBLE[index_FirstCharacter + 3]) {
                                        Log.e(TAG, "校验和错误");
                                    } else {
                                        boolean isHighDEF = (byteBufferBLE[index_FirstCharacter + 1] & 0x01) == 0;
                                        if (isHighDEF) {
                                            byteBufferBLE[index_FirstCharacter + 2] = (byte) (byteBufferBLE[index_FirstCharacter + 2] & 0x7F);
                                        }
                                        byte ExceptionStatus = byteBufferBLE[index_FirstCharacter + 2];
                                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Date dt = new Date(System.currentTimeMillis());
                                                String nowtime = simpleDateFormat.format(dt);
                                                // Once the view text is over 2000 characters it is
                                                // replaced by a single overflow note with the time,
                                                // which keeps the view's length bounded.
                                                String MainText = mLog.getText().toString();
                                                //日志过长时覆盖旧内容
                                                String OldText = MainText.length() > 2000
                                                        ? "过多异常，覆盖 " + nowtime
                                                        : MainText;
                                                mLog.setText(String.format("设备异常:%d %s\n%s", ExceptionStatus, nowtime, OldText));
                                            }
                                        });
                                        Log.e(TAG, "设备异常:" + String.format("%02X", byteBufferBLE[index_FirstCharacter + 2]));
                                    }
                                    break;
                                case 0x0A://心电数据
                                    if (frameLength < 3) {
                                        break;
                                    }
                                    // Variable length: head, high flag byte, low flag byte, sample
                                    // pairs, and the checksum as the last byte, covering every
                                    // byte before it.
                                    byte checkSum_0a = 0;
                                    for(int checksum0aCount = index_FirstCharacter; checksum0aCount < i - 1; checksum0aCount++) {
                                        checkSum_0a += byteBufferBLE[checksum0aCount];
                                    }
                                    if ((byte) (checkSum_0a | 0x80) == byteBufferBLE[i - 1]) {
                                        byte flagsHigh = byteBufferBLE[index_FirstCharacter + 1];
                                        byte flagsLow  = byteBufferBLE[index_FirstCharacter + 2];
                                        // dataLength is the frame length minus two. The loop
                                        // clears the top bit of the second byte of each pair:
                                        // positions 4, 6 and 8 use low flag bits 1, 3 and 5, and
                                        // positions 10, 12 and so on use high flag bits 0, 2 and
                                        // so on.
                                        int dataLength = i - index_FirstCharacter - 2;
                                        //标志位为0的数据字节清除最高位
                                        for (int bit = 3; bit < dataLength; bit += 2) {
                                            if (bit < 9) {
                                                if (((flagsLow >> (bit - 2)) & 1) == 0) {
                                                    byteBufferBLE[index_FirstCharacter + bit + 1] &= 0x7F;
                                                }
                                            } else if (((flagsHigh >> (bit - 9)) & 1) == 0) {
                                                byteBufferBLE[index_FirstCharacter + bit + 1] &= 0x7F;
                                            }
                                        }
                                        // Each sample takes the low five bits of the first byte
                                        // and all of the second, giving 0 to 8191; subtracting
                                        // 4096 centres it and dividing by 100 scales it. Example:
                                        // a 10-byte frame carries three samples, at positions 3-4,
                                        // 5-6 and 7-8, and the pair 91 2C gives 17*256+44 = 4396,
                                        // plotted at 3.0.
                                        for (int k = 0; k < dataLength - 2; k += 2) {
                                            int iEcg = (byteBufferBLE[index_FirstCharacter + 3 + k] & 0x1F) * 256
                                                    + (byteBufferBLE[index_FirstCharacter + k + 4] & 0xFF);
                                            ECGPointValue pointValue = new ECGPointValue();
                                            pointValue.init();
                                            pointValue.setCoorY((iEcg - 4096) / 100.0F);
                                            mValues[ecgPointsCounter++] = pointValue;
                                            ready = true;
                                            // Wrapping also resets the reader, so the chart starts
                                            // again from slot 0 while older points still fill the
                                            // rest of the ring.
                                            if (ecgPointsCounter >= mValues.length) {
                                                ecgPointsCounter = 0;
                                                indexEcg = 0;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Each head becomes the start of the next candidate frame, whether or not
                        // the frame before it decoded.
                        index_FirstCharacter = i;
                    }
                }
                //第五步，移动指针
                if(index_FirstCharacter < 0){//没有找到有效的起始字符，整体丢弃
                    // Continuation bytes with no head before them can never form a frame, so they
                    // are dropped.
                    byteBufferBLE[0] = 0;
                    len_byteBufferBLE = 0;
                }else if(index_FirstCharacter != 0){
                    // Bytes before the last head are finished, so the pending frame moves to the
                    // front; when that head is already at position 0 the buffer stays as it is to
                    // collect more bytes.
                    System.arraycopy(byteBufferBLE, index_FirstCharacter, byteBufferBLE, 0, len_byteBufferBLE - index_FirstCharacter);
                    len_byteBufferBLE = len_byteBufferBLE - index_FirstCharacter;
                    byteBufferBLE[len_byteBufferBLE] = 0;
                }
            }
        }
        // A failed descriptor write is only logged when Util.ERROR is set; nothing retries it.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.ERROR) {
                        Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status); }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // Handles a successful read by its characteristic UUID; any one UUID matches at most
            // one branch. Failed reads are only logged.
            byte[] values = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Any of the three identity reads sets mGotsysteminfo, which stops the poll task
                // requesting all three; their posted runnables do nothing.
                if (mMDDevice.BLE_Char_SystemID != null
                        && uuid.equals(mMDDevice.BLE_Char_SystemID.getUuid().toString())) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
                if (mMDDevice.BLE_Char_ModelNumber != null
                        && uuid.equals(mMDDevice.BLE_Char_ModelNumber.getUuid().toString())) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
                if (mMDDevice.BLE_Char_FirmwareRev != null
                        && uuid.equals(mMDDevice.BLE_Char_FirmwareRev.getUuid().toString())) {
                    mGotsysteminfo = true;
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }

                // The seconds value is turned into a 12-hour time string that is never shown; the
                // visible effect is that the progress bar is hidden.
                if (mMDDevice.BLE_Char_CurrentTime != null
                        && uuid.equals(mMDDevice.BLE_Char_CurrentTime.getUuid().toString())) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            Calendar cal = Calendar.getInstance();
                            long longt = (Helper.byteToLong(values) * 1000L);
                            cal.setTimeInMillis(longt);
                            Date date = cal.getTime();
                            SimpleDateFormat TimeFormat = new SimpleDateFormat("hh:mm:ss");
                            String timeLog = TimeFormat.format(date);

                            runingProgressBar.setVisibility(View.INVISIBLE);


                        }
                    });
                }

                // Handles replies from the write characteristic longer than 16 bytes. Opcode 0x0A
                // carries a name in exactly the 16 bytes after it, which is stored on the device
                // object and shown. Opcode 0x06 refreshes the family data and calls ShowUser.
                if (mMDDevice.BLE_Char_Write1 != null
                        && uuid.equals(mMDDevice.BLE_Char_Write1.getUuid().toString())
                        && values != null && values.length > 16) {
                    //返回修改名称
                    if (values[0] == 0x0A) {
                        byte[] bytes_name = new byte[16];
                        for (int i = 0; i < 16; i++) {
                            bytes_name[i] = values[i + 1];
                        }
                        mMDDevice.setDeviceName(new String(bytes_name));
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                TextView deviceNameTextView = view.findViewById(R.id.device_name);
                                deviceNameTextView.setText(new String(bytes_name));
                                Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    //返回修改用户绑定信息成功
                    if (values[0] == 0x06) {
                        byte[] bytes_name = new byte[16];
                        for (int i = 0; i < 16; i++) {
                            bytes_name[i] = values[i + 1];
                        }
                        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
                        QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            public void run() {
                                ShowUser();
                                Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // Realtime record of at least 12 bytes: byte 4 is the unsigned heart rate, byte 5
                // the signed respiration rate, bytes 6 and 7 a big-endian temperature scaled by
                // 0.02 and offset by -273.15, and bytes 8 to 11 a big-endian step count. Example:
                // 3C 7B is 15483, times 0.02 is 309.66, and minus 273.15 gives 36.51.
                if (mMDDevice.BLE_Char_Read2 != null
                        && uuid.equals(mMDDevice.BLE_Char_Read2.getUuid().toString())
                        && values != null && values.length >= 12) {
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            int iHeartRate = values[4] & 0xff;
                            ((TextView) view.findViewById(R.id.device_text_heartrate)).setText(String.format("%d", iHeartRate));
                            int iBreatheRate = values[5];
                            ((TextView) view.findViewById(R.id.device_text_resprate)).setText(String.format("%d", iBreatheRate));
                            double dBodyTemp = ((values[6] & 0xff) * 256 + (values[7] & 0xff)) * 0.02 - 273.15;
                            ((TextView) view.findViewById(R.id.device_text_bodytemp)).setText(String.format("%3.2f", dBodyTemp));
                            int   iStep  =     ((values[8] & 0xff) <<24) + 0 +
                                    ((values[9] & 0xff) <<16) +
                                    ((values[10] & 0xff) <<8) +
                                    (values[11] & 0xff);
                            //直接上传到服务器
                            String MacAddress = QSYS.CurrentDeviceOnUI.getMACAddr();
                            CommonResult result;
                            String postContent = String.format("heartRate=%d&respRate=%d&fBodyTemp=%3.2f&step=%d&mac=%s&source_device=%s",
                                    iHeartRate, iBreatheRate, dBodyTemp, iStep, MacAddress, QSYS.CurrentDeviceOnUI.TYPE_ID);
                            // The upload runs inside this runnable, on the UI thread; a failure
                            // code or exception is logged and not retried.
                            try {
                                result = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("INSTDATAUPLOAD"), postContent, "POST", false);
                                if (result.returnCode != 0) {
                                    Log.e(TAG, "发送实时数据错误: returncode=" + result.returnCode + result.returnMessage);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "发送实时数据错误: " + e.toString());
                            }

                        }
                    });
                }
                if (mMDDevice.BLE_Char_BatteryLvl != null
                        && uuid.equals(mMDDevice.BLE_Char_BatteryLvl.getUuid().toString())
                        && values != null && values.length > 0) {
                    // The battery byte is read as signed: above 90 shows the full icon, above 70
                    // the 75 icon, above 50 the 50 icon, above 30 the 25 icon, and anything else
                    // the empty icon, so 80 shows 75.
                    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView BatteryView = (ImageView) view.findViewById(R.id.device_battery);
                            if (values[0] > 90) {
                                BatteryView.setImageResource(R.mipmap.icon_battery_100);
                            }else if (values[0] > 70) {
                                BatteryView.setImageResource(R.mipmap.icon_battery_75);
                            }else if (values[0] > 50) {
                                BatteryView.setImageResource(R.mipmap.icon_battery_50);
                            } else if (values[0] > 30) {
                                BatteryView.setImageResource(R.mipmap.icon_battery_25);
                            } else if (values[0] > 10) {
                                BatteryView.setImageResource(R.mipmap.icon_battery_empty);
                            } else {
                                BatteryView.setImageResource(R.mipmap.icon_battery_empty);
                            }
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
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write failures are logged when Util.WARN is set; nothing that sent the write learns
            // of them.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Util.WARN) {
                    Log.w(TAG, "Write failed");
                }
            }
        }
    };
}
