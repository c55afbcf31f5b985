/*
 * Shows live readings from the Bluetooth LE device held in QSYS.CurrentDeviceOnUI: two waveform
 * views, heart rate, respiration rate, body temperature, battery, signal strength and connection
 * state. It also lets the user rename the device, rebind it to a family member and reset it.
 * onCreateView binds the views and onResume connects through mGattCallback; a 5-second repeating
 * timer then polls characteristics, and callback results are posted to the UI thread through
 * QSYS.mActivityTabbar. Commands to the device are 20-byte frames written to BLE_Char_Write1 with
 * an opcode in byte 0: 0x0A to rename, 0x06 to set the user and 0xFF to reset. Because callbacks
 * touch the views directly, onCreateView must run before any connection is started.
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

public class FragmentMHeart extends Fragment {
	private static final String TAG = "FragmentMHeart";
	private ArrayList<MDUser> MDUsers;
    private View view=null;
    /**
     * Daemon timer that drives the periodic polling in connectToDevice; it is replaced on each
     * connect and cancelled in disconnectFromDevice.
     */
    private Timer mTimerRepeat;
    private TextView devHeartRate, devRespRate, devBodyTemp;
    private ProgressBar runingProgressBar;
	private String mDeviceName, mDeviceAddress = null;
	ImageView devUserImage = null;
	private TextView mLog;
	TextView devUserName = null;
	private LinearLayout mConnectionStateLayout;
	private TextView mConnectionStateText;
	/**
	 * Becomes true after a successful read of the system ID, model number or firmware revision;
	 * from then on the poll timer stops requesting those three characteristics.
	 */
	private boolean mGotsysteminfo=false;
	
	private byte[] data = new byte[4096];
	private int data_index=0;

	/**
	 * Menu item ids; onMenuPrepare registers them and onMenuClick switches on the same values, so
	 * both must stay in step.
	 */
	private static final int MENU_CHANGE_NAME = 0;
	private static final int MENU_CHANGE_USER	= 1;
	private static final int MENU_TIOAD         = 2;
	private static final int MENU_RESETDEVICE   = 3;
	
	private boolean mScreenLandScape=false;
    private HashMap<String, BluetoothGattCharacteristic> mGattCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
	/**
	 * User whose profile syncUserInformation sends to the device; it is replaced by ShowUser, by
	 * the user picker in onResume and by a successful rebind in changeDeviceUser.
	 */
	private MDUser mCurrentUser=new MDUser();
	private MDDevice mMDDevice;
	
	private WaveView ECGView, RespView;
	
	private Button BTN_SendInput;
	private EditText ET_UserInput;
	
	/**
	 * Adds the four device actions in the order rename, change user, over-the-air upgrade, reset;
	 * the handler dispatches on item id, not on position.
	 */
	public boolean onMenuPrepare(Menu menu) {
		menu.add(Menu.NONE, MENU_CHANGE_NAME,	Menu.NONE, "修改设备名称");
		menu.add(Menu.NONE, MENU_CHANGE_USER,	Menu.NONE, "更改用户");
		menu.add(Menu.NONE, MENU_TIOAD,      	Menu.NONE, "空中升级");
		menu.add(Menu.NONE, MENU_RESETDEVICE, 	Menu.NONE, "重置设备");
		return true;
	}
	
	/**
	 * Always returns true, so the event counts as handled even for an unknown id, which falls to
	 * the default branch and does nothing.
	 */
	public boolean onMenuClick(MenuItem item, int itemId) {
		switch (itemId) {
		case MENU_CHANGE_NAME:
			changeDeviceName();
		    break;
		case MENU_CHANGE_USER:
			changeDeviceUser();
			break;
		case MENU_RESETDEVICE:
			this.resetDevice();
			break;
		case MENU_TIOAD:
			// Passes the Bluetooth device of the current MDDevice together with the activity and
			// the root view; nothing here keeps a reference to the new object.
			new TIOADSilence(mMDDevice.getBLEDevice(), this.getActivity(),this.view);
			break;
		default:
    		break;
		}
		return true;
	}
	
	/**
	 * Drops the connection and the poll timer before switching the tab bar to fragment 2, so no
	 * callbacks or timer reads reach this fragment after it leaves.
	 */
	public boolean onBackKeyDown() {
        disconnectFromDevice();
        QSYS.mActivityTabbar.setFragment(2);
		return true;
	}
    
	 /**
	  * 关键动能：在这里处理内部设备上发生的异常
	 * @param str
	 * @param append
	 */
	public void exceptionLog(CharSequence str, boolean append) {
		 if( append )
			 mLog.append(str);
		 else
			 mLog.setText(str);
	 }
		
	/**
	 * A bound ID of 0 means no user is bound, and the views are left as they are. Otherwise the ID
	 * is looked up as a decimal string key in QSYS.FamilyMemberMap.
	 */
	private void ShowUser() {
		if( 0 != mMDDevice.getBindedMDID() ) {
		    // mCurrentUser takes the lookup result even when it is null; the image and name views
		    // change only when a user is found.
		    mCurrentUser = QSYS.FamilyMemberMap.get(String.valueOf(mMDDevice.getBindedMDID()));
	 	    if(mCurrentUser != null) {
			     devUserImage.setImageURI(mCurrentUser.imgURI);
		 	     devUserName.setText(mCurrentUser.Name);
		    }
		}
	}
	
	//开启超时进度
	private void connectToDevice() {
		// Shows an indeterminate spinner that stays up until a GATT callback (MTU, RSSI, time read
		// or state change) hides it.
		runingProgressBar.setIndeterminate(true);
		runingProgressBar.setVisibility(View.VISIBLE);
		// Cancels any earlier timer first, so repeated onResume calls never leave two pollers
		// running at once.
		if(mTimerRepeat != null) {
			mTimerRepeat.cancel();
		}
		mTimerRepeat = new Timer(true);
        // First run 5 s after scheduling, then every 5 s. Each run reads the Read2 record, battery
        // and current time when they exist. It then re-applies the notification setup (Notify2
        // off, Notify1 on), requests the RSSI and, until mGotsysteminfo is set, asks for the
        // system info.
        mTimerRepeat.schedule(new TimerTask(){
            public void run(){
            	try {
            		// Once another fragment becomes the one on screen, the task cancels itself.
            		// This stops polling even if the fragment is never destroyed.
            		if(!(QSYS.mCurrentShowFragment instanceof FragmentMHeart)) {
            			cancel();
            			return;
            		}
            		// Polling runs only while the device reports status 1 and the Read2
            		// characteristic has been found; in any other state each tick does nothing.
            		if(mMDDevice != null && mMDDevice.getStatus()==1 && mMDDevice.BLE_Char_Read2 != null) {
            			mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Read2);
            			if( mMDDevice.BLE_Char_BatteryLvl != null )
                    	    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
            			if( mMDDevice.BLE_Char_CurrentTime != null )
                    	    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_CurrentTime);
            			if( mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null )
                	        mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
            	        if( mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null )
           	                mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
            			mMDDevice.mBluetoothGatt.readRemoteRssi();
            			if( !mGotsysteminfo ) {
                		    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_SystemID);
                		    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_FirmwareRev);
                		    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_ModelNumber);
            			}
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        }, 
        5000L, //延迟五秒
        5000L); //repeat per five second
		
        // Both branches connect with the same callback. At status 1 the notification setup is also
        // applied at once; otherwise it waits for onServicesDiscovered.
        if(mMDDevice.getStatus()==1) {
        	mMDDevice.connectToDevice(mGattCallback);
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
        } else {
        	mMDDevice.connectToDevice(mGattCallback);
        }
	}
	
	/**
	 * Turns off both notification characteristics before disconnecting, then stops the poll timer.
	 * It is safe to call with no device, and it is called from both back navigation and onDestroy.
	 */
	private void disconnectFromDevice() {
        if( mMDDevice != null ) {
	   	    if( mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null )
   	            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, false);
	   	    if( mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null )
   	            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
	   	    mMDDevice.disconnect();
        }
        if(mTimerRepeat != null) 
        	mTimerRepeat.cancel();
    }

    // 主要回调函数
    private final MDBLECallback mGattCallback = new MDBLECallback() {
        @Override
        public void didReceiveData(String key, byte[] value, String extra) {
        	// Dispatches on a string key; the value bytes are decoded as text with the platform
        	// charset.
        	if (key.equals("ERROR_CODE")) {
        		final String error_string = new String(value) + extra;
        		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				// A log shorter than 5 characters is treated as empty and replaced;
        				// otherwise the error goes on a new line. On any error the spinner is
        				// reset and the device's buffered deviceData is cleared.
        				if (mLog.length() < 5)
        					mLog.setText(error_string);
        				else
        					mLog.append("\n" + error_string);
        				runingProgressBar.setVisibility(View.INVISIBLE);
        				runingProgressBar.setProgress(0);
        				if (mMDDevice.deviceData != null) {
        					mMDDevice.deviceData.clear();
        				}
        			}
        		});
        	} else if (key.equals("ECG_POINT_VALUE")) {
        		// Point values arrive as decimal text, for example the bytes "512" become 512.
        		// Non-numeric text makes Integer.parseInt throw NumberFormatException.
        		ECGView.SendData(Color.GREEN, Integer.parseInt(new String(value)));
        	} else if (key.equals("RESP_POINT_VALUE")) {
        		RespView.SendData(Color.GREEN, Integer.parseInt(new String(value)));
        	} else if (key.equals("HEART_RATE")) {
        		final String str_value = new String(value);
        		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				devHeartRate.setText(str_value);
        			}
        		});
        	} else if (key.equals("RESP_RATE")) {
        		final String str_value = new String(value);
        		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				devRespRate.setText(str_value);
        			}
        		});
        	} else if (key.equals("SPO2_POINT_VALUE")) {
        		// SpO2 samples are drawn on the ECG wave view, because this screen has only the
        		// ECG and respiration views.
        		ECGView.SendData(Color.GREEN, Integer.parseInt(new String(value)));
        	} else {
        		// Keys not matched above are only logged, so a new key from the device needs its
        		// own branch to be shown.
        		Log.e(TAG, "未处理的数据字段:" + key + "=" + new String(value));
        	}
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        	QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        		@Override
                public void run() {
        			runingProgressBar.setVisibility(View.INVISIBLE);
        		}	
        	});
		}

		@Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Failed RSSI reads are ignored and leave the current icon in place.
            if (BluetoothGatt.GATT_SUCCESS == status) {
            	QSYS.mActivityTabbar.runOnUiThread(new Runnable() { 
                @Override 
                public void run() { 
                	runingProgressBar.setVisibility(View.INVISIBLE);
                	// Picks a signal icon by band. Values of 0 or above show none; above -50 good;
                	// -50 down to above -70 normal; -70 down to above -90 bad. For example, -65
                	// falls in (-70, -60] and shows normal. At -90 or below no branch matches and
                	// the icon is unchanged.
                	ImageView imgView = (ImageView) view.findViewById(R.id.img_signal); 
                	
                	//明确信号值的取值区间为：[-90,-50]      
                	if(rssi>=0) imgView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),R.mipmap.icon_ble_signal_none));
     		        else if(rssi>-50 && rssi<0)  imgView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),R.mipmap.icon_ble_signal_good));
     		        else if(rssi>-60 && rssi<=-50)  imgView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),R.mipmap.icon_ble_signal_normal));
     		        else if(rssi>-70 && rssi<=-60)  imgView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),R.mipmap.icon_ble_signal_normal));
     		        else if(rssi>-80 && rssi<=-70)  imgView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),R.mipmap.icon_ble_signal_bad));
     		        else if(rssi>-90 && rssi<=-80)  imgView.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(),R.mipmap.icon_ble_signal_bad));
                } 
                 }); 
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Logs every transition whatever the logging flags, so status and newState are always
            // visible in logcat.
            Log.e(TAG, "onConnectionStateChange: status " + status+"newState "+newState);
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                	// The connection bar is updated only when Util.INFO is set, but closing the
                	// GATT object below does not depend on that flag.
                	if (Util.INFO) {
                	    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        		            @Override
        		            public void run() {
        		            	mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
    	                        mConnectionStateText.setText(R.string.disconnected);
    	                        runingProgressBar.setVisibility(View.INVISIBLE);
        		            };
                	    });
                	}
                	// Closes the GATT handle on disconnect, so any new connection has to go
                	// through connectToDevice again.
                	if (gatt != null) {
        			    gatt.close();
        		    }
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                	if (Util.INFO) {
                	    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        		            @Override
        		            public void run() {
        		            	mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_blue);
    	                        mConnectionStateText.setText(R.string.connected);
    	                        runingProgressBar.setIndeterminate(true);
    	                        runingProgressBar.setVisibility(View.INVISIBLE);
        		            };
                	    });
                	}
                    break;
                // State 8 is not a BluetoothProfile constant; it shows the mqtt_online text on a
                // yellow bar, as onCreateView does for a device status of 8, and then falls
                // through to the default logging.
                case 8:
                	QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        		        @Override
        		        public void run() {
        		        	mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_yellow);
    	                    mConnectionStateText.setText(R.string.mqtt_online);
    	                    runingProgressBar.setIndeterminate(true);
    	                    runingProgressBar.setVisibility(View.INVISIBLE);
        		        };
                	});
                	// fall through
                default:
                	if (Util.ERROR) {
                     Log.e(TAG, "STATE_OTHER");
                	}
                break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	// A failed discovery is only logged; the connection stays open and no characteristics
        	// are touched.
        	if (status != BluetoothGatt.GATT_SUCCESS) {
        	    if (Util.WARN) {
                    Log.w(TAG, "onServicesDiscovered received with error: " + status);
                }
        	    return;
        	}
        	//连接上即开始订阅
        	if(mMDDevice != null && mMDDevice.isPredefinedCharsFound) {//未找到必要RITTM UART 特征不进行读写
        		if( mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null )
           	        mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
        		if( mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null )
       	            mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
            	
                // Reads the battery once right after discovery instead of waiting 5 s for the
                // first timer tick. It also sets Write1 to write-with-response, which the
                // write-then-read command frames rely on.
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_BatteryLvl);
                mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        	} else {
        		if(mMDDevice != null) {
        		    mMDDevice.disconnect();
        		}
        	}
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic) {
        	byte[] byte_value = characteristic.getValue();
        	String sUUID = characteristic.getUuid().toString();
        	// A notification on the command characteristic starting with 0x0A carries the new name
        	// in the bytes after the opcode. At most 16 are shown: a 20-byte value shows bytes 1
        	// to 16, a 5-byte value shows bytes 1 to 4.
        	if(sUUID.equals(mMDDevice.BLE_Char_Write1.getUuid().toString()) && byte_value != null && byte_value.length > 0 && byte_value[0] == (byte)0x0A) {//修改名称，成功后需要进行更新界面上的名称
        		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
            	    @Override
            	    public void run() {
            		    TextView deviceName = (TextView) view.findViewById(R.id.device_name); 
            		    deviceName.setText(new String(byte_value, 1, Math.min(16, byte_value.length - 1)));
            	    } 
            	});
        	}
        	// Each Notify1 packet of at least 8 bytes holds two big-endian 32-bit samples,
        	// respiration in bytes 0 to 3 and ECG in bytes 4 to 7. For example, 00 00 01 2C gives
        	// 300. Bytes past 8 are ignored, and shorter packets are dropped.
        	if(sUUID.equals(mMDDevice.BLE_Char_Notify1.getUuid().toString()) && byte_value != null && byte_value.length >= 8) {
            	int respValue = (((byte_value[0]&0xff)<<24)
            		            + ((byte_value[1]&0xff)<<16)
            		            +((byte_value[2]&0xff)<<8)
            		            + (byte_value[3]&0xff)
            		            );
            	int ecgValue = (((byte_value[4]&0xff)<<24)
		                      + ((byte_value[5]&0xff)<<16)
		                      + ((byte_value[6]&0xff)<<8)
		                      + (byte_value[7]&0xff)
		                      );
        	    ECGView.SendData(Color.GREEN, ecgValue);
        	    RespView.SendData(Color.GREEN, respValue);
            	// 接收到的数据只用于画波形
            	QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
            	    @Override
            	    public void run() {
            	    	mLog.getText().length();
            	    }
            	});
        	}
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
            	if (Util.ERROR) {
            	    Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);
            	}
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        	// Every branch below compares UUID strings against MDDevice fields and is tested on
        	// its own, so one read can match at most one characteristic, yet each check still
        	// runs.
        	final byte[] byte_value = characteristic.getValue();
        	String sUUID = characteristic.getUuid().toString();
            // Failed reads are only logged; mGotsysteminfo stays false, so the timer keeps
            // retrying the system info.
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	if( sUUID.equals(mMDDevice.BLE_Char_SystemID.getUuid().toString()) ) {
            		mGotsysteminfo=true;
            		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
            	        @Override
            	        public void run() {
            	        }
            		});
            	}
            	if( sUUID.equals(mMDDevice.BLE_Char_ModelNumber.getUuid().toString()) ) {
            		mGotsysteminfo=true;
            		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
            	        @Override
            	        public void run() {
            	        }
            		});
            	}
            	if( sUUID.equals(mMDDevice.BLE_Char_FirmwareRev.getUuid().toString()) ) {
            		mGotsysteminfo=true;
            		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
            	        @Override
            	        public void run() {
            	        }
            		});
            	}
            	if( sUUID.equals(mMDDevice.BLE_Char_CurrentTime.getUuid().toString()) ) {
            		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        	            @Override
        	            public void run() {
        	            	Calendar   calendar   =   Calendar.getInstance();
        	            	// The value is decoded by Helper.byteToLong and treated as seconds
        	            	// since the epoch, hence the multiplication by 1000 for Calendar's
        	            	// milliseconds. Apart from the formatting, the visible effect is
        	            	// hiding the spinner.
        	            	calendar.setTimeInMillis(Helper.byteToLong(byte_value)*1000L);
        	            	Date now_date=calendar.getTime();
        	            	SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
        	            	formatter.format(now_date);
        	            	runingProgressBar.setVisibility(View.INVISIBLE);
        	            }
            	    });
            	}
            	if( sUUID
            			.equals(mMDDevice.BLE_Char_Write1.getUuid().toString()) && byte_value != null && byte_value.length > 0 ) {
            		// Reading back the command characteristic after a rename returns opcode 0x0A
            		// and the stored name. Up to 16 name bytes are copied into a zero-filled
            		// 16-byte buffer; that buffer is saved on the MDDevice, shown and confirmed
            		// with a toast.
            		if( byte_value[0] == (byte)0x0A) {
            			final byte[] bytes_name = new byte[16];
                    	for( int i=0;i<16 && 1+i<byte_value.length;i++ ) {
                    		bytes_name[i]=byte_value[1+i];
                    	}
                    	mMDDevice.setDeviceName(new String(bytes_name));
                    	QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                	        @Override
                	        public void run() {
                	        	 TextView deviceName = (TextView) view.findViewById(R.id.device_name); 
                		         deviceName.setText(new String(bytes_name));
                		         Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG).show();
                	        }
                	    });
            		} if( byte_value[0] == (byte)0x06) {
            			byte[] bytes_name = new byte[16];
                    	for( int i=0;i<16 && 1+i<byte_value.length;i++ ) {
                    		bytes_name[i]=byte_value[1+i];
                    	}
                    	QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
                    	QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	ShowUser();
                            	Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                            }
                        });
            		}
            	}
            	// The Read2 record needs at least 12 bytes: heart rate in byte 4, respiration in
            	// byte 5, temperature in bytes 6 and 7, and a big-endian step count in bytes 8 to
            	// 11. After the views are updated, the same values go to the INSTDATAUPLOAD URL as
            	// a form-encoded POST.
            	if( sUUID.equals(mMDDevice.BLE_Char_Read2.getUuid().toString()) && byte_value != null && byte_value.length >= 12 ) {
            		//先更新界面，再上传
            	    QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    	    int heartrate = (byte_value[4]&0xff);
                    	    devHeartRate.setText(String.format("%d",heartrate));
                    	    // Unlike heart rate, respiration is taken as a signed byte, so raw
                    	    // values above 127 appear as negative numbers.
                    	    int resprate = (byte_value[5]);
                    	    devRespRate.setText(String.format("%d",resprate));
                    	    // The big-endian 16-bit raw value counts 0.02 K steps, converted to
                    	    // Celsius. For example, bytes 0x3C 0x8C give 15500 × 0.02 − 273.15 =
                    	    // 36.85.
                    	    double dTemperature = ( (byte_value[6]&0xff)*256+ (byte_value[7]&0xff)) * 0.02 - 273.15;
                    	    devBodyTemp.setText(String.format("%3.2f",dTemperature));
                    	    int iStep = (byte_value[8]&0xff)<<24;
                    	    iStep += ((byte_value[9]&0xff)<<16);
                    	    iStep += ((byte_value[10]&0xff)<<8);
                    	    iStep += (byte_value[11]&0xff);
                    	    // The MAC address and type ID come from QSYS.CurrentDeviceOnUI, not
                    	    // from mMDDevice, so both must point at the same device.
                    	    String sSendData = String.format("heartRate=%d&respRate=%d&fBodyTemp=%3.2f&step=%d&mac=%s&source_device=%s",
                    	    		            heartrate,resprate,dTemperature,iStep,QSYS.CurrentDeviceOnUI.getMACAddr(),
                    	    		            QSYS.CurrentDeviceOnUI.TYPE_ID);
                    	    try{
                                CommonResult result = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("INSTDATAUPLOAD"), sSendData, "POST", false);
                                 // A non-zero return code or an exception is only logged; the
                                 // views are already updated and the upload is not retried.
                                 if ( result.returnCode != 0 ) {
                                    Log.e(TAG,"发送实时数据错误: returncode="+result.returnCode + result.returnMessage);
                                 }
                            }
                    	    catch ( Exception e ) {
                    		    Log.e(TAG,"发送实时数据错误: " + e.toString());
                            } 
                    	}
            	    });
            	}
            	// The battery characteristic may be absent, so its UUID is checked only after a
            	// null test; the other characteristics above are dereferenced without one.
            	if (mMDDevice.BLE_Char_BatteryLvl != null) { 
            	if( sUUID.equals(mMDDevice.BLE_Char_BatteryLvl.getUuid().toString()) && byte_value != null && byte_value.length > 0 ) {
            		QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
        	            @Override
        	            public void run() {
        	            	ImageView devBattery = (ImageView) view.findViewById(R.id.device_battery); 
        	            	// Maps the first byte, read as a signed byte, to an icon: above 90
        	            	// full, above 70 three quarters, above 50 half, above 30 a quarter,
        	            	// otherwise empty. For example, 65 shows the half icon.
        	            	if(byte_value[0]>90) devBattery.setImageResource(R.mipmap.icon_battery_100);
        	        	    else if(byte_value[0]>70) devBattery.setImageResource(R.mipmap.icon_battery_75);
        	        	    else if(byte_value[0]>50) devBattery.setImageResource(R.mipmap.icon_battery_50);
        	        	    else if(byte_value[0]>30) devBattery.setImageResource(R.mipmap.icon_battery_25);
        	        	    else if(byte_value[0]>10)  devBattery.setImageResource(R.mipmap.icon_battery_empty);
        	        	    else devBattery.setImageResource(R.mipmap.icon_battery_empty);
        	            }
            	    });
            	}
            	}
            } else {
            	if (Util.ERROR) {
            	    Log.e(TAG, "onCharacteristicRead error: " + status);
            	}
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed writes are only logged. The command methods issue their read-back anyway, so
            // the UI reacts only to what the device returns.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
            	if (Util.WARN) {
                    Log.w(TAG, "Write failed");
                }
            }
        }
	};
	
	
	/**
	 * Builds the 20-byte user frame: opcode 0x06, the user's MDID big-endian in bytes 1 to 4, then
	 * the low bytes of age, sex, height and weight. The rest stays zero. For example, MDID 258
	 * becomes 00 00 01 02.
	 */
	public void syncUserInformation() {
		byte[] bytes = new byte[20];
	    int userID = mCurrentUser.MDID;
	    bytes[0]=0x06;
	    bytes[1]=(byte)(userID>>24);
	    bytes[2]=(byte)(userID>>16);
	    bytes[3]=(byte)(userID>>8);
	    bytes[4]=(byte)(userID>>0);
	    // Only the low 8 bits of each profile field are kept, so a height of 300 is sent as 44.
	    bytes[5]=(byte)((mCurrentUser.age>>0)&0xff);
	    bytes[6]=(byte)((mCurrentUser.sex>>0)&0xff);
	    bytes[7]=(byte)((mCurrentUser.Height>>0)&0xff); 
	    bytes[8]=(byte)((mCurrentUser.Weight>>0)&0xff);
	    bytes[9]=0;
	            
	    // The frame is written only at status 1; otherwise the user just sees a toast, and the
	    // server binding made in changeDeviceUser is not repeated on the device.
	    if( mMDDevice.getStatus()==1 ) {
	    	mMDDevice.BLE_Char_Write1.setValue(bytes);
	        mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
	    } else
	   	    Toast.makeText(getActivity().getApplicationContext(), "Device not connect. Please try to re-connect.", Toast.LENGTH_LONG).show();
	}
	
	private void changeDeviceName() {
    	// The rename dialog opens only when the device is at status 1 and has the command
    	// characteristic; otherwise a toast asks the user to retry later.
    	if(mMDDevice != null && mMDDevice.getStatus()==1 && mMDDevice.BLE_Char_Write1 != null) {
    		final EditText et = new EditText(getContext());
    		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	    builder.setTitle("请输入设备名称");
    	    builder.setIcon(R.drawable.ic_launcher_foreground);
    	    builder.setView(et);//设置输入框
    	    et.setText(mMDDevice.getDeviceName());
    	    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Frame layout is opcode 0x0A in byte 0, the name in bytes 1 onward and zero
					// padding after.
					byte[] bytes = new byte[20];
	    		    for( int i=0;i<bytes.length-1;i++ ) {
	    			    bytes[i]=0;
	    		    }
	    		    // The length limit counts bytes in the platform charset, not characters; with
	    		    // UTF-8 a name of 6 CJK characters (18 bytes) fits, while 7 (21 bytes) is
	    		    // rejected.
	    		    byte[] MDDeviceName=et.getText().toString().getBytes();
	    		    int bleName_length = MDDeviceName.length;
	    		    // Names of 19 bytes or more are refused, so at most 18 name bytes follow the
	    		    // opcode and the last byte of the frame is always zero.
	    		    if (bleName_length >= bytes.length-1)
	    		    {
	    			    Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG).show();
	    			    return;
	    		    }
	    		    bytes[0]=0x0A;
	    		    for (int i = 0; i < bleName_length; i++) {
	    			    bytes[i + 1] = MDDeviceName[i];
	    		    }
	    		    // Writes the frame and queues a read of the same characteristic.
	    		    // onCharacteristicRead then sees opcode 0x0A and updates the stored and shown
	    		    // name.
	    		    mMDDevice.BLE_Char_Write1.setValue(bytes);
                    mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                    //重新读取
                    mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
				}
			});
    	    builder.setNegativeButton("取消", null);
    	    builder.show();
    	}
    	else
   	        Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
	}

	
	private void changeDeviceUser() {
		// Only offered while the device is at status 1, because a successful rebind also pushes
		// the user profile to the device.
		if(mMDDevice != null && mMDDevice.getStatus()==1) {
    		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	    builder.setTitle("请选择用户");
    	    LayoutInflater inf = LayoutInflater.from(getActivity());
            inf.inflate(R.layout.tab_row_user, null, false);
    	    final View dialogView = inf.inflate(R.layout.listview_users, null, false);
    	    
    	    final ListView lv = (ListView) dialogView.findViewById(R.id.lv);//得到ListView对象
          
    	    // MDUsers is refreshed from QSYS each time the dialog opens. The confirm handler
    	    // indexes this same list, so it must not change while the dialog is shown.
    	    MDUsers=QSYS.getMDUserList();
            final AdapterUserList listAdapter=new AdapterUserList(getContext(),MDUsers); 
            // Preselects the currently bound user by matching MDID; with no binding (0) or no
            // match, the adapter keeps its default selection.
            int iBindedMDID = mMDDevice.getBindedMDID();
            if( mMDDevice != null && iBindedMDID != 0) {
            	for( MDUser user : MDUsers ) {
            		if( user.MDID == iBindedMDID) {
            			listAdapter.posSelected=MDUsers.indexOf(user);
            			break;
            		}
            	}
            }
    	    lv.setAdapter(listAdapter);//为ListView绑定适配器
    	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
    	        public void onItemClick(AdapterView<?> parent, View view, int position,  
    	                long id) {  
    	        }           
    	    });  
        
    	    builder.setView(dialogView);	
    	    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    // The chosen row is whatever the adapter last recorded in posSelected, because
				    // the list's own item click listener does nothing.
				    int position = listAdapter.posSelected;
				    //在线修改用户绑定
                    String device_id = QSYS.CurrentDeviceOnUI.MACAddr;
                    int location_status = 0; //这里并无意义
                    int from_user_id = QSYS.CurrentDeviceOnUI.getBindedMDID();
                    int to_user_id = MDUsers.get(position).MDID;
                    // Sends the move from the bound user to the chosen one as a form-encoded POST
                    // to the USERBIND URL, using the type ID and MAC of QSYS.CurrentDeviceOnUI.
                    // location_status is always 0.
                    String sSendData = String.format("device_type_id=%s&location_status=%d&device_id=%s&from_user_id=%d&to_user_id=%d",QSYS.CurrentDeviceOnUI.TYPE_ID,location_status,device_id,from_user_id,to_user_id);
                    CommonResult result = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"), sSendData, "POST", true);
                    // Only on return code 0 is the new user made current, written to the device,
                    // the family list reloaded and the header refreshed. Any other code shows the
                    // server's code and message.
                    if ( result.returnCode == 0 ) {
                    	mCurrentUser=MDUsers.get(position);
                    	syncUserInformation();  //通知设备
                    	QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
                    	QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	ShowUser();
                            	Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else 
                    	Toast.makeText(getActivity().getApplicationContext(),"绑定设备失败:"+result.returnCode + result.returnMessage, Toast.LENGTH_LONG).show();
			    }
		    });
    	    builder.setNegativeButton("取消", null);
    	    builder.show();
    	    }
    	else
   	        Toast.makeText(getActivity().getApplicationContext(), "蓝牙未连接，请稍后再试", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Asks for the pairing code, prefilled with the device name, and sends it in the same 20-byte
	 * layout as a rename but with opcode 0xFF. The same 18-byte limit applies.
	 */
	private void resetDevice() {
		final EditText et = new EditText(getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setTitle("请输入设备配对码以确认重置？重置后设备将重启并回到初始状态，设备内存储的未采集数据将丢失！");
	    
	    builder.setIcon(R.drawable.ic_launcher_foreground);
	    builder.setView(et);//设置输入框
	    et.setText(mMDDevice.getDeviceName());
	    
	    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() 
	    {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				byte[] bytes = new byte[20];
	    	    for( int i=0;i<bytes.length-1;i++ ) {
		            bytes[i]=0;
	    	    }
	    	    byte[] MDDeviceName=et.getText().toString().getBytes();
	    	    int bleName_length = MDDeviceName.length;
	    	    if (bleName_length >= bytes.length-1)
	    	    {
	        	    Toast.makeText(getActivity().getApplicationContext(), "设备名称过长", Toast.LENGTH_LONG).show();
	        	    return;
	    	    }
	            // 0xFF must be cast, because it does not fit in a signed byte literal.
	            bytes[0]=(byte)(0xff);
	    	    for (int i = 0; i < bleName_length; i++) {
	        	    bytes[i + 1] = MDDeviceName[i];
	    	    }
	    	    // The read-back after the reset frame has no matching opcode branch in
	    	    // onCharacteristicRead, so it only triggers the generic checks there.
	    	    mMDDevice.BLE_Char_Write1.setValue(bytes);
                mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
                //重新读取
                mMDDevice.readCharacteristic(mMDDevice.BLE_Char_Write1);
			}
		});
	    builder.setNegativeButton("取消", null);
	    builder.show();
	}
	
	

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Takes the device from QSYS.CurrentDeviceOnUI; onResume reads it again, so the fragment
		// always follows the device chosen most recently.
		mMDDevice = QSYS.CurrentDeviceOnUI;
		mDeviceAddress=mMDDevice.getMACAddr();
		QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_mheart);
		Log.e(TAG,"orientation="+QSYS.App_Context.getResources().getConfiguration().orientation);
		mScreenLandScape=false;
		
		view = inflater.inflate(R.layout.activity_mheart, container, false);
    	LinearLayout layout_currentuser = (LinearLayout)view.findViewById(R.id.layout_currentuser);
    	runingProgressBar=(ProgressBar)view.findViewById(R.id.Runing_ProgressBar);
    	devUserImage = (ImageView) view.findViewById(R.id.device_userpicture);
		devUserName = (TextView) view.findViewById(R.id.device_username); 	
    	mLog=(TextView)view.findViewById(R.id.tv_exceptions);
    	layout_currentuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	changeDeviceUser();
            }
        });
    	final TextView DeviceName = (TextView) view.findViewById(R.id.device_name); 
    	DeviceName.setText(mMDDevice.getDeviceName());
    	ImageView device_icon = (ImageView) view.findViewById(R.id.device_icon); 
    	device_icon.setImageURI(mMDDevice.imgDevice);
        DeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	changeDeviceName();
            }
        });
        ECGView = (WaveView) view.findViewById(R.id.ecgView);
        RespView = (WaveView) view.findViewById(R.id.respView);
    	
        // Both wave views share the device's sample rate and a gain of 1.0. Each uses its own
        // baseline and 1 mV reference, channel 1 for ECG and channel 2 for respiration.
        ECGView.initWave(Color.BLACK,QSYS.CurrentDeviceOnUI.DATA_SPS,1.0f,QSYS.CurrentDeviceOnUI.DATA_REF_BASE1,QSYS.CurrentDeviceOnUI.DATA_REF_1MV1,"mV");//背景颜色，采样率，放大因子，基线值，，单位
        RespView.initWave(Color.BLACK,QSYS.CurrentDeviceOnUI.DATA_SPS,1.0f,QSYS.CurrentDeviceOnUI.DATA_REF_BASE2,QSYS.CurrentDeviceOnUI.DATA_REF_1MV2,"mV");//背景颜色，采样率，放大因子，基线值，，单位
    	
        //生命体征
        devHeartRate = (TextView) view.findViewById(R.id.device_text_heartrate);
        devRespRate = (TextView) view.findViewById(R.id.device_text_resprate);
        devBodyTemp = (TextView) view.findViewById(R.id.device_text_bodytemp);
       
        mConnectionStateLayout=(LinearLayout) view.findViewById(R.id.area_status);
        mConnectionStateText=(TextView) view.findViewById(R.id.device_status);
        // BluetoothProfile CONNECTED and CONNECTING both show as connected; status 8 shows the
        // mqtt_online text, and anything else shows disconnected.
        if(mMDDevice.getStatus()==BluetoothProfile.STATE_CONNECTED || mMDDevice.getStatus()==BluetoothProfile.STATE_CONNECTING) {
	   	    mConnectionStateText.setText(R.string.connected);
            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_blue);
        } else {
	        if(mMDDevice.getStatus()==8) {
	        	mConnectionStateText.setText(R.string.mqtt_online);
		        mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_yellow);
	        } else {
	            mConnectionStateText.setText(R.string.disconnected);
	            mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
	        }
        }
        
        
        ET_UserInput = (EditText) view.findViewById(R.id.et_user_input);
        BTN_SendInput = (Button) view.findViewById(R.id.btn_test);
        BTN_SendInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Adds the typed text as USER_FEELING to the device's JSON publish dictionary and
            	// publishes it with argument 2. The thank-you toast appears even when nothing was
            	// sent.
            	if (ET_UserInput.getText() != null) {
            	    QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("USER_FEELING",ET_UserInput.getText().toString());
            	    mMDDevice.publishDataInJson(2);
            	}
            	Toast.makeText(getActivity().getApplicationContext(), "感谢您的反馈", Toast.LENGTH_LONG).show();
            }
        });
       
       return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment as the one on screen with index 4. The poll timer checks that
		// registration to decide whether to keep running.
		QSYS.mCurrentShowFragment=this;
		QSYS.mCurrentShowFragmentIndex = 4;
		QSYS.mActivityTabbar.navView.setVisibility(View.GONE);
		mMDDevice = QSYS.CurrentDeviceOnUI;
		mDeviceAddress=mMDDevice.getMACAddr();
	    // Connects on every resume. Because connectToDevice cancels the previous timer, returning
	    // to this screen restarts polling without doubling it.
	    connectToDevice();
	    if(mMDDevice.getBindedMDID() != 0)
	        ShowUser();
	    else {
	        //弹出使用用户
	    	MDUsers=QSYS.getMDUserList();
    	    // With no bound user, an action sheet lists QSYS's users. The chosen one is stored
    	    // only as the device's tempUserID and the current user, not as a binding.
    	    ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
    	        @Override
    	        public void onClick(int which) {
    	        	// Sheet positions are one-based here: which 1 selects MDUsers.get(0).
    	        	MDUser user= MDUsers.get(which-1);
    	        	Log.e(TAG,String.format("翻的是几号? %d, name=%s",which,user.Name));
    	        	QSYS.CurrentDeviceOnUI.tempUserID=user.MDID;
    	        	mCurrentUser=user;
		    	    // The picker shows the user's local image file, while ShowUser uses imgURI for
		    	    // bound users.
		    	    devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath))); 
		    	    devUserName.setText(mCurrentUser.Name);
    	        }
    	    };
            
    	    ActionSheetDialog dlg_userselection = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
    	    dlg_userselection.setCancelable(true);
    	    dlg_userselection.setCanceledOnTouchOutside(true);
    	    dlg_userselection.setTitle("请选择使用者");
    	    for( int i=0;i<MDUsers.size();i++ ) {
    	        dlg_userselection.addSheetItem(MDUsers.get(i).Name, ActionSheetDialog.SheetItemColor.Blue, listener);
    	    }
    	    dlg_userselection.show();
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
