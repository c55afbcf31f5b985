/*
 * Holds one configurable device and moves its data between a Bluetooth LE link, a table-driven
 * decoder and MQTT. initwithConfigName must run first, because scanning, service discovery and
 * decoding all read the deviceConfigBLE object it loads. After connectToDevice, the GATT callback
 * drives the flow: the connection triggers parameter requests and service discovery, discovery
 * binds configured characteristics to read, write and notify roles, and each notification is
 * decoded for the MDBLECallback and batched into byte buffers published over MQTT. When the device
 * is bound to a user but has no live BLE link, it subscribes to its own MQTT topics instead, and
 * the MQTT handler feeds those messages back into the same decoder or listener. Queued reads,
 * writes and descriptor writes share one request queue, so only one of them is in flight at a
 * time.
 */
package com.peltavan.mhome;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MDDevice {
    private static final String TAG = "MDDevice";
    /**
     * Counts consecutive disconnects with status 133 in onConnectionStateChange; it is reset to 0
     * on a connection and when retrying gives up, so each new attempt gets four retries again.
     */
    private int connect_retry_times = 0;
	/**
	 * Listener for GATT events and decoded fields, set by connectToDevice; analyseDeviceData and
	 * the MQTT handler check it for null before calling it, while the GATT callbacks call it
	 * directly.
	 */
	private MDBLECallback mMDbleCallback;
    /**
     * Accumulation buffers for raw packets of the four data characteristics; each is allocated on
     * its first packet with the BUFF_SIZE of its format and then reused, with the matching _Len
     * field counting the bytes in use.
     */
    private byte[] BLE_Char_Read1_Buffer;
    private byte[] BLE_Char_Read2_Buffer;
    private byte[] BLE_Char_Notify1_Buffer;
    private byte[] BLE_Char_Notify2_Buffer;
	private String localName;
	private String deviceName;
	private int signalValue;
	private int batteryLevel;
    /**
     * Set to 0 or 1 by scans, 1 on connect and 9 after a disconnect; 1 and 2 count as a live BLE
     * link for the MQTT subscribe and receive paths, and 8 stops status publishing and the
     * disconnect bookkeeping.
     */
    private int status;
    /**
     * When 1, every processed scan replaces deviceName with the name the platform reports for the
     * device instead of the configured TNAME_LOCALE.
     */
    private int NAME_ON_UI;
	private int RF_Type;
	/**
	 * Starts at -1 and is reset to 0 by every processed scan result.
	 */
	private long dataServiceAssociate = -1;
	public String MACAddr;
	private int bindedMDID;

    private BluetoothDevice BLEDevice;
	public String IOT_DATA_TYPE;
	public String device_id;
	public int location_status;
	public String MACAddrWifi;
	public String CONFIG_ID;
	public String TYPE_ID;
	public String PERFORMUI;
	public String device_SN;
	public Uri imgDevice;
	public boolean supported;
	public boolean isConnectAble;
	/**
	 * Seconds since the epoch, updated on each processed scan and on disconnect.
	 */
	public long lastScanedTime;
	/**
	 * User id placed in published topics; while 0 it is filled from bindedMDID on the next publish
	 * or notification and kept after that.
	 */
	public int tempUserID;

    public int HEART_RATE=0;
    public int RESP_RATE=0;
    public int SPO2_VALUE=0;
    public int BLOODP_HIGH_VALUE=0;
    public int BLOODP_LOW_VALUE=0;
    public int BODY_TEMP;
    public int BLOODS_VALUE;
    public int WEIGHT_VALUE;
    public int FAT_VALUE;

	public JSONObject BLE_CONN_SET;
    public boolean BLE_IsReadingHistory = false;

    /**
     * Payload for the next publishDataInJson call: callers add their properties first, and the
     * publish adds metadata keys and then empties it.
     */
    public JsonObject Dict_PublishData = new JsonObject();
    private JSONObject deviceConfig;
	public JSONObject deviceConfigBLE;

    public int DATA_SPS;
    /**
     * DATA_REF_BASE2 and DATA_REF_1MV2 fall back to the channel-1 values when the configuration
     * lacks them; the other fields here stay 0 when absent.
     */
    public int DATA_REF_BASE1,DATA_REF_BASE2;
    public int DATA_REF_1MV1,DATA_REF_1MV2;

    public int CALC_HEART_RATE;
    public int CALC_RESP_RATE;

    /**
     * Latest decoded value per field name: the CODE_DESC text for BYTES fields and the integer for
     * all other types.
     */
    public HashMap<String, Object> deviceData = new HashMap<>();
    public BluetoothGatt mBluetoothGatt;
	public BluetoothGattCharacteristic BLE_Char_SystemID = null;
	public BluetoothGattCharacteristic BLE_Char_ModelNumber = null;
	public BluetoothGattCharacteristic BLE_Char_FirmwareRev = null;
	public BluetoothGattCharacteristic BLE_Char_SerialNumber = null;
	public BluetoothGattCharacteristic BLE_Char_BatteryLvl;
	public BluetoothGattCharacteristic BLE_Char_CurrentTime;
	public BluetoothGattCharacteristic BLE_Char_Read1, BLE_Char_Read2;
	public BluetoothGattCharacteristic BLE_Char_Write1, BLE_Char_Write2;
    public JSONObject BLE_Char_DataFormat_Read1,BLE_Char_DataFormat_Read2;
    public JSONObject BLE_Char_DataFormat_Write1,BLE_Char_DataFormat_Write2;
	public byte[] BLE_Command_Bytes_Write1_CMD_1;
	public byte[] BLE_Command_Bytes_Write1_CMD_2;
	public byte[] BLE_Command_Bytes_Write2_CMD_1;
	public byte[] BLE_Command_Bytes_Write2_CMD_2;
	public BluetoothGattCharacteristic BLE_Char_Notify1, BLE_Char_Notify2;
    public JSONObject BLE_Char_DataFormat_Notify1,BLE_Char_DataFormat_Notify2;
    private int BLE_Char_Read1_Buffer_Len=0;
    private int BLE_Char_Read2_Buffer_Len=0;
    private int BLE_Char_Notify1_Buffer_Len=0;
    private int BLE_Char_Notify2_Buffer_Len=0;

	/**
	 * Number of characteristics bound to write, read and notify roles by the last discovery; reset
	 * on each discovery and on disconnect.
	 */
	public int counter_BLE_Char_Write = 0;
	public int counter_BLE_Char_Read = 0;
	public int counter_BLE_Char_Notify = 0;


    /**
     * True only when every key in deviceConfigBLE was found among the discovered characteristics.
     */
    public boolean isPredefinedCharsFound=false;
	public int numberOfServices=0;
	public int numberofCharacteristics=0;
	/**
	 * When set, connectToDevice asks the new GATT object to drop its cached service list before
	 * discovery.
	 */
	public boolean mRefreshGATTServices = false;

	/**
	 * Every discovered characteristic keyed by the 16-bit UUID string from QBLE.getUUID16; rebuilt
	 * on each discovery and cleared on disconnect.
	 */
	private HashMap<String, BluetoothGattCharacteristic> mBluetoothGattCharacteristics  = new HashMap<>();
    /**
     * Standard Client Characteristic Configuration descriptor; writing it tells the peer to start
     * or stop notifications and indications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public MDDevice() {
    }

	public long getDataServiceAssociate() {
		return dataServiceAssociate;
	}

	public void setDataServiceAssociate(long dataServiceAssociate) {
		this.dataServiceAssociate = dataServiceAssociate;
	}

	public String getMACAddr() {
		return MACAddr;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getRFType() {
		return RF_Type;
	}

	public void setRFType(int RF_Type) {
		this.RF_Type = RF_Type;
	}

	public int getSignalValue() {
		return signalValue;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setSignalValue(int signalValue) {
		this.signalValue = signalValue;
	}

	public int getBindedMDID() {
		return bindedMDID;
	}

	public void setBindedMDID(int bindedMDID) {
		this.bindedMDID = bindedMDID;
	}

	public void setBLEDevice(BluetoothDevice BLEDevice) {
		this.BLEDevice = BLEDevice;
	}

	public BluetoothDevice getBLEDevice() {
		return BLEDevice;
	}

	/**
	 * Loads settings for one device type from QSYS.DeviceTypeSupportedMap. A missing TYPE_ID,
	 * TNAME_LOCALE, PERFORMUI, NAME_ON_UI, IOT_DATA_TYPE or BLE_CHRACTER_SET leaves the device
	 * unsupported and unregistered, while a missing BLE_CONN_SET only makes it non-connectable.
	 * Only a successful load appends this object to QSYS.DeviceArrayAll, and each successful call
	 * appends it again.
	 */
	public void initwithConfigName(String configName, String deviceid, int bindedMDID) {
		// Cleared first so a failed load leaves empty strings in these three fields rather than
		// values from an earlier configuration.
		CONFIG_ID = "";
        TYPE_ID="";
        IOT_DATA_TYPE="";
		this.device_id = deviceid;
		try {
			// getJSONObject throws when the name is absent, so an unknown type ends here as
			// unsupported.
			this.deviceConfig = QSYS.DeviceTypeSupportedMap.getJSONObject(configName);
		} catch (JSONException e) {
            Log.e("initwithConfigName", "JSONERROR when get:"+configName+"Error:"+e.toString());
            this.supported = false;
            return;
		}
        if (this.deviceConfig==null){
            this.supported = false;
            return;
        }

		try {
			this.TYPE_ID = this.deviceConfig.getString("TYPE_ID");
			this.deviceName = this.deviceConfig.getString("TNAME_LOCALE");
			this.PERFORMUI = this.deviceConfig.getString("PERFORMUI");
			this.NAME_ON_UI = this.deviceConfig.getInt("NAME_ON_UI");
			this.IOT_DATA_TYPE = this.deviceConfig.getString("IOT_DATA_TYPE");
			this.deviceConfigBLE = this.deviceConfig.getJSONObject("BLE_CHRACTER_SET");
		} catch (JSONException e) {
			this.supported = false;
			return;
		}

		// supported becomes true only after every required key was read, so a partial
		// configuration never counts as supported.
		this.supported = true;
        this.isConnectAble = true;
		try {
			this.BLE_CONN_SET = this.deviceConfig.getJSONObject("BLE_CONN_SET");
		} catch (JSONException e2) {
			this.isConnectAble = false;
            this.BLE_CONN_SET=null;
		}
		// The numeric keys below are optional: a missing one leaves its field unchanged, which is
		// 0 on a fresh object.
		try {
			this.DATA_SPS = this.deviceConfig.getInt("DATA_SPS");
		} catch (JSONException e2) {
		}
		try {
			this.DATA_REF_BASE1 = this.deviceConfig.getInt("DATA_REF_BASE1");
		} catch (JSONException e2) {
		}
		try {
			this.DATA_REF_1MV1 = this.deviceConfig.getInt("DATA_REF_1MV1");
		} catch (JSONException e2) {
		}
        // Channel 2 copies channel 1 when absent, so a configuration with only DATA_REF_BASE1 =
        // 512 yields 512 for both bases.
        try {
            this.DATA_REF_BASE2 = this.deviceConfig.getInt("DATA_REF_BASE2");
        } catch (JSONException e2) {
            this.DATA_REF_BASE2 = this.DATA_REF_BASE1;
        }
        try {
            this.DATA_REF_1MV2 = this.deviceConfig.getInt("DATA_REF_1MV2");
        } catch (JSONException e2) {
            this.DATA_REF_1MV2 = this.DATA_REF_1MV1;
        }
		try {
			this.CALC_HEART_RATE = this.deviceConfig.getInt("CALC_HEART_RATE");
		} catch (JSONException e2) {
		}
		try {
			this.CALC_RESP_RATE = this.deviceConfig.getInt("CALC_RESP_RATE");
		} catch (JSONException e2) {
		}
        this.imgDevice = QSYS.DeviceIconMap.get(configName);

		// A zero id keeps whatever binding the object already has.
		if (bindedMDID != 0)
			this.bindedMDID = bindedMDID;
		QSYS.DeviceArrayAll.add(this);
	}

	/**
	 * Updates the device from one scan result. The name is chosen in order: the advertised name (a
	 * name with one fixed prefix is cut down to that prefix), the platform device name, then the
	 * first three manufacturer bytes as hex, so bytes 12 AB 0C give "12AB0C". Results offering
	 * none of the three are ignored. Status follows the platform's GATT connection state, and
	 * manufacturer data is decoded when the configuration defines a MANUF_DATA format.
	 */
	public void refreshWithRFData(int rSSI, ScanResult result) {
		this.lastScanedTime = System.currentTimeMillis() / 1000;

        String localName = result.getScanRecord().getDeviceName();
        if (localName!=null)
            if (localName.startsWith("BerryMed"))
                localName = "BerryMed";
        // Extracted before the name checks because both the hex fallback name and the MANUF_DATA
        // decoding need it.
        byte[] mfgBytes = QBLE.getManufacturerdataBytes(result.getScanRecord().getBytes());
        if (localName == null && mfgBytes == null && result.getDevice().getName() == null)
            return;
        this.localName = localName;
        if (this.localName==null) {
            if (result.getDevice().getName()!=null) {
                this.localName = result.getDevice().getName();
            }
            else {
                try {
                    // Fewer than three manufacturer bytes throw here, and the result is then
                    // dropped before signal, status or device are updated.
                    this.localName = String.format("%02X%02X%02X",mfgBytes[0], mfgBytes[1],mfgBytes[2]);
                }
                catch (Exception e){
                    Log.e(TAG, "发生错误: "+e.toString());
                    return;
                }
            }
        }

        BLEDevice = result.getDevice();
        // A live GATT link keeps a status of 1 or 2 unchanged and moves any other value to 1; no
        // link, no device or no Bluetooth manager resets it to 0.
        if (BLEDevice != null && QBLE.BLE_Manager != null) {
            if (QBLE.BLE_Manager.getConnectionState(BLEDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                if (this.status != 1 && this.status != 2) {
                    this.status = 1;
                }
            } else {
                this.status = 0;
            }
        } else
            this.status = 0;

		this.signalValue = result.getRssi();
        // Battery level and dataServiceAssociate are reset to 0 on every processed scan.
        this.batteryLevel = 0;
		this.dataServiceAssociate = 0;

        if (this.NAME_ON_UI==1) {
            this.deviceName = result.getDevice().getName();
        }

		// Analyse the manufacturer data if a format is defined for it
        try {

            // getJSONObject throws when MANUF_DATA is not configured, so the empty catch just
            // skips decoding; otherwise the bytes are decoded with "MANUF_DATA" as the UUID
            // argument.
            JSONObject manuFormat = this.deviceConfigBLE.getJSONObject("MANUF_DATA");
            if (manuFormat!=null && mfgBytes!=null)
                analyseDeviceData("MANUF_DATA",mfgBytes);
        }
        catch (JSONException e) {
        }
	}

    /**
     * Decodes a byte buffer with the FORMAT table configured for the given UUID. The buffer is
     * walked in packets: at each offset up to five bytes are turned into hex, and every format key
     * that is a prefix of that hex, or the wildcard "*", adds its LEN to the packet length and its
     * FIELDS to decoding. Each field is read from the whole buffer at offset plus its start,
     * converted by TYPE, sent to the listener, stored in deviceData and, for known vital names,
     * copied to the public fields.
     */
    public void analyseDeviceData(String UUID, byte[] resultBytes){
        String UUID_16 = QBLE.getUUID16(UUID);
        if (UUID_16 == null) {
            Log.e(TAG,"错误UUID_16为空!");
            return;
        }
        if (resultBytes.length == 0) {
            Log.e(TAG,"错误resultBytes为空!");
            return;
        }
        if (this.deviceConfigBLE==null){
            Log.e(TAG,"错误this.deviceConfigBLE为空!");
            return;
        }

        JSONObject dic_format=null;
        try {
            dic_format = this.deviceConfigBLE.getJSONObject(UUID_16).getJSONObject("FORMAT");
        } catch (JSONException e) {
            Log.e("analyseDeviceData", String.format("未找到FORMAT定义，UUID=%s", UUID_16));
            return;
        }

        // getJSONObject("*") throws when no wildcard exists, so the catch means no wildcard; a
        // wildcard next to any other key is rejected because both would match the same packet and
        // add up their lengths.
        try {
            if (dic_format.getJSONObject("*")!=null)
                if (dic_format.length()>1) {
                    Log.e("analyseDeviceData", String.format("通配定义和非通配定义同时存在!!!，UUID=%s", UUID_16));
                    return;
                }
        }
        catch (JSONException e){
        }

        byte[] bytes_onePackage;
        int offsize=0;
        // Example: a 12-byte buffer whose matching key has LEN 6 is decoded as two packets, at
        // offsets 0 and 6.
        while(offsize<resultBytes.length) {
            // The key window is five bytes at most and shrinks near the end, so a 3-byte tail
            // gives a 3-byte window.
            if (resultBytes.length-offsize > 5){
                bytes_onePackage = new byte[5];
                System.arraycopy(resultBytes,offsize,bytes_onePackage,0,5);
            }
            else {
                bytes_onePackage = new byte[resultBytes.length-offsize];
                System.arraycopy(resultBytes,offsize,bytes_onePackage,0,resultBytes.length-offsize);
            }

            // Keys are compared as prefixes of this hex text, so their letter case must match what
            // Helper.bytesToHex returns.
            String data_with_key = Helper.bytesToHex(bytes_onePackage);
            int package_len = 0;
            try {
                Iterator json_keys = dic_format.keys();
                while (json_keys.hasNext()) {
                    String key_string = (String) json_keys.next();  // get key_string
                    JSONObject dic_format_key = null;   // get value
                    if (key_string.equals("*"))
                        dic_format_key = dic_format.getJSONObject(key_string);
                    else if (data_with_key.indexOf(key_string) == 0) {
                        dic_format_key = dic_format.getJSONObject(key_string);
                    }
                    if (dic_format_key == null)
                        continue;
                    // getInt throws when LEN is absent, which the outer catch logs before moving
                    // on to the next packet; an explicit 0 stops decoding of the whole buffer.
                    int package_key_len = dic_format_key.getInt("LEN");
                    if (package_key_len == 0) {
                        Log.e("AnalyseData", String.format("错误，未找到LEN字段，dic_format->%s", dic_format_key));
                        return;
                    }
                    // Lengths of all matching keys add up, so two matching entries with LEN 4 and
                    // 6 advance the offset by 10.
                    package_len = package_len + package_key_len;

                    JSONObject fields = dic_format_key.getJSONObject("FIELDS");
                    if (fields == null) {
                        Log.e("AnalyseData", String.format("错误，未找到FIELDS定义，dic_format->%s", dic_format_key));
                        return;
                    }

                    Iterator json_field_keys = fields.keys();
                    while (json_field_keys.hasNext()) {
                        String field_index_string = (String) json_field_keys.next();
                        JSONObject field = fields.getJSONObject(field_index_string);

                        // A field key reads as byte.bits: the integer part is the byte index from
                        // the packet start and the tenths digit is how many high bits of that byte
                        // are masked off, so "3" reads byte 3 whole.
                        int field_start_idx = 0;
                        int field_start_decimal = 0;
                        try {
                            Double fieldStart = Double.parseDouble(field_index_string);
                            field_start_idx = (int) fieldStart.doubleValue();
                            // The bit part comes from scaling both values by ten, so "2.5" gives
                            // 25 - 20 = 5.
                            if (fieldStart.doubleValue() != fieldStart.intValue())
                                field_start_decimal = (int) (fieldStart.doubleValue() * 10 - fieldStart.intValue() * 10);
                        } catch (Exception e) {
                            Log.e("AnalyseData", String.format("错误，转换为double失败, field_start_idx_string=%s", field_index_string));
                            return;
                        }

                        String fieldName = field.getString("NAME");
                        String fieldType = field.getString("TYPE");
                        String DESC = field.getString("DESC");
                        // L_ENDIAN is optional; only the value 1 reverses byte order, and only for
                        // fields without bit parts.
                        int l_endians =0;
                        try {
                            l_endians = field.getInt("L_ENDIAN");
                        }
                        catch (JSONException e){
                        }
                        // LEN uses the same notation: the integer part counts whole bytes and the
                        // tenths digit extra bits, so "2" is two bytes and "0.5" five bits.
                        double field_len_double = field.getDouble("LEN");

                        int field_len_idx = (int) field_len_double;

                        int field_len_decimal = 0;
                        if (field_len_idx != field_len_double)
                            field_len_decimal = (int) ((field_len_double * 10) - (field_len_idx * 10));

                        // Bytes needed, rounded up, so LEN "1.5" needs 2; one more is added below
                        // when the start has a bit part and either LEN has none or the two bit
                        // parts add past 8.
                        int fieldBytesLen = (int) Math.ceil(field_len_double);
                        int offset_bits = 0;
                        // offset_bits is the right shift that aligns the field: 8 minus the summed
                        // bit parts when they fall short of 8, the excess when they pass 8, and 0
                        // at exactly 8. For start "3" with LEN "0.5" the sum is 5 and the shift is
                        // 3.
                        if (field_start_decimal != 0 || field_len_decimal != 0) {
                            if ((field_start_decimal + field_len_decimal) == 8) {
                                offset_bits = 0;
                            } else if ((field_start_decimal + field_len_decimal) > 8) {
                                offset_bits = (field_start_decimal + field_len_decimal) - 8;
                            } else {
                                offset_bits = 8 - (field_start_decimal + field_len_decimal);
                            }

                            if ((field_start_decimal != 0 && field_len_decimal == 0) ||
                                    ((field_start_decimal != 0 || field_len_decimal == 0)) && (field_start_decimal + field_len_decimal) > 8) {
                                fieldBytesLen++;
                            }
                        }

                        // Zero-filled so any byte the copy loops below skip reads as 0.
                        byte[] fieldBytes = new byte[fieldBytesLen];
                        Arrays.fill(fieldBytes, (byte) 0);

                        // Whole-byte fields are copied directly; with L_ENDIAN 1 stored bytes 2C
                        // 01 become 01 2C before conversion.
                        if (field_start_decimal == 0 && field_len_decimal == 0) {
                            if (l_endians==1){
                                for (int index = 0; index < field_len_idx; index++) {
                                    fieldBytes[index] = resultBytes[offsize + field_start_idx + field_len_idx - 1 - index];
                                }
                            }else {
                                for (int index = 0; index < field_len_idx; index++) {
                                    fieldBytes[index] = resultBytes[offsize + field_start_idx + index];
                                }
                            }
                        } else {
                            // Bit fields are assembled from the last byte backwards. At index 0
                            // the high start bits are masked off; with a shift, each later byte
                            // takes its own bits moved right by offset_bits with the low
                            // offset_bits bits of the previous byte moved into its top. Example,
                            // start "3" and LEN "0.5": byte F8 needs no mask, is shifted right by
                            // 3 and gives 1F, which is 31.
                            for (int index = fieldBytesLen - 1; index >= 0; index--) {
                                // A position past the end of the buffer is skipped by stepping one
                                // index lower; if that leaves no index, the whole decode stops.
                                if (offsize + field_start_idx + index >= resultBytes.length)
                                    if (--index < 0)
                                        return;
                                if (offset_bits == 0) {
                                    if (index == 0)
                                        fieldBytes[index] = (byte) (((resultBytes[offsize + field_start_idx + index] << field_start_decimal) & 0xFF) >> field_start_decimal);
                                    else {
                                        fieldBytes[index] = resultBytes[offsize + field_start_idx + index];
                                    }
                                } else {
                                    if (index == 0) {
                                        fieldBytes[index] = (byte) (((resultBytes[offsize + field_start_idx + index] << field_start_decimal) & 0xFF) >> field_start_decimal);
                                        fieldBytes[index] = (byte) ((fieldBytes[index]&0xFF)>>offset_bits);
                                    } else {
                                        fieldBytes[index] = (byte) (((((resultBytes[offsize + field_start_idx + index])&0xFF) >> offset_bits) | ((resultBytes[offsize + field_start_idx + index - 1] << (8 - offset_bits)&0xFF))));
                                    }
                                }
                            }
                        }

                        // Multi-byte types below read fieldBytes big-endian, and numeric results
                        // reach the listener as decimal ASCII text, so 300 is sent as the bytes of
                        // "300"; STRING and BYTES send raw bytes.
                        int fieldIntValue=0;
                        switch (fieldType) {
                            case "UINT8_T":
                                fieldIntValue = Byte.toUnsignedInt(fieldBytes[0]);
                                byte[] value_bytes_unsigned_int = String.format("%d", fieldIntValue).getBytes();
                                if (this.mMDbleCallback != null)
                                    this.mMDbleCallback.didReceiveData(fieldName, value_bytes_unsigned_int, DESC);
                                break;
                            // Unsigned sum of shifted bytes: 01 2C gives 1 * 256 + 44 = 300.
                            case "UINT16_T":
                                for (int index = 0; index < fieldBytesLen; index++) {
                                    fieldIntValue = fieldIntValue + (Byte.toUnsignedInt(fieldBytes[index]) << ((fieldBytesLen - 1 - index) * 8));
                                }
                                byte[] value_bytes_uint16 = String.format("%d", fieldIntValue).getBytes();
                                if (this.mMDbleCallback != null)
                                    this.mMDbleCallback.didReceiveData(fieldName, value_bytes_uint16, DESC);
                                break;
                            // Only the first byte keeps its sign, so FF 38 gives -1 * 256 + 56 =
                            // -200.
                            case "INTEGER":
                                for (int index = 0; index < fieldBytesLen; index++) {
                                    fieldIntValue = fieldIntValue + ((index == 0 ? fieldBytes[index] : fieldBytes[index] & 0xFF) << ((fieldBytesLen - 1 - index) * 8));
                                }
                                byte[] value_bytes_integer = String.format("%d", fieldIntValue).getBytes();
                                if (this.mMDbleCallback != null)
                                    this.mMDbleCallback.didReceiveData(fieldName, value_bytes_integer, DESC);
                                break;
                            // Signed single byte, so FF gives -1.
                            case "INT8_T":
                                fieldIntValue = (int)fieldBytes[0];
                                byte[] value_bytes_int8 = String.format("%d", fieldIntValue).getBytes();
                                if (this.mMDbleCallback != null)
                                    this.mMDbleCallback.didReceiveData(fieldName, value_bytes_int8, DESC);
                                break;
                            // Same sign rule as INTEGER but combined with OR; a negative first
                            // byte fills all higher bits, so FF 38 again gives -200.
                            case "INT16_T":
                                for (int index = 0; index < fieldBytesLen; index++) {
                                    fieldIntValue = fieldIntValue | ((index == 0 ? fieldBytes[index] : fieldBytes[index] & 0xFF) << ((fieldBytesLen - 1 - index) * 8));
                                }
                                byte[] value_bytes_int16 = String.format("%d", fieldIntValue).getBytes();
                                if (this.mMDbleCallback != null)
                                    this.mMDbleCallback.didReceiveData(fieldName, value_bytes_int16, DESC);
                                break;
                            // Leading zero bytes are dropped, so 00 00 41 42 is sent as 41 42;
                            // fieldIntValue stays 0, which is what deviceData stores for strings.
                            case "STRING":
                                int i=0;
                                for ( i = 0; i < fieldBytesLen; i++) {
                                    if (fieldBytes[i]!=0)
                                        break;
                                }
                                // all bytes zero: keep the whole field
                                if (i == fieldBytesLen)
                                    i = 0;
                                int l = fieldBytesLen - i;
                                byte[] trimmedBytes = new byte[l];
                                System.arraycopy(fieldBytes, i, trimmedBytes, 0, l);
                                if (this.mMDbleCallback != null)
                                    this.mMDbleCallback.didReceiveData(fieldName, trimmedBytes, DESC);
                                break;
                            case "BYTES":
                                JSONObject code_desc = null;
                                // CODE_DESC is keyed by the signed decimal of the first byte, so
                                // 05 looks up "5" and 81 looks up "-127"; with no matching entry
                                // DESC keeps the field's own text.
                                try {
                                    code_desc = field.getJSONObject("CODE_DESC");
                                    if (code_desc != null)
                                        DESC = code_desc.getString(String.format("%d", fieldBytes[0]));
                                } catch (JSONException e) {
                                    Log.e("analyseDeviceData", "CODE_DESC not found for" + field);
                                }
                                if (this.mMDbleCallback != null)
                                    this.mMDbleCallback.didReceiveData(fieldName, fieldBytes, DESC);
                                break;
                            default:
                                Log.e("AnalyseData", "Unsupportted fieldType:"+fieldType);
                                break;
                        }

                        // Every field is stored, even one whose TYPE was unsupported, in which
                        // case the stored value is 0.
                        deviceData.put(fieldName, fieldType.equals("BYTES") ? DESC : fieldIntValue);
                        // Only these names are mirrored into the public fields; other names live
                        // only in deviceData.
                        switch (fieldName) {
                            case "HEART_RATE":
                                HEART_RATE=fieldIntValue;
                                break;
                            case "RESP_RATE":
                                RESP_RATE=fieldIntValue;
                                break;
                            case "BLOODP_HIGH_VALUE":
                                BLOODP_HIGH_VALUE=fieldIntValue;
                                break;
                            case "BLOODP_LOW_VALUE":
                                BLOODP_LOW_VALUE=fieldIntValue;
                                break;
                            case "SPO2_VALUE":
                                SPO2_VALUE=fieldIntValue;
                                break;
                            case "BODY_TEMP":
                                BODY_TEMP=fieldIntValue;
                                break;
                            case "BLOODS_VALUE":
                                BLOODS_VALUE=fieldIntValue;
                                break;
                            case "WEIGHT_VALUE":
                                WEIGHT_VALUE=fieldIntValue;
                                break;
                            case "FAT_VALUE":
                                FAT_VALUE=fieldIntValue;
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("analyseDeviceData", String.format("数据解析出错"));
            }
            // With no matching key there is no length, so the walk moves on by one byte and tries
            // the next window.
            if (package_len == 0)
                package_len = 1;
            offsize=offsize+package_len;
        }
    }

    /**
     * Sends the phone's clock through the write queue: byte 0 is 0x08, bytes 1 to 4 hold Unix
     * seconds big-endian and the rest of the 20 bytes stay 0. For ts = 1000, bytes 1 to 4 are 00
     * 00 03 E8.
     */
    private void syncTime() {
		if (this.BLE_Char_Write1 == null)
			return;

        long ts = System.currentTimeMillis() / 1000;
        byte[] command = new byte[20];
        command[0] = 0x08;
        command[1] = (byte) ((ts >> 24) & 0xff);
        command[2] = (byte) ((ts >> 16) & 0xff);
        command[3] = (byte) ((ts >> 8) & 0xff);
        command[4] = (byte) ((ts >> 0) & 0xff);
        command[5] = 0x00;
        BLE_Char_Write1.setValue(command);
        writeCharacteristic(BLE_Char_Write1);
    }

	public String getBLEName() {
		if (this.BLEDevice==null)
			return null;
		return this.BLEDevice.getName();
	}

	/**
	 * Binds or unbinds this device for a user through the USERBIND HTTP endpoint, sending form
	 * fields with the current binding as from_user_id. On BIND the new id is stored before
	 * subscribing because the topic is built from bindedMDID; on UNBIND the old topic is left
	 * before the id is zeroed because unSubscribeRemoteData does nothing once it is 0. Any other
	 * flag returns false without a request.
	 */
	public boolean bind_unbind_to_user(String flag_bind_or_unbind, int new_user_id) {
		Log.e(TAG, String.format("flag_bind_or_unbind=%s, new_user_id=%d",flag_bind_or_unbind,new_user_id));
		// Without a device_id no request is sent.
		if (this.device_id == null || this.device_id.equals("")) {
			Log.e(TAG, "device_id为空的设备不能绑定或解绑");
			return false;
		}
		if (flag_bind_or_unbind.equals("BIND")) {
			String postData = String.format("device_type_id=%s&location_status=%d&device_id=%s&from_user_id=%d&to_user_id=%d",
					this.TYPE_ID,this.location_status,this.device_id,bindedMDID,new_user_id);
			CommonResult rtnResult = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"), postData, "POST",true);
			if (rtnResult.returnCode == 0) {
				this.bindedMDID = new_user_id;
				this.subscribeRemoteData();
				return true;
			} else {
				Log.e(TAG, "绑定设备失败, rtncode:" + rtnResult.returnCode + " rtnmsg:" + rtnResult.returnMessage);
				return false;
			}
		} else if (flag_bind_or_unbind.equals("UNBIND")) {
			String postData = String.format("device_type_id=%s&location_status=%d&device_id=%s&from_user_id=%d",this.TYPE_ID,this.location_status,this.device_id,bindedMDID);
			CommonResult rtnResult = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"), postData, "POST",true);
			if (rtnResult.returnCode == 0) {
				this.unSubscribeRemoteData();
				this.bindedMDID = 0;
				return true;
			} else {
				Log.e(TAG, "解绑设备失败, rtncode:" + rtnResult.returnCode + " rtnmsg:" + rtnResult.returnMessage);
				return false;
			}
		} else {
			Log.e(TAG,String.format("未知类型:%s",flag_bind_or_unbind));
		}
		return false;
	}

    /**
     * Starts a GATT connection. Remote data is subscribed first, while status is not yet a live
     * link, so MQTT data keeps flowing until onConnectionStateChange reports the connection and
     * unsubscribes. The MQTT callback slot of QSYS.mMqttClient is pointed at this device,
     * replacing whatever handler it held, and requests left over from an earlier link are dropped.
     */
    public void connectToDevice(MDBLECallback mCallback) {
        if (QBLE.BLE_ManagerAdapter==null){
            Log.e(TAG, "蓝牙没打开，请打开蓝牙!!!");
            return;
        }
        subscribeRemoteData();
        mMDbleCallback = mCallback;
        QSYS.mMqttClient.mMQTTCallback = mMQTTCallback;
        if (characteristicQueue != null)
            characteristicQueue.clear();
        // A device without BLE_CONN_SET still gets the MQTT subscription and handler but no BLE
        // connection.
        if (!this.isConnectAble)
            return ;
        if (QSYS.App_Context == null) {
            return;
        }
        if (BLEDevice == null || mGattCallback == null) {
            return;
        }
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces a Low
        // Energy link on dual-mode devices.
        mBluetoothGatt = BLEDevice.connectGatt(QSYS.App_Context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mRefreshGATTServices) { // Refresh GATT service
            try {
                // refresh is a hidden BluetoothGatt method reached by reflection; it drops the
                // platform's cached service list so discovery reads it from the device again.
                Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    refreshMethod.invoke(mBluetoothGatt);
                }
            } catch (Exception e) {
                Log.e(TAG,"An exception occured while refreshing device");
            }
        }
    }

    /**
     * Requests a 64-byte MTU and high connection priority, sleeping 1 s and 2 s after the two
     * requests. When called from onConnectionStateChange, service discovery therefore starts about
     * three seconds after the link comes up.
     */
    public void updateConnectionParams(){
        if (mBluetoothGatt == null) {
            if (Util.WARN) {
                Log.w(TAG, "updateConnectionParams Bluetooth not initialized");
            }
            return;
        }
        mBluetoothGatt.requestMtu(64);
        Helper.sleepWait(1000);
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        Helper.sleepWait(2000);
        if (Util.WARN) {
            Log.e(TAG, "updateConnectionParams connection priority updated");
        }
    }

    /**
     * Leaves remote topics, releases the MQTT handler, drops queued requests and closes the link.
     * Unless status is 8, the disconnect handling in the GATT callback subscribes to remote topics
     * again afterwards.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        unSubscribeRemoteData();
        QSYS.mMqttClient.mMQTTCallback = null;
        if (characteristicQueue != null)
            characteristicQueue.clear();
        if (mBluetoothGatt == null) {
            return;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            Helper.sleepWait(100);
            if (mBluetoothGatt != null) // no disconnect callback yet: none comes after close, so handle it here (it closes)
                mGattCallback.onConnectionStateChange(mBluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Lookup by the 16-bit form of the UUID; returns null before discovery and after a disconnect
     * cleared the map.
     */
    public BluetoothGattCharacteristic getPeltavanCharacteristic(String uuid) {
        String uuidString = QBLE.getUUID16(uuid);
        return mBluetoothGattCharacteristics.get(uuidString);
    }

    /**
     * True only if every key of deviceConfigBLE names a discovered characteristic; keys are
     * compared exactly, and an absent configuration counts as not found.
     */
    private boolean checkPeltavanServices() {
        if (deviceConfigBLE==null)
            return false;
        Iterator json_keys = deviceConfigBLE.keys();
        while (json_keys.hasNext()) {
            String serivceIndex_string = (String) json_keys.next();
            BluetoothGattCharacteristic characteristic = mBluetoothGattCharacteristics.get(serivceIndex_string);
            if (characteristic == null) {
                Log.e(TAG,"checkPeltavanServices未发现预定义的service:" + serivceIndex_string);
                return false;
            }
        }
        return true;
    }

	/**
	 * Queues a read. The Android GATT stack handles one operation at a time, so the request starts
	 * here only when it is alone in the queue; otherwise the completion callback of the request
	 * ahead of it starts it.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null || characteristic == null) {
			if (Util.WARN) {
				Log.e(TAG,"characteristic1 not initialized");
			}
			return;
		}
		BleRequest bleRequest = new BleRequest();
		bleRequest.characteristic = characteristic;
		bleRequest.operation = BleRequestOperation.read;
		characteristicQueue.add(bleRequest);
		if (characteristicQueue.size() == 1) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * Queues a write of the value already set on the characteristic, as syncTime does with
	 * setValue before calling; it starts at once only when the queue was empty.
	 */
	@SuppressLint("MissingPermission")
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {

		if (mBluetoothGatt == null || characteristic == null) {
			if (Util.WARN) {
				Log.e(TAG,"BluetoothAdapter not initialized");
			}
			return;
		}
		BleRequest bleRequest = new BleRequest();
		bleRequest.characteristic = characteristic;
		bleRequest.operation = BleRequestOperation.write;
		characteristicQueue.add(bleRequest);

		if (characteristicQueue.size() == 1) {
			if(!mBluetoothGatt.writeCharacteristic(characteristic)){
				if (Util.WARN) {
					Log.w(TAG,"writeCharacteristic failed!!!");
				}
				characteristicQueue.remove(); // no callback comes for a write that did not start
			}
		}
	}

	/**
	 * Writes at once, outside the request queue; a false return is only logged.
	 */
	@SuppressLint("MissingPermission")
	public void writeCharacteristicNoResponse(BluetoothGattCharacteristic characteristic) {

		if (mBluetoothGatt == null || characteristic == null) {
			if (Util.WARN) {
				Log.e(TAG,"BluetoothAdapter not initialized");
			}
			return;
		}
		if(!mBluetoothGatt.writeCharacteristic(characteristic)){
			if (Util.WARN) {
				Log.w(TAG,"writeCharacteristic failed");
			}
		}
	}

	/**
	 * Enabling or disabling takes two steps: the local stack starts or stops delivering
	 * onCharacteristicChanged, and the CCCD write, queued like other requests, tells the peer.
	 * Without the descriptor only the local step happens.
	 */
	@SuppressLint("MissingPermission")
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null || characteristic == null) {
			if (Util.WARN) {
				Log.w(TAG,"characteristic not initialized");
			}
			return;
		}

		if(mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {

			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				descriptor.setValue(val);
				writeGattDescriptor(descriptor);
			}
		}
		else {
			if (Util.WARN) {
				Log.w(TAG,"Set notification failed");
			}
		}
	}

	/**
	 * Same two steps as setCharacteristicNotification, but enabling writes the indication value;
	 * disabling writes DISABLE_NOTIFICATION_VALUE, which clears both the notification and
	 * indication bits of the descriptor.
	 */
	@SuppressLint("MissingPermission")
	public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null || characteristic == null) {
			if (Util.WARN) {
				Log.w(TAG,"characteristic not initialized");
			}
			return;
		}

		if(mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {

			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				descriptor.setValue(val);
				writeGattDescriptor(descriptor);
			}
		}
		else {
			if (Util.WARN) {
				Log.w(TAG,"Set indication failed");
			}
		}
	}

	/**
	 * Returns false when no link exists, otherwise the platform's answer to the request.
	 */
	@SuppressLint("MissingPermission")
	public boolean requestConnectionPriority(int connectionPriority) {
		if (mBluetoothGatt == null) {
			if (Util.WARN) {
				Log.w(TAG,"requestConnectionPriority Bluetooth not initialized");
			}
			return false;
		}
		return mBluetoothGatt.requestConnectionPriority(connectionPriority);
	}

	/**
	 * Descriptor writes share the request queue and are tagged enableNotification whether they
	 * enable or disable.
	 */
	@SuppressLint("MissingPermission")
	private void writeGattDescriptor(BluetoothGattDescriptor descriptor) {

		if(mBluetoothGatt == null || descriptor == null) {
			if (Util.WARN) {
				Log.w(TAG,"writeGattDescriptor Bluetooth not initialized");
			}
			return;
		}

		BleRequest bleRequest = new BleRequest();
		bleRequest.descriptor = descriptor;
		bleRequest.operation = BleRequestOperation.enableNotification;
		characteristicQueue.add(bleRequest);

		if (characteristicQueue.size() == 1) {
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

    /**
     * Subscribes to every MQTT topic of this device under its bound user, so data published for it
     * reaches the app when there is no local BLE link. "+" matches one topic level and "#" any
     * remaining ones, so .../status, .../BIO_DATA and .../<uuid>/<time> topics all match.
     */
    private void subscribeRemoteData(){
        if (this.status == 1 || this.status == 2) { // 处于BLE连接中
            return;
        }
        // Unbound devices have no user topic to follow.
        if (this.bindedMDID == 0)
            return;
        if (this.device_id!=null && !this.device_id.equals(""))
            QSYS.mMqttClient.subscribeTopic(String.format("peltavan/USER_DATA/%d/+/%s/+/#",bindedMDID,this.device_id),1);
    }

    /**
     * Builds the same topic as subscribeRemoteData, so it must run before bindedMDID changes.
     */
    private void unSubscribeRemoteData(){
        if (this.bindedMDID == 0)
            return;
        if (this.device_id!=null && !this.device_id.equals(""))
            QSYS.mMqttClient.unsubscribeTopic(String.format("peltavan/USER_DATA/%d/+/%s/+/#",bindedMDID,this.device_id));
    }

    /**
     * Publishes Dict_PublishData under the topic picked by DataTYPE, adding _TYPE, _DEVICE_TYPE
     * and _TIMESTAMP in seconds; receivers of BIO_DATA skip these underscore keys. For user 12,
     * IOT_DATA_TYPE "X", device "D1" and type 1 the topic is peltavan/USER_DATA/12/X/D1/BIO_DATA.
     * Nothing is sent when status is 8 or the type is unknown, and then the accumulated payload is
     * kept for the next call.
     */
    public void publishDataInJson(int DataTYPE){
        //0为status
        //1为BIO_DATA
        //2为USER_INPUT
        if (this.status == 8)
            return;
        if (this.tempUserID ==0) {
            tempUserID = this.bindedMDID;
        }
        String topic = null;
        switch (DataTYPE) {
            case 0:
                topic = String.format("peltavan/USER_DATA/%d/%s/%s/status",tempUserID,this.IOT_DATA_TYPE,this.device_id);
                Dict_PublishData.addProperty("_TYPE","_STATUS");
                Dict_PublishData.addProperty("_DEVICE_TYPE",this.TYPE_ID);
                Dict_PublishData.addProperty("_TIMESTAMP",System.currentTimeMillis() / 1000);
                break;
            case 1:
                topic = String.format("peltavan/USER_DATA/%d/%s/%s/BIO_DATA",tempUserID,this.IOT_DATA_TYPE,this.device_id);
                Dict_PublishData.addProperty("_TYPE","BIO_DATA");
                Dict_PublishData.addProperty("_DEVICE_TYPE",this.TYPE_ID);
                Dict_PublishData.addProperty("_TIMESTAMP",System.currentTimeMillis() / 1000);
                break;
            case 2:
                topic = String.format("peltavan/USER_DATA/%d/%s/%s/USER_INPUT",tempUserID,this.IOT_DATA_TYPE,this.device_id);
                Dict_PublishData.addProperty("_TYPE","USER_INPUT");
                Dict_PublishData.addProperty("_DEVICE_TYPE",this.TYPE_ID);
                Dict_PublishData.addProperty("_TIMESTAMP",System.currentTimeMillis() / 1000);
                break;
            default:
                Log.e(TAG, String.format("未知类型:%d", DataTYPE));
                return;
        }

        QSYS.mMqttClient.publish(topic, Dict_PublishData.toString(), 1, true);
        // Emptied after sending so the next message starts without stale properties.
        Dict_PublishData.entrySet().clear();
    }

    /**
     * One queued GATT operation: a characteristic for reads and writes, or a descriptor for
     * notification setup.
     */
    public class BleRequest {
		public BluetoothGattCharacteristic characteristic;
		public BluetoothGattDescriptor descriptor;
		public BleRequestOperation operation;
		public int id;
	}

	/**
	 * enableNotification tags every descriptor write, including those that disable.
	 */
	private enum BleRequestOperation{
		write,
		read,
		enableNotification,
	}

	// Pending GATT requests, executed one at a time
    private Queue<BleRequest> characteristicQueue = new LinkedList<>();

	//BLE Callback
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMDbleCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
		@SuppressLint("MissingPermission")
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
            signalValue = rssi;
			mMDbleCallback.onReadRemoteRssi(gatt, rssi, status);
		}

		// Connected: resets retries, records the GATT object, sets status 1, applies connection
		// parameters, starts discovery, leaves remote topics and publishes a CONNECTED status.
		// Disconnected with status 133: retried with gatt.connect up to four times, the fifth in a
		// row giving up. Otherwise a disconnect closes the link, publishes a disconnect status and
		// resubscribes unless status is 8, and clears all discovery results. Other states just
		// close. The listener is told in every case but a retry.
		@Override
		@SuppressLint("MissingPermission")
		public void onConnectionStateChange(BluetoothGatt gatt, int gattStatus, int newState) {
			Log.e(TAG, "onConnectionStateChange: status "+ status+ "newState " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
                connect_retry_times = 0;
                mBluetoothGatt = gatt;
                setStatus(1);
                updateConnectionParams();
				gatt.discoverServices();
                // Status is now 1 and the MQTT handler ignores device topics during a live link;
                // the subscription is dropped as well.
                unSubscribeRemoteData();
                // INFO goes out alongside the underscore keys that publishDataInJson adds.
                Dict_PublishData.addProperty("INFO", "CONNECTED");
                publishDataInJson(0);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (gattStatus==133){
                    connect_retry_times++;
                    if (connect_retry_times<5){
                        Log.e(TAG, "133, retrying...");
                        gatt.connect();
                        return;
                    }
                }
                connect_retry_times = 0;
                lastScanedTime = System.currentTimeMillis() / 1000;
                gatt.close();
                // setStatus(9) must come before subscribeRemoteData, which does nothing while
                // status is 1 or 2.
                if (status!=8) {
                    Dict_PublishData.addProperty("INFO", "_DISCONNECTED_");
                    publishDataInJson(0);
                    setStatus(9);
                    subscribeRemoteData();
                }
                // With BLEDevice cleared, a new scan result has to supply the device before
                // connectToDevice can connect again.
                mBluetoothGatt = null;
                BLEDevice = null;
                if (characteristicQueue!=null)
                    characteristicQueue.clear();
                if (mBluetoothGattCharacteristics!=null)
                    mBluetoothGattCharacteristics.clear();

                //Reset All
                BLE_Char_BatteryLvl=null;
                BLE_Char_CurrentTime=null;
                BLE_Char_FirmwareRev=null;
                BLE_Char_ModelNumber=null;
                BLE_Char_SerialNumber=null;
                BLE_Char_SystemID=null;

                BLE_Char_Read1=BLE_Char_Read2=null;
                BLE_Char_Write1=BLE_Char_Write2=null;
                BLE_Char_Notify1=BLE_Char_Notify2=null;

                numberOfServices=0;
                numberofCharacteristics=0;
                counter_BLE_Char_Write=0;
                counter_BLE_Char_Read=0;
                counter_BLE_Char_Notify=0;
			} else {
				gatt.close();
			}
			mMDbleCallback.onConnectionStateChange(gatt, gattStatus, newState);
		}

		// Rebuilds characteristic lookup and roles from the discovered services. Standard
		// characteristics are kept by their 16-bit UUID; any other is matched to the first
		// deviceConfigBLE key containing its UUID, whose WRITE1, WRITE2, READ1, READ2, NOTIFY1 and
		// NOTIFY2 flags of 1 bind it to those roles and load CMD_1, CMD_2 or FORMAT. It then waits
		// one second, checks that every configured key was found and informs the listener, also
		// when discovery failed.
		@Override
		@SuppressLint("MissingPermission")
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS) {

                // Counters and the map start over so a repeated discovery does not add to earlier
                // results.
                numberOfServices=0;
                numberofCharacteristics=0;
                counter_BLE_Char_Write=0;
                counter_BLE_Char_Read=0;
                counter_BLE_Char_Notify=0;

				mBluetoothGattCharacteristics.clear();
				List<BluetoothGattService> services=null;
                try {
                    services = mBluetoothGatt.getServices();
                }
                catch (Exception e){
                    Log.e(TAG, "蓝牙异常");
                    e.printStackTrace();
                    return;
                }

                for (BluetoothGattService bgs : services) {
                    List<BluetoothGattCharacteristic> characteristics = bgs.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        // Keys use the QBLE.getUUID16 form, the same as in
                        // getPeltavanCharacteristic and analyseDeviceData.
                        String uuidString = QBLE.getUUID16(characteristic.getUuid().toString());
						mBluetoothGattCharacteristics.put(uuidString, characteristic);
						numberofCharacteristics++;

                        // Device information, battery level and current time characteristics use
                        // Bluetooth SIG 16-bit UUIDs; they go to fixed fields and are never
                        // matched against the configuration.
                        if (uuidString.equals("2A23")) {
                            BLE_Char_SystemID = characteristic;
                            continue;
                        }  else if (uuidString.equals("2A24")) {
                            BLE_Char_ModelNumber = characteristic;
                            continue;
                        }  else if (uuidString.equals("2A26")) {
                            BLE_Char_FirmwareRev = characteristic;
                            continue;
                        }  else if (uuidString.equals("2A25")) {
                            BLE_Char_SerialNumber = characteristic;
                            continue;
                        } else if (uuidString.equals("2A19")) {
                            BLE_Char_BatteryLvl = characteristic;
                            continue;
                        } else if (uuidString.equals("2A2B")) {
                            BLE_Char_CurrentTime = characteristic;
                            continue;
                        }

						JSONObject characteristicConfig=null;
						Iterator json_keys = deviceConfigBLE.keys();
						while (json_keys.hasNext()) {
							String serivceIndex_string = (String) json_keys.next();
							// Substring match: any configuration key containing the UUID text
							// selects it, and the first such key in iteration order wins.
							if (!serivceIndex_string.contains(uuidString))
								continue;
							try {
								characteristicConfig = deviceConfigBLE.getJSONObject(serivceIndex_string);
							} catch (JSONException e) {
								continue;
							}
							break;
						}

						// Characteristics without a configuration entry stay in the lookup map but
						// get no role.
						if (characteristicConfig == null) {
                            continue;
                        }

						//Analyse device Characteristic Type
						try {
							// getInt throws when a flag is absent, so each role below is tried on
							// its own and a missing flag only skips that role.
							if (characteristicConfig.getInt("WRITE1")==1) {
								BLE_Char_Write1 = characteristic;
								try {
									String CMD_1 = characteristicConfig.getString("CMD_1");
									if (CMD_1 != null && CMD_1.length() > 0)
										BLE_Command_Bytes_Write1_CMD_1 = Helper.hexStringToBytes(CMD_1);
								}catch (JSONException e4) {
								}

								try {
									String CMD_2 = characteristicConfig.getString("CMD_2");
									if (CMD_2 != null && CMD_2.length() > 0)
										BLE_Command_Bytes_Write1_CMD_2 = Helper.hexStringToBytes(CMD_2);
								}catch (JSONException e4) {
								}
								// A characteristic flagged for both WRITE1 and WRITE2 counts twice
								// and loads its CMD_1 and CMD_2 into both command sets.
								counter_BLE_Char_Write++;
							}
						}catch (JSONException e4) {
						}

						try {
							if (characteristicConfig.getInt("WRITE2")==1) {
								BLE_Char_Write2 = characteristic;
								try {
									String CMD_1 = characteristicConfig.getString("CMD_1");
									if (CMD_1!=null && CMD_1.length()>0)
										BLE_Command_Bytes_Write2_CMD_1 = Helper.hexStringToBytes(CMD_1);
								}catch (JSONException e4) {
								}
								try {
									String CMD_2 = characteristicConfig.getString("CMD_2");
									if (CMD_2!=null && CMD_2.length()>0)
										BLE_Command_Bytes_Write2_CMD_2 = Helper.hexStringToBytes(CMD_2);
								}catch (JSONException e4) {
								}

								counter_BLE_Char_Write++;
							}
						}catch (JSONException e4) {
						}

						try {
							if (characteristicConfig.getInt("READ1")==1) {
								BLE_Char_Read1 = characteristic;
								BLE_Char_DataFormat_Read1 = characteristicConfig.getJSONObject("FORMAT");
								counter_BLE_Char_Read++;
								// A READ1 characteristic skips the READ2 and NOTIFY checks, so it
								// never also becomes a notify target.
								continue;
							}
						}catch (JSONException e4) {
						}

						try {
							if (characteristicConfig.getInt("READ2")==1) {
								BLE_Char_Read2 = characteristic;
								BLE_Char_DataFormat_Read2 = characteristicConfig.getJSONObject("FORMAT");
								counter_BLE_Char_Read++;
							}
						}catch (JSONException e4) {
						}

						try {
							if (characteristicConfig.getInt("NOTIFY1")==1) {
								BLE_Char_Notify1 = characteristic;
								BLE_Char_DataFormat_Notify1 = characteristicConfig.getJSONObject("FORMAT");
								counter_BLE_Char_Notify++;
							}
						}catch (JSONException e4) {
						}

						try {
							if (characteristicConfig.getInt("NOTIFY2")==1) {
								BLE_Char_Notify2 = characteristic;
								BLE_Char_DataFormat_Notify2 = characteristicConfig.getJSONObject("FORMAT");
								counter_BLE_Char_Notify++;
							}
						}catch (JSONException e4) {
						}
                    }
					numberOfServices++;
                }
			}
            // Runs on the failure path too, so the listener is always told after the check.
            Helper.sleepWait(1000);
			MDDevice.this.isPredefinedCharsFound = MDDevice.this.checkPeltavanServices();
			mMDbleCallback.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

			// Every notification is decoded and forwarded before the filter below, which only
			// limits what gets buffered.
			analyseDeviceData(characteristic.getUuid().toString(),characteristic.getValue());
			mMDbleCallback.onCharacteristicChanged(gatt, characteristic);

            byte[] dataBytes = characteristic.getValue();

			if (TYPE_ID.equals("3348") && dataBytes[0] != 0x05) // type 3348: only packets starting with 0x05 are buffered
                return;

            // Same fallback as publishDataInJson: the bound user is used until tempUserID holds a
            // value.
            if (tempUserID ==0) {
                tempUserID = bindedMDID;
            }
            long timeStamp = System.currentTimeMillis();
            // Used when the format has no BUFF_SIZE.
            int buff_size =1000;
            String uuid16 = QBLE.getUUID16(characteristic.getUuid().toString());
            // Each of the four data characteristics has its own buffer. Packets are appended while
            // they fit; an exact fill is published whole, and a packet that would overflow first
            // publishes what is buffered, then starts the buffer with itself. With size 1000, 995
            // bytes buffered and a 10-byte packet, 995 bytes go out and 10 remain. Topics end with
            // the 16-bit UUID and the arrival time in milliseconds.
            if (BLE_Char_Read1!=null && BLE_Char_Read1.equals(characteristic)) {
                if (BLE_Char_DataFormat_Read1!=null) {
                    try {
                        buff_size = BLE_Char_DataFormat_Read1.getInt("BUFF_SIZE");
                    } catch (JSONException e4) {
                    }
                }
                // Allocated on the first packet and kept, with its contents, across later packets.
                if (BLE_Char_Read1_Buffer ==null) {
                    BLE_Char_Read1_Buffer = new byte[buff_size];
                    BLE_Char_Read1_Buffer_Len = 0;
                }

                if (BLE_Char_Read1_Buffer_Len+dataBytes.length < buff_size){
                    System.arraycopy(dataBytes,0, BLE_Char_Read1_Buffer, BLE_Char_Read1_Buffer_Len,dataBytes.length);
                    BLE_Char_Read1_Buffer_Len = BLE_Char_Read1_Buffer_Len + dataBytes.length;
                }else if (BLE_Char_Read1_Buffer_Len+dataBytes.length == buff_size) {
                    System.arraycopy(dataBytes,0, BLE_Char_Read1_Buffer, BLE_Char_Read1_Buffer_Len,dataBytes.length);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), BLE_Char_Read1_Buffer,1,false);
                    BLE_Char_Read1_Buffer_Len=0;
                }else {
                    byte[]tempBuff = new byte[BLE_Char_Read1_Buffer_Len];
                    System.arraycopy(BLE_Char_Read1_Buffer,0, tempBuff, 0,BLE_Char_Read1_Buffer_Len);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), tempBuff,1,false);
                    // Zeroed before the new packet is copied to the start of the buffer.
                    Arrays.fill(BLE_Char_Read1_Buffer, (byte)0);
                    BLE_Char_Read1_Buffer_Len=0;
                    System.arraycopy(dataBytes,0, BLE_Char_Read1_Buffer, 0,dataBytes.length);
                    BLE_Char_Read1_Buffer_Len = BLE_Char_Read1_Buffer_Len + dataBytes.length;
                }
            } else if (BLE_Char_Read2!=null && BLE_Char_Read2.equals(characteristic)) {
                if (BLE_Char_DataFormat_Read2!=null) {
                    try {
                        buff_size = BLE_Char_DataFormat_Read2.getInt("BUFF_SIZE");
                    } catch (JSONException e4) {
                    }
                }
                if (BLE_Char_Read2_Buffer ==null) {
                    BLE_Char_Read2_Buffer = new byte[buff_size];
                    BLE_Char_Read2_Buffer_Len = 0;
                }

                if (BLE_Char_Read2_Buffer_Len+dataBytes.length < buff_size){
                    System.arraycopy(dataBytes,0, BLE_Char_Read2_Buffer, BLE_Char_Read2_Buffer_Len,dataBytes.length);
                    BLE_Char_Read2_Buffer_Len = BLE_Char_Read2_Buffer_Len + dataBytes.length;
                }else if (BLE_Char_Read2_Buffer_Len+dataBytes.length == buff_size) {
                    System.arraycopy(dataBytes,0, BLE_Char_Read2_Buffer, BLE_Char_Read2_Buffer_Len,dataBytes.length);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), BLE_Char_Read2_Buffer,1,false);
                    BLE_Char_Read2_Buffer_Len=0;
                }else {
                    byte[]tempBuff = new byte[BLE_Char_Read2_Buffer_Len];
                    System.arraycopy(BLE_Char_Read2_Buffer,0, tempBuff, 0,BLE_Char_Read2_Buffer_Len);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), tempBuff,1,false);
                    Arrays.fill(BLE_Char_Read2_Buffer, (byte)0);
                    BLE_Char_Read2_Buffer_Len=0;
                    System.arraycopy(dataBytes,0, BLE_Char_Read2_Buffer, 0,dataBytes.length);
                    BLE_Char_Read2_Buffer_Len = BLE_Char_Read2_Buffer_Len + dataBytes.length;
                }
            }else if (BLE_Char_Notify1!=null && BLE_Char_Notify1.equals(characteristic)) {
                if (BLE_Char_DataFormat_Notify1!=null) {
                    try {
                        buff_size = BLE_Char_DataFormat_Notify1.getInt("BUFF_SIZE");
                    } catch (JSONException e4) {
                    }
                }
                if (BLE_Char_Notify1_Buffer ==null) {
                    BLE_Char_Notify1_Buffer = new byte[buff_size];
                    BLE_Char_Notify1_Buffer_Len = 0;
                }

                if (BLE_Char_Notify1_Buffer_Len+dataBytes.length < buff_size){
                    System.arraycopy(dataBytes,0, BLE_Char_Notify1_Buffer, BLE_Char_Notify1_Buffer_Len,dataBytes.length);
                    BLE_Char_Notify1_Buffer_Len = BLE_Char_Notify1_Buffer_Len + dataBytes.length;
                }else if (BLE_Char_Notify1_Buffer_Len+dataBytes.length == buff_size) {
                    System.arraycopy(dataBytes,0, BLE_Char_Notify1_Buffer, BLE_Char_Notify1_Buffer_Len,dataBytes.length);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), BLE_Char_Notify1_Buffer,1,false);
                    BLE_Char_Notify1_Buffer_Len=0;
                }else {
                    byte[]tempBuff = new byte[BLE_Char_Notify1_Buffer_Len];
                    System.arraycopy(BLE_Char_Notify1_Buffer,0, tempBuff, 0,BLE_Char_Notify1_Buffer_Len);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), tempBuff,1,false);
                    Arrays.fill(BLE_Char_Notify1_Buffer, (byte)0);
                    BLE_Char_Notify1_Buffer_Len=0;
                    System.arraycopy(dataBytes,0, BLE_Char_Notify1_Buffer, 0,dataBytes.length);
                    BLE_Char_Notify1_Buffer_Len = BLE_Char_Notify1_Buffer_Len + dataBytes.length;
                }
            }else if (BLE_Char_Notify2!=null && BLE_Char_Notify2.equals(characteristic)) {
                if (BLE_Char_DataFormat_Notify2!=null) {
                    try {
                        buff_size = BLE_Char_DataFormat_Notify2.getInt("BUFF_SIZE");
                    } catch (JSONException e4) {
                    }
                }
                if (BLE_Char_Notify2_Buffer ==null) {
                    BLE_Char_Notify2_Buffer = new byte[buff_size];
                    BLE_Char_Notify2_Buffer_Len = 0;
                }

                if (BLE_Char_Notify2_Buffer_Len+dataBytes.length < buff_size){
                    System.arraycopy(dataBytes,0, BLE_Char_Notify2_Buffer, BLE_Char_Notify2_Buffer_Len,dataBytes.length);
                    BLE_Char_Notify2_Buffer_Len = BLE_Char_Notify2_Buffer_Len + dataBytes.length;
                }else if (BLE_Char_Notify2_Buffer_Len+dataBytes.length == buff_size) {
                    System.arraycopy(dataBytes,0, BLE_Char_Notify2_Buffer, BLE_Char_Notify2_Buffer_Len,dataBytes.length);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), BLE_Char_Notify2_Buffer,1,false);
                    BLE_Char_Notify2_Buffer_Len=0;
                }else {
                    byte[]tempBuff = new byte[BLE_Char_Notify2_Buffer_Len];
                    System.arraycopy(BLE_Char_Notify2_Buffer,0, tempBuff, 0,BLE_Char_Notify2_Buffer_Len);
                    QSYS.mMqttClient.publishBytes(String.format("peltavan/USER_DATA/%d/%s/%s/%s/%d",tempUserID,IOT_DATA_TYPE,device_id,uuid16, timeStamp), tempBuff,1,false);
                    Arrays.fill(BLE_Char_Notify2_Buffer, (byte)0);
                    BLE_Char_Notify2_Buffer_Len=0;
                    System.arraycopy(dataBytes,0, BLE_Char_Notify2_Buffer, 0,dataBytes.length);
                    BLE_Char_Notify2_Buffer_Len = BLE_Char_Notify2_Buffer_Len + dataBytes.length;
                }
            }
            else {
                Log.e(TAG,"未找到Buffer, UUID="+characteristic.getUuid().toString());
            }
		}

		// Completion of the request at the head of the queue: it is removed, the next request is
		// started, and then the listener is told; a failed write is only logged.
		@Override
		@SuppressLint("MissingPermission")
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if(status != BluetoothGatt.GATT_SUCCESS) {
				if (Util.ERROR) {
					Log.e(TAG,"Callback: Error writing GATT Descriptor: " + status);
				}
			}
			// The finished descriptor write is taken to be the queue head, and the next request
			// starts right after it is removed.
			characteristicQueue.remove();

			if(characteristicQueue.size() > 0) {
				BleRequest req = characteristicQueue.element();
				switch (req.operation) {
					case write:
						mBluetoothGatt.writeCharacteristic(req.characteristic);
						break;
					case read:
						mBluetoothGatt.readCharacteristic(req.characteristic);
						break;
					case enableNotification:
						mBluetoothGatt.writeDescriptor(req.descriptor);
						break;
				}
			}
			mMDbleCallback.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		@SuppressLint("MissingPermission")
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The head is removed before the listener runs, and the next request starts only after
			// the listener returns.
			characteristicQueue.remove();
			mMDbleCallback.onCharacteristicRead(gatt, characteristic, status);

			if(characteristicQueue.size() > 0) {
				BleRequest req = characteristicQueue.element();
				switch (req.operation) {
					case write:
						mBluetoothGatt.writeCharacteristic(req.characteristic);
						break;
					case read:
						mBluetoothGatt.readCharacteristic(req.characteristic);
						break;
					case enableNotification:
						mBluetoothGatt.writeDescriptor(req.descriptor);
						break;
				}
			}
		}

		@Override
		@SuppressLint("MissingPermission")
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			mMDbleCallback.onCharacteristicWrite(gatt, characteristic, status);
			// The queue can be empty here, for example after a write from
			// writeCharacteristicNoResponse, which never entered it; the check keeps remove from
			// throwing.
			if(characteristicQueue.size() > 0) {
				characteristicQueue.remove();
				if(characteristicQueue.size() > 0) {
					BleRequest req = characteristicQueue.element();
					switch (req.operation) {
						case write:
							mBluetoothGatt.writeCharacteristic(req.characteristic);
							break;
						case read:
							mBluetoothGatt.readCharacteristic(req.characteristic);
							break;
						case enableNotification:
							mBluetoothGatt.writeDescriptor(req.descriptor);
							break;
					}
				}
			}
		}
	};

    /**
     * Handles messages on the subscribed device topics. Split on "/", level 2 is the user, level 4
     * the device id and level 5 the data kind, matching the topics this class publishes. Messages
     * for other devices, during a live BLE link or without a listener are ignored. BIO_DATA JSON
     * is forwarded field by field; any other kind, such as the 16-bit UUID of the raw buffer
     * topics, is decoded by analyseDeviceData with the raw payload.
     */
    private final MMQTT_CB mMQTTCallback = new MMQTT_CB() {
        @Override
        public void MQTT_Msg_Received(int qos, String MQTT_Topic, byte[] MQTT_Payload) {
            Log.e(TAG, String.format("收到消息, topic <%s>, data->",MQTT_Topic)+new String(MQTT_Payload));
            String[] recv_topic = MQTT_Topic.split("/");
            if (recv_topic==null) {
                Log.e(TAG,"非法的topic->" + MQTT_Topic);
                return;
            }
            if (!recv_topic[4].equals(device_id)) {
                Log.e(TAG,"不是本设备的数据topic->" + MQTT_Topic);
                return;
            }
            if (status == 1 || status == 2) { // BLE 连接中
                Log.e(TAG,"本地设备的数据，不处理topic->" + MQTT_Topic);
                return;
            }
            if (mMDbleCallback == null) {
                Log.e(TAG,"mMDbleCallback为空，不处理topic->" + MQTT_Topic);
                return;
            }
            if (recv_topic[5].equals("BIO_DATA")) {
                JSONObject payload=null;
                try {
                    payload = new JSONObject(new String(MQTT_Payload));
                } catch (JSONException e) {
                    Log.e(TAG,"转换Payload to JSONObject失败，不处理topic->" + MQTT_Topic);
                    return;
                }
                // Each remaining key becomes one didReceiveData call, in the JSON object's key
                // order.
                Iterator json_keys = payload.keys();
                while (json_keys.hasNext()) {
                    String fieldName = (String) json_keys.next();
                    if (fieldName.startsWith("_")) // 下划线开头的特殊字段
                        continue;
                    byte[] bytes_fieldValue=null;
                    // Tries int, then double, then string; org.json's getInt also accepts doubles
                    // and numeric strings by truncating, so 36.6 arrives as the text "36".
                    try {
                        bytes_fieldValue = String.format("%d",payload.getInt(fieldName)).getBytes();
                    } catch (JSONException e) {
                        try {
                            bytes_fieldValue = String.format("%f",payload.getDouble(fieldName)).getBytes();
                        } catch (JSONException e2) {
                            try {
                                bytes_fieldValue = payload.getString(fieldName).getBytes();
                            } catch (JSONException e3) {
                                Log.e(TAG,"转换为int, double, string失败，fieldName->" + fieldName);
                                return;
                            }
                        }
                    }
                    if (bytes_fieldValue==null)
                        return;

                    // The field name also serves as the description, since the JSON carries no
                    // DESC.
                    MDDevice.this.mMDbleCallback.didReceiveData(fieldName,bytes_fieldValue,fieldName);
                }
            }
            else {
                // The kind level is passed as the UUID, so raw bytes are decoded with that
                // characteristic's FORMAT just as if they had come over BLE.
                analyseDeviceData(recv_topic[5],MQTT_Payload);
            }
        }
    };
}
