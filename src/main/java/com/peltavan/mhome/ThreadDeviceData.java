/*
 * Runs a background polling loop for one wearable device, identified by MAC address, that reads
 * instant readings for upload and pulls 4096-byte history pages into text files. run registers the
 * thread in QSYS.mdBackGroundThreads so that only one loop per address proceeds. Every 5 s it
 * reconnects if needed, reads the Read2 characteristic and RSSI, and, while the app is in the
 * background, sends command 1 to start a history transfer. The device callback fills shared
 * fields. onCharacteristicRead uploads the reading and sets mInstantDataReading, while
 * onCharacteristicChanged assembles Notify2 chunks into data, writes each finished page and sets
 * mHistoryTransfferTriggered, which the loop reads and clears.
 */
package com.peltavan.mhome;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Timer;

public class ThreadDeviceData extends Thread {
    private final String TAG = "ThreadDeviceData";
    private String mMACAddrWithoutColon;
    private int mRSSI;

    private Context mAppContext;
    private String mMACAddress;
    PowerManager pm;
    /**
     * One history page of 4096 bytes, filled 16 bytes per Notify2 notification, so 256
     * notifications make a page.
     */
    private byte[] data=new byte[4096];
    private int data_index=0;
    /**
     * Number of bytes of the current page received so far. It is reset whenever a command is sent,
     * so each new request starts a fresh page.
     */
    private int bandDataCounter=0;//手环数据

    private Timer timer;
    public ThreadDeviceData(Context appContext, String macAddress) {
        mAppContext = appContext;
        mMACAddress = macAddress;
        pm=(PowerManager)appContext.getSystemService(Context.POWER_SERVICE);//获取系统服务POWER_SERVICE，返回一个PowerManager对象
    }


    private StringBuilder bandData=new StringBuilder();
    private MDDevice mMDDevice=null;

    // Triggered but not necessarily Finished
    private boolean mHistoryTransfferTriggered = false;
    /**
     * Set by onCharacteristicRead once an instant reading was handled, and cleared by the loop
     * after each read request. While it is false, the loop reconnects before reading again.
     */
    private boolean mInstantDataReading = false;

    // 0x01: 开始传输历史数据, 0x02: 停止传输历史数据
    private void sendBLECmd(byte cmd) {
        // Nothing is sent until service discovery has found the write characteristic. The command
        // goes out as a 20-byte buffer with the command in byte 0 and zeros after it.
        if (mMDDevice.BLE_Char_Write1 != null) {
            bandDataCounter=0;

            byte[] cmdbuff = new byte[20];

            cmdbuff[0] = cmd;
            for (int i = 1; i < cmdbuff.length-1; i++)
                cmdbuff[i] = 0;

            boolean result = mMDDevice.BLE_Char_Write1.setValue(cmdbuff);
            if (!result) Log.e(TAG, ".setValue失败!!!!");

            mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
        }
    }

