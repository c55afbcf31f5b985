/*
 * Adapter base with empty bodies for GATT, scan, parsed-data and MQTT events, so a listener
 * overrides only the events it needs. Its scan hook passes an MDDevice rather than a raw
 * ScanResult.
 */
package com.peltavan.mhome;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import java.util.List;

public abstract class MDBLECallback {
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { }
    public void onServicesDiscovered(BluetoothGatt gatt, int status) { }
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { }
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { }
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) { }
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) { }
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) { }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { }
    public void onScanResult(int callbackType, MDDevice mdDevice) { }
    public void onBatchScanResults(List<ScanResult> results) { }
    public void onScanFailed(int errorCode) { }

    /**
     * Takes a value by field name as raw bytes plus a description; nothing in this class calls it.
     */
    public void didReceiveData(String fieldName, byte[] value, String desc){}

    public void MQTT_Msg_Received(int msgID, String topic, byte[] message){}

}
