/*
 * Runs a loop on the IntentService worker thread while QSYS.LoginUserName is non-null, about every
 * 10 s. Each pass brings up Bluetooth LE and starts or stops scanning depending on whether the app
 * is in the background. It starts data threads for bound devices, refreshes global data and
 * settings, then queues device data files for HTTP upload, marking each in QSYS.FileInSendingMap
 * so later passes skip it.
 */
package com.peltavan.mhome;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/**
 * An {@link IntentService} subclass that runs the background work after login.
 */
public class ServiceAfterLogin extends IntentService {
    private final String TAG = "ServiceAfterLogin";
    private MDBLEScanner mBLEClientScanner;

    public ServiceAfterLogin() {
        super("ServiceAfterLogin");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the user name becomes null the method returns, and IntentService then stops itself.
        while(QSYS.LoginUserName!=null) { //进入后台服务
            if (QBLE.BLE_ManagerAdapter == null || (QBLE.BLE_ManagerAdapter !=null && QBLE.BLE_ManagerAdapter.isEnabled()==false)) {
                QBLE.initBLE();
            }
            // This reduces to an adapter that exists and is enabled. Otherwise BLE is initialised
            // again.
            if (QBLE.BLE_ManagerAdapter != null && (QBLE.BLE_ManagerAdapter==null || QBLE.BLE_ManagerAdapter.isEnabled())){
                if (mBLEClientScanner == null) mBLEClientScanner = new MDBLEScanner();
                if (mBLEClientScanner != null){
                    if(!QSYS.isAPPbackground) {
                        startScanForDevices();
                    }else{
                        stopScanForDevices();
                    }
                }
            } else {
                QBLE.initBLE();
            }
            Log.e(TAG, "后台服务运行中");

            //已发现并绑定了用户的手环: 后台读取数据(同一设备只运行一个线程)
            for (int i = 0; i < QSYS.DeviceArrayAll.size(); i++) {
                MDDevice dev = QSYS.DeviceArrayAll.get(i);
                if ("ToMheart".equals(dev.PERFORMUI) && dev.getBindedMDID() > 0 && dev.getMACAddr() != null) {
                    new ThreadDeviceData(getApplicationContext(), dev.getMACAddr()).start();
                }
            }

            //非界面维护代码:
            QSYS.refreshGlobalList();
            QSYS.getAppConfig();
            QSYS.getAppMessage();
            // device data processing
            if(Helper.isExternalStorageReadable()) {
                File[] fs = QSYS.DIR_Device_Data.listFiles();
                for (File f : fs) {
                    if (QSYS.FileInSendingMap.get(f.getName()) == null) {
                        //时间戳,去掉最后6位数
                        String stp = String.format("_%d.txt",System.currentTimeMillis()/1000000);
                        if(!f.getName().contains(stp)) { //避开正在生成的文件
                            // The mark is set before the upload call, so the next pass does not
                            // queue the same file again.
                            QSYS.FileInSendingMap.put(f.getName(), "Sending");
                            QHTTP.HTTP_Upload_File(QHTTP.HTTP_GetServerURL("UPLOAD"), f.getPath(), 0, "DEVICEDATA", false);
                        }
                    }
                }
            }
            Helper.sleepWait(10000);
        }
    }

    /**
     * Returning while already scanning stops each 10 s pass from restarting the scan.
     */
    public void startScanForDevices() {
        if(this.mBLEClientScanner.isScanning){
            return;
        }
        if(mBLEClientScanner!=null) {
            mBLEClientScanner.scanLeDevice(true); //scan device list
        }
    }

    public void stopScanForDevices() {
        mBLEClientScanner.scanLeDevice(false); //stop scan
    }

}