    private final MDBLECallback mMDBLECallback=new MDBLECallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mRSSI = rssi;
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    if (Util.INFO) {
                        return;
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (Util.INFO) {
                        return;
                    }
                    break;
                default:
                    if (Util.ERROR) {
                        Log.e(TAG, "STATE_OTHER");
                    }

            }


        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered received with error: " + status);
                return;
            }

            // Switches notifications from Notify1 to Notify2, which carries the history page
            // chunks. The default write type asks the device for a write response.
            if (mMDDevice != null && mMDDevice.isPredefinedCharsFound) {
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1,
                        false); // Stop Notify1
                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2,
                        true); // start listening Notify2
                mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            byte[] value = characteristic.getValue();

            if ((characteristic.getUuid().toString().compareTo(mMDDevice.BLE_Char_Notify2.getUuid().toString()) == 0)) {
                // A chunk that is not exactly 16 bytes, or that would overflow the page, is
                // dropped without resetting the counter.
                if(bandDataCounter + value.length > 4096
                        ||value.length != 16) {
                    Log.e(TAG, "bandDataCounter错误: "+ data.length + " value:"+value.length);
                    return;
                }
                System.arraycopy(value, 0, data, bandDataCounter, value.length);
                bandDataCounter = bandDataCounter + value.length;
                if (bandDataCounter == 4096) {
                    Log.i(TAG, "One Page received!");

                    // Tells the loop that a page arrived during this cycle, so it does not resend
                    // the start command at its next check.
                    mHistoryTransfferTriggered = true;
                    bandDataCounter=0;

                    // 前4字节全为0xFF的空页不写文件
                    if ( !(((data[0] & 0xff) == 0xff)
                            && ((data[1] & 0xff) == 0xff)
                            && ((data[2] & 0xff) == 0xff)
                            && ((data[3] & 0xff) == 0xff))) {
                        // Dividing milliseconds by 1000000 gives units of 1000 s, so pages
                        // arriving within the same window share one file (e.g. 5400000000 ms gives
                        // suffix 5400). Seeking to the end makes each write an append.
                        String fullpath= String.format("%s/%s_%d.txt",
                                QSYS.DIR_Device_Data.getPath(), mMACAddrWithoutColon, System.currentTimeMillis()/1000000);
                        File df = new File(fullpath);
                        try (RandomAccessFile myfile = new RandomAccessFile(df, "rw")) {
                            myfile.seek(df.length());
                            myfile.write(formatData(data).getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "写文件失败:" + fullpath);

                            // In the background, a failed write re-requests the transfer with
                            // command 1 and skips the stop command below.
                            if (QSYS.isAPPbackground) {
                                bandDataCounter = 0;
                                sendBLECmd((byte) 1);
                                return;
                            }
                        }
                    }

                    // Command 2 follows every complete page. Only in the background does command 1
                    // follow it to request the next page, so in the foreground the history
                    // transfer stops here.
                    sendBLECmd((byte) 2);
                    if (!QSYS.isAPPbackground)
                        return;

                    // 我们传输完一页，还确认写到文件后，主动请求下一页
                    sendBLECmd((byte) 1);
                }
            }
        }

        // Builds one text record per page: bytes 0-3 through Helper.byteToLong, bytes 4 and 5 as
        // signed decimals, and bytes 6-7 as a big-endian raw value times 0.02 minus 273.15 (15000
        // gives 26.85), then a colon. Bytes 8-15 are not used. From offset 16, each 4-byte word is
        // appended with a trailing comma, giving (4096-16)/4 = 1020 values, and a period ends the
        // record.
        private String formatData(byte[] data){
            StringBuilder oneframe=new StringBuilder();
            oneframe.append(Helper.byteToLong(new byte[]{data[0],data[1],data[2],data[3]}))
                    .append(",")
                    .append(data[4])
                    .append(",")
                    .append(data[5])
                    .append(",")
                    .append((((data[6] & 0xFF) << 8) + (data[7] & 0xFF)) * 0.02 - 273.15)
                    .append(":");
            boolean split=true;

            byte[] temp1={0,0,0,0};
            byte[] temp2={0,0,0,0};

            for (int index=16;index<4096;index=index+4) {
                if (split) {
                    System.arraycopy(data, index, temp1, 0,4);
                    oneframe.append(Helper.byteToLong(temp1)).append(",");
                    split = false;
                }
                else{
                    System.arraycopy(data, index, temp2, 0,4);
                    oneframe.append(Helper.byteToLong(temp2)).append(",");
                    split = true;
                }
            }
            oneframe.append(".");
            return oneframe.toString();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            String UUID=characteristic.getUuid().toString();
            if ((status == BluetoothGatt.GATT_SUCCESS) && (UUID.equals(mMDDevice.BLE_Char_Read2.getUuid().toString()))) {
                // Only a successful read of Read2 whose byte 3 is 0xC0, which prints as signed
                // -64, is treated as an instant reading.
                if ((String.format("%d", value[3])).compareTo("-64") == 0) {

                    String heartRate = String.format("%d", value[4]);
                    String respRate = String.format("%d", value[5]);
                    // Same temperature formula as the history pages. DecimalFormat(".0") keeps one
                    // fractional digit.
                    double bodyTemp = ((value[6] & 0xff) * 256 + (value[7] & 0xff)) * 0.02 - 273.15;
                    DecimalFormat df = new DecimalFormat(".0");
                    String str = df.format(bodyTemp);
                    int stepsTaken = 0;
                    // Bytes 8-11 form the step count, most significant byte first.
                    stepsTaken += (value[8] & 0xff)<<24;
                    stepsTaken += (value[9] & 0xff)<<16;
                    stepsTaken += (value[10] & 0xff)<<8;
                    stepsTaken += value[11] & 0xff;
                    String mac = mMDDevice.getMACAddr();

                    String post = "heartRate="+heartRate + "&respRate="
                            + respRate + "&fBodyTemp=" + str + "&step="
                            + String.valueOf(stepsTaken) + "&mac=" + mac;

                    // 上传提交
                    try {
                        // The upload runs synchronously on the Bluetooth callback thread, and
                        // failures are only logged.
                        CommonResult result = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("INSTDATAUPLOAD"), post, "POST", false);
                        if (result.returnCode != 0) {
                            Log.e(TAG, "发送实时数据错误: returncode=" + result.returnCode + result.returnMessage);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "发送实时数据错误: " + ex.toString());
                    }
                    // Set even when the upload failed, since it records that the device answered.
                    // This keeps the next loop round from reconnecting.
                    mInstantDataReading = true;
                }
            }
        }

    };

    public void run() {

        long tid = Thread.currentThread().getId();



        mMACAddrWithoutColon = mMACAddress.replace(":", "");

        // Only a device already present in QSYS.DeviceArrayAll is served. Otherwise the thread
        // ends without registering.
        for(MDDevice dev:QSYS.DeviceArrayAll) {
            if (mMACAddress.equals(dev.getMACAddr())) {
                mMDDevice = dev;
                break;
            }
        }
        if (mMDDevice ==null) return;
        // The map is keyed by MAC address and holds the owning thread id, so a second thread for
        // the same device exits at once.
        if (QSYS.mdBackGroundThreads.get(mMACAddress)!=null) {
            Log.e(TAG, "onHandleIntent: Already started thread "
                    +QSYS.mdBackGroundThreads.get(mMACAddress)
                    +" for:"+mMACAddress);
            return;
        }
        QSYS.mdBackGroundThreads.put(mMACAddress,tid);

        while (true) {
            //确认蓝牙连接状态
            Helper.sleepWait(5000);
            //没登陆
            if (QSYS.LoginUserName==null) {
                // Removing the registration lets a later thread take over this device.
                QSYS.mdBackGroundThreads.remove(mMACAddress);
                return;
            }
            //app在前台，不要读取数据，跟用户交互关闭蓝牙，互相影响
            if (QSYS.mCurrentShowFragment instanceof FragmentMHeart) continue;
            if (mMDDevice==null) break;

            // Reconnects when the device status is not 1 or the previous read got no answer. The 5
            // s sleep at the top of the loop also paces every continue above.
            if (mMDDevice.getStatus() != 1
                    || !mInstantDataReading)
                mMDDevice.connectToDevice(mMDBLECallback);

            // The answers to the Read2 and RSSI requests arrive in mMDBLECallback.
            // mInstantDataReading is cleared here so the next round can tell whether this read was
            // answered.
            if (mMDDevice.BLE_Char_Read2 != null) {
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read2);
                mMDDevice.mBluetoothGatt.readRemoteRssi();
                mInstantDataReading = false;
            }

            if (!QSYS.isAPPbackground) continue;

            // Starts a history transfer only if the device is connected, the write characteristic
            // exists, and no page completed since the last check.
            if (mMDDevice.getStatus() == 1 && !mHistoryTransfferTriggered
                    && mMDDevice.BLE_Char_Write1 != null) {
                if (Util.INFO)
                    mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, true);
                sendBLECmd((byte) 1);
            }

            mHistoryTransfferTriggered = false; // Default to false, must be overridden in mMDBLECallback
        }

    QSYS.mdBackGroundThreads.remove(mMACAddress);
    Log.e(TAG, "Where is the device??? "+ mMACAddress);
    }





}
