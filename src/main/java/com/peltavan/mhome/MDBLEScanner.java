/*
 * Wraps the system BLE scanner with a start/stop toggle and passes each scan hit to QBLE's device
 * lookup. The scanner is fetched from QBLE.BLE_ManagerAdapter on the first call that finds the
 * adapter, so earlier calls do nothing. isScanning blocks double starts and stops when idle, and
 * is reset when a scan fails. Results are dropped while no user is logged in or when QBLE returns
 * no supported MDDevice; otherwise the device refreshes itself from the result.
 */
package com.peltavan.mhome;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MDBLEScanner {
    private static final String TAG = "MDBLEScanner";

    public boolean isScanning = false;

    private BluetoothLeScanner mBLEScanner;
    public ScanSettings mScanSettings;
    /**
     * Left empty, so every advertising device is reported and filtering happens in the callback.
     */
    private ArrayList<ScanFilter> mScanFilters = new ArrayList<>();

    public MDBLEScanner() {
        mScanSettings = buildScanSettings();
    }

    /**
     * All-matches callbacks mean every matching advertisement reaches onScanResult, not only the
     * first sighting of a device.
     */
    private ScanSettings buildScanSettings() {
        // 搜索设置。
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        return builder.build();
    }

    public void scanLeDevice(boolean enable) {
        Log.e(TAG, "scanLeDevice 处理蓝牙扫描");
        if (mBLEScanner == null) {
            if (QBLE.BLE_ManagerAdapter != null) {
                mBLEScanner = QBLE.BLE_ManagerAdapter.getBluetoothLeScanner();
            }
        }
        if (mBLEScanner == null) {
            return;
        }
        if (enable) {
            if (!isScanning) {
                Log.e(TAG, "开始蓝牙扫描");
                isScanning = true;
                mBLEScanner.startScan(mScanFilters, mScanSettings, bleScanCallback);
            } else {
                Log.e(TAG, "蓝牙已扫描!");
            }
        } else {
            if (isScanning) {
                Log.e(TAG, "停止蓝牙扫描");
                isScanning = false;
                mBLEScanner.stopScan(bleScanCallback);
            } else {
                Log.e(TAG, "蓝牙已停止扫描!");
            }
        }
    }

    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (QSYS.LoginUserName == null || QSYS.LoginUserName.isEmpty()) {
                return;
            }
            MDDevice mdDevice = QBLE.getDeviceFromRF(result.getDevice(), result);
            if (mdDevice == null) {
                return;
            } else if (!mdDevice.supported) {
                return;
            }
            mdDevice.refreshWithRFData(0, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed:" + errorCode);
            // Clearing the flag lets the next scanLeDevice(true) start a scan again.
            isScanning = false;
            super.onScanFailed(errorCode);
        }
    };
}
