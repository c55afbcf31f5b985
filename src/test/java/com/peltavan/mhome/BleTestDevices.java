package com.peltavan.mhome;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The BLE devices and the Bluetooth host, played through Robolectric's shadows: advertisements handed to the
 * app's scan callbacks, and a GATT server (services, characteristic values, notifications) behind connectGatt.
 */
final class BleTestDevices {
    /**
     * Every test characteristic can be read, written and notified.
     */
    static final int PROPS = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /**
     * A 4-character id is set into the Bluetooth base UUID; for example, "FFF1" becomes
     * 0000fff1-0000-1000-8000-00805f9b34fb. Any other id gets the fixed suffix appended.
     */
    static UUID uuid(String shortUuid) {
        return UUID.fromString(shortUuid.length() == 4 ? "0000" + shortUuid + "-0000-1000-8000-00805f9b34fb"
                : shortUuid + "-b5a3-f393-e0a9-e50e24dcca9e");
    }

    /** An advertisement with the device's name (if any) and maker data (if any). */
    static ScanResult advert(String mac, String name, byte[] makerData, int rssi) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // Each AD structure starts with a length byte that counts its type byte plus its data.
        // Flags therefore has length 2.
        ad.write(2); ad.write(ScanRecord.DATA_TYPE_FLAGS); ad.write(0x06);
        if (name != null) {
            // length()+1 counts characters, which equals the byte count only for ASCII names such
            // as "MH1-40".
            ad.write(name.length() + 1); ad.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE); ad.writeBytes(name.getBytes());
        }
        if (makerData != null) {
            ad.write(makerData.length + 1); ad.write(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA); ad.writeBytes(makerData);
        }
        // parseFromBytes is hidden API, so it is called through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, ad.toByteArray()));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return new ScanResult(device, record, rssi, 0);
    }

    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** The host hands each advertisement to every scan the app runs. */
    static void scan(ScanResult... results) {
        // Every registered callback gets every result, so each scan the app runs sees the device.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            for (ScanResult result : results) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    static MDDevice device(String mac) {
        return QSYS.getDeviceByID(mac);
    }

    /** A device address no earlier run has bound (the stand-in server keeps its bindings while it runs). */
    static String freshMac(String prefix) {
        // Two random bytes in hex; for example, prefix "C0:43:00:00" with 10 and 255 gives
        // "C0:43:00:00:0A:FF".
        return String.format("%s:%02X:%02X", prefix, new Random().nextInt(256), new Random().nextInt(256));
    }

    /** The device's GATT table: the type's own characteristics plus battery, system id, model, firmware, time. */
    static BluetoothGattService services(String... ownCharacteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        List<String> all = new ArrayList<>(List.of("2A19", "2A23", "2A24", "2A26", "2A2B"));
        all.addAll(List.of(ownCharacteristics));
        for (String id : all) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), PROPS, 0);
            // Each characteristic has a client config descriptor so the app can write its
            // notification setting.
            c.addDescriptor(new BluetoothGattDescriptor(MDDevice.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            // Battery level (2A19) reads as the single byte 95. Every other characteristic holds
            // the same four bytes.
            c.setValue(id.equals("2A19") ? new byte[]{95} : new byte[]{0x12, 0x34, 0x56, 0x78});
            service.addCharacteristic(c);
        }
        return service;
    }

    /** Once the app has called connectGatt: the device connects and offers its services. */
    static BluetoothGatt connect(MDDevice device, BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(device.getBLEDevice()).getBluetoothGatts();
        // Takes the most recent connectGatt. If the app opened none, this throws.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            // Notifications are allowed on every characteristic before the connection is
            // announced.
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).notifyConnection(device.getMACAddr());
        return gatt;
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String id) {
        // The table has a single service, so index 0.
        return gatt.getServices().get(0).getCharacteristic(uuid(id));
    }

    /** The device sends a notification. */
    static void notify(BluetoothGatt gatt, String id, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(gatt, id);
        c.setValue(value);
        // Calls the app's GATT callback directly on the test thread.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits; for example, 0xC0 becomes -64.
            b[i] = (byte) values[i];
        }
        return b;
    }
}
