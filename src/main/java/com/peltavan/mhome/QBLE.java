/*
 * Holds the system Bluetooth manager and adapter set by initBLE, and maps BLE scan results to
 * MDDevice objects. Known devices are found by MAC in QSYS.DeviceArrayAll; others are matched by
 * advertised name against the keys of QSYS.DeviceTypeSupportedMap. Two helpers parse manufacturer
 * data out of a raw advertisement and shorten UUID strings.
 */
package com.peltavan.mhome;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;

public class QBLE {
    public static BluetoothManager BLE_Manager;
    public static BluetoothAdapter BLE_ManagerAdapter;

    /**
     * Reads QSYS.App_Context, so it must run after the context is set; the adapter stays null when
     * no manager is returned.
     */
    public static void initBLE() {
        BLE_Manager = (BluetoothManager) QSYS.App_Context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (BLE_Manager != null) {
            BLE_ManagerAdapter = BLE_Manager.getAdapter();
        }
    }

    /**
     * 扫描结果对应的设备: 已在 DeviceArrayAll 中的直接返回, 否则按广播名称(或厂商数据前3字节)
     * 找 DEVICETYPE_DEF_<名称> 配置新建; 不支持的设备返回 null
     */
    public static MDDevice getDeviceFromRF(BluetoothDevice device, ScanResult result) {
        String mac = device.getAddress();
        for (MDDevice tDevice : QSYS.DeviceArrayAll) {
            // Known devices are matched by comparing device_id with the MAC, and their MACAddr is
            // refreshed.
            if (mac.equals(tDevice.device_id)) {
                tDevice.MACAddr = mac;
                return tDevice;
            }
        }
        if (QSYS.DeviceTypeSupportedMap == null) {
            return null;
        }
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        if (name == null) {
            name = device.getName();
        }
        byte[] mfgBytes = result.getScanRecord() == null ? null : getManufacturerdataBytes(result.getScanRecord().getBytes());
        // Name priority: the name in the scan record, then the device's name, then the first three
        // manufacturer bytes as hex, so {01,02,03} gives "010203".
        if (name == null && mfgBytes != null && mfgBytes.length >= 3) {
            name = Helper.bytesToHex(Arrays.copyOf(mfgBytes, 3));
        }
        if (name == null) {
            return null;
        }
        for (Iterator<String> it = QSYS.DeviceTypeSupportedMap.keys(); it.hasNext(); ) {
            String configKey = it.next();
            // The key's "DEVICETYPE_DEF_" prefix is removed and the name must start with the rest:
            // key "DEVICETYPE_DEF_ABC" matches "ABC-12". The first key in iteration order wins.
            if (name.startsWith(configKey.replaceFirst("^DEVICETYPE_DEF_", ""))) {
                MDDevice tDevice = new MDDevice();
                // The new device is returned without being added to QSYS.DeviceArrayAll here.
                tDevice.initwithConfigName(configKey, mac, 0);
                tDevice.MACAddr = mac;
                return tDevice;
            }
        }
        return null;
    }

    //广播数据中 AD type 0xFF(厂商数据)的内容
    public static byte[] getManufacturerdataBytes(byte[] scanRecord) {
        int i = 0;
        // Walks the AD structures, each laid out as [len][type][len-1 data bytes]; a zero length
        // byte ends the walk.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int len = scanRecord[i] & 0xFF;
            // Type 0xFF is matched only if its data fits in the array: 03 FF 01 02 returns
            // {01,02}.
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && i + 1 + len <= scanRecord.length) {
                return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + len);
            }
            // Skips the length byte plus len bytes to reach the next structure.
            i += len + 1;
        }
        return null;
    }

    //"0000fff1-0000-1000-8000-00805f9b34fb" -> "FFF1"; 其他128位UUID取前8位; 非UUID原样返回
    public static String getUUID16(String uuid) {
        // null and strings whose length is not 36 are returned unchanged.
        if (uuid == null || uuid.length() != 36) {
            return uuid;
        }
        // This branch takes UUIDs built on the Bluetooth base UUID; any other 36-character UUID
        // yields its first 8 characters in upper case, so "12345678-…" gives "12345678".
        if (uuid.startsWith("0000") && uuid.toLowerCase().endsWith("-0000-1000-8000-00805f9b34fb")) {
            return uuid.substring(4, 8).toUpperCase();
        }
        return uuid.substring(0, 8).toUpperCase();
    }
}
