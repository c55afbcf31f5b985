/*
 * Drives a screen that connects to the current BLE device, shows a weight, a fat figure and a BMI
 * for a chosen family member, and saves the results. On resume it takes QSYS.CurrentDeviceOnUI,
 * loads that device's last stored readings, connects with the shared callback, and picks the user
 * from the device binding or from an action sheet. The callback parses WEIGHT_VALUE, FAT_VALUE and
 * ERROR_CODE records and posts most UI work through QSYS.mActivityTabbar. The test button
 * publishes the current values, posts them over HTTP and sends the start command, which a 10
 * second timer resends until a positive weight arrives. onPause turns off notifications and
 * disconnects, and onDestroy also cancels the timeout timer.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentWeight extends Fragment
{
	//UI object
	RadioGroup RG_Locations;
	RadioButton RB_BathRoom;
	RadioButton RB_Bed;


	/**
	 * The command that the test button sends, and that the timeout timer in BLE_SendCommand sends
	 * again while no weight has arrived.
	 */
	private static final byte[] mBLE_Buffer_startTest = new byte[] {(byte)0xFD, (byte)0xFD, (byte)0xFA, (byte)0x05, '\r', '\n'};
	private static final String TAG = "FragmentWeight";



	private WaveView ECGView;
	private WaveView RespView;
	private Button BTN_Test;
	private TextView TV_Weight;
	private TextView TV_Fat;
	private TextView TV_BMI;
	/**
	 * Weight in hundredths as it arrives, so 6543 is shown as " 65.43": the %6.2f format pads the
	 * text to six characters.
	 */
	private int value_Weight;
	/**
	 * Raw fat reading; every display and upload shows 11.0 + value_Fat * 0.001, so 12340 gives
	 * 23.34.
	 */
	private int value_Fat;
	/**
	 * Whole-number BMI set by calc_and_show, or 0 when it can't be computed; published unchanged
	 * by the test button.
	 */
	private int value_BMI;


	private boolean mScreenLandScape = false;
	private MDDevice mMDDevice = null;
	private MDUser mCurrentUser;
	private String mDeviceAddress = null;
	private BluetoothGattCharacteristic mCharConnReq = null;

	private View view = null;
	private ImageView devUserImage = null;
	private TextView devUserName = null;

	private LinearLayout mConnectionStateLayout;
	private TextView mConnectionStateText;

	private byte[] data = new byte[4096];
	private int data_index = 0;
	/**
	 * Set to true when a command is written or the test is reset, and cleared only by a positive
	 * WEIGHT_VALUE; while true, the pending timer resends the start command.
	 */
	private boolean isTestTimeout = false;
	private boolean isTestInProgress = false;
	private boolean mGotsysteminfo = false;
	private Timer mTimerTimeout, mTimerRepeat;
	private String mDeviceName;


	private ArrayList<MDUser> MDUsers;
	private long dataStartTime;
	private TextView mLog;
	private ProgressBar runingProgressBar;

	public FragmentWeight()
	{
	}

	//初始化底部菜单
	public boolean onMenuPrepare(Menu menu)
	{
		menu.add(Menu.NONE, 0, Menu.NONE, "修改设备名称");
		menu.add(Menu.NONE, 1, Menu.NONE, "更改用户");
		menu.add(Menu.NONE, 2, Menu.NONE, "空中升级");
		menu.add(Menu.NONE, 3, Menu.NONE, "重置设备");
		return true;
	}

	/**
	 * itemId uses the ids given in onMenuPrepare; ids 3 and above only return true.
	 */
	public boolean onMenuClick(MenuItem item, int itemId)
	{
		switch (itemId) {
			case 0:
				changeDeviceName();
				break;
			case 1:
				changeDeviceUser();
				break;
			case 2:
				// Hands the device's BLE handle, the activity and this fragment's root view to
				// TIOADSilence.
				new TIOADSilence(mMDDevice.getBLEDevice(), getActivity(), view);
				break;
			case 3:
				break;
			default:
				break;
		}
		return true;
	}


	public boolean onBackKeyDown() {
		// Disconnects before switching the tab bar to fragment 2, so the link and the repeat timer
		// do not outlive the screen.
		disconnectFromDevice();
		QSYS.mActivityTabbar.setFragment(2);
		return true;
	}


	/**
	 * When append is true, the text is added to the log view; otherwise it replaces what is there.
	 */
	public void exceptionLog(CharSequence string, boolean append) {
		if (append)
			mLog.append(string);
		else
			mLog.setText(string);
	}


	//显示用户及用户数据
	private void ShowUser()
	{
		// Cleared first so that, with no binding (MDID 0) or no family member under that id, the
		// screen stays without a user and the test button asks for one.
		mCurrentUser = null;
		if (mMDDevice.getBindedMDID() != 0) {
			// FamilyMemberMap is keyed by the MDID as a decimal string.
			mCurrentUser = QSYS.FamilyMemberMap.get(String.valueOf(mMDDevice.getBindedMDID()));
			if (mCurrentUser != null) {
				devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
				devUserName.setText(mCurrentUser.Name);

				calc_and_show();
			}
		}
	}

	private void connectToDevice() {
		mMDDevice.connectToDevice(mGattCallback);
		runingProgressBar.setIndeterminate(false);
		runingProgressBar.setVisibility(View.VISIBLE);
		// Any pending repeat timer is stopped once a new connection is started.
		if (mTimerRepeat != null)
			mTimerRepeat.cancel();
	}


	private void disconnectFromDevice() {
		if (mMDDevice != null)
			mMDDevice.disconnect();
		if (mTimerRepeat != null)
			mTimerRepeat.cancel();
	}




	/**
	 * Writes the given bytes to BLE_Char_Write1 only when the device exists, reports status 1 and
	 * has that characteristic; otherwise it just shows a "not connected" toast.
	 */
	public void BLE_SendCommand(final byte mCommandBuff[]) {
		if (mMDDevice == null || mMDDevice.getStatus() != 1 || mMDDevice.BLE_Char_Write1 == null) {
			QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(QSYS.App_Context, "设备未连接.", Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		mMDDevice.BLE_Char_Write1.setValue(mCommandBuff);
		// Set before the write so that the timer below sees it as true unless a weight arrives in
		// between.
		isTestTimeout = true;   //发送数据后启动超时定时器，超时则重发开始测量指令
		mMDDevice.writeCharacteristic(mMDDevice.BLE_Char_Write1);
		// Cancelling the old timer keeps at most one timeout pending; each resend replaces it with
		// a fresh 10 second one.
		if (mTimerTimeout != null)
			mTimerTimeout.cancel();
		// A daemon timer, so it does not keep the process alive; its task runs on the timer's own
		// thread.
		mTimerTimeout = new Timer(true);
		mTimerTimeout.schedule(new TimerTask() {
			public void run() {
				Log.i(TAG, "TimerTimeout Run()");
				try {
					if (isTestTimeout) {
						Log.e(TAG, "Timeout Happened!!!, redo");
						// Resends the start command rather than the original buffer; this
						// schedules the next timeout, so resends repeat every 10 seconds until a
						// weight clears the flag. After onPause has nulled mMDDevice, this call
						// only shows the toast.
						BLE_SendCommand(mBLE_Buffer_startTest);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, 10*1000);
	}




	/**
	 * Device callback shared by connect, service discovery and data handling; every view it
	 * changes is reached through the fields set in onCreateView.
	 */
	private final MDBLECallback mGattCallback = new MDBLECallback() {

		@Override
		public void didReceiveData(String id, byte[] value, String label) {
			if (id.equals("ERROR_CODE"))
			{
				// The error text is the value's bytes decoded with the platform charset, followed
				// by the label.
				final String error_string = new String(value) + label;
				QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A log shorter than 5 characters is replaced, so the first error does not
						// sit behind leftover text; later errors go on new lines.
						if (mLog.length() < 5)
							mLog.setText(error_string);
						else
							mLog.append("\n" + error_string);


						BTN_Test.setText("开始测量");
						isTestInProgress = false;
						// Leaves the flag true, so a timeout still pending will resend the start
						// command.
						isTestTimeout = true;
						TV_Weight.setText("---.--");
						TV_Fat.setText("--.---");
						TV_BMI.setText("--");
						runingProgressBar.setVisibility(View.INVISIBLE);
						runingProgressBar.setProgress(0);
						if (mMDDevice.deviceData != null)
							mMDDevice.deviceData.clear();
					}
				});
			}
			else if (id.equals("WEIGHT_VALUE"))
			{
				// The payload must be decimal digits as text; Integer.parseInt throws on anything
				// else.
				int value_int = Integer.parseInt(new String(value));
				// Zero or negative readings are ignored, so they neither replace the shown weight
				// nor stop the resend timer.
				if (value_int > 0) {
					value_Weight = value_int;
					isTestTimeout = false;   //收到体重数据，取消超时重发
					TV_Weight.setText(String.format("%6.2f", value_Weight * 0.01));
					// Recomputes BMI from the new weight and the current user's height.
					calc_and_show();
				}
			}
			else if (id.equals("FAT_VALUE"))
			{
				int value_int = Integer.parseInt(new String(value));
				// As with weight, only positive fat readings are stored and shown.
				if (value_int > 0) {
					value_Fat = value_int;
					TV_Fat.setText(String.format("%5.2f", 11.00+ value_Fat*0.001));
				}
			}
			else
			Log.e(TAG, "未处理的数据字段:" + id + "=" + value.toString());
		}



		@Override
		public void onMtuChanged(BluetoothGatt gatt, final int mtu,
								 int status) {

			// An MTU change is taken as the end of the connection setup, so the progress bar is
			// hidden.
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
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}else{
				QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
					@Override
					public void run(){
						ImageView img_signal = (ImageView) view.findViewById(R.id.img_signal);
						// Non-negative RSSI shows no signal; -49 to -1 is good, -69 to -50 normal,
						// -89 to -70 bad. At -90 or lower no branch matches and the icon keeps its
						// previous image.
						if (rssi >= 0)
							img_signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_none));  // 无信号
						else if (rssi > -50)
							img_signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_good));  // 信号强度优
						else if (rssi > -60)
							img_signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));  // 信号强度良
						else if (rssi > -70)
							img_signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_normal));  // 信号强度一般
						else if (rssi > -80)
							img_signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));  // 信号强度较差
						else if (rssi > -90)
							img_signal.setImageBitmap(BitmapFactory.decodeResource(QSYS.App_Context.getResources(), R.mipmap.icon_ble_signal_bad));  // 信号强度差

					}
				});
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			switch(newState){
				case BluetoothProfile.STATE_CONNECTED:
					// Shows the green "connected" strip and a visible progress bar until an MTU
					// change or a time read hides it.
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_green);
							mConnectionStateText.setText(R.string.connected);
							runingProgressBar.setIndeterminate(false);
							runingProgressBar.setVisibility(View.VISIBLE);
						}
					});
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					//连接断开
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mConnectionStateLayout.setBackgroundResource(R.drawable.shape_corner_down_gray);
							mConnectionStateText.setText(R.string.disconnected);
							runingProgressBar.setVisibility(View.INVISIBLE);
							// resetTest clears the values, sets the test flags and empties the
							// device's buffered data, so a reconnect starts a new measurement.
							resetTest();
							}
					});
					// The GATT handle is closed here on disconnect, not in disconnectFromDevice.
					if (gatt != null)
						gatt.close();
					break;
				default:
					if (Util.ERROR) Log.e(TAG, "STATE_OTHER");
					break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (Util.WARN)
					Log.w(TAG, "onServicesDiscovered received with error: " + status);
				return;
			}

			// A device without its expected characteristics is dropped at once, so later code can
			// use BLE_Char_Write1 without finding it first.
			if (mMDDevice == null || !mMDDevice.isPredefinedCharsFound) {
				if (mMDDevice != null)
					mMDDevice.disconnect();
				return;
			}

			//打开通信通道开关
			if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null)
				mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, true);
			if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null)
				mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, true);
			// WRITE_TYPE_DEFAULT asks the remote side to acknowledge each write, and
			// onCharacteristicWrite reports the result.
			mMDDevice.BLE_Char_Write1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

		}

		@Override
		public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
			if (status != BluetoothGatt.GATT_SUCCESS)
				if (Util.ERROR) Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);


		}
		// 收取到数据notification
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
			final byte[] value = characteristic.getValue();
			final String uuidStr = characteristic.getUuid().toString();
			final String uuid16 = QBLE.getUUID16(uuidStr);

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (uuid16.equals("2A23")) {//系统ID
					mGotsysteminfo = true;
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}
				if (uuid16.equals("2A24")) {//型号
					mGotsysteminfo = true;
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}
				if (uuid16.equals("2A26")) {//软件版本
					mGotsysteminfo = true;
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}
				if (uuid16.equals("2A2B")) {//Time
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Calendar rightNow = Calendar.getInstance();
							// The read value is taken as seconds and multiplied by 1000, because
							// Calendar expects milliseconds.
							rightNow.setTimeInMillis(Helper.byteToLong(value)*1000);
							Date date = rightNow.getTime();
							SimpleDateFormat dev_time = new SimpleDateFormat("hh:mm:ss");
							String dev_timestring = dev_time.format(date);
							runingProgressBar.setVisibility(View.INVISIBLE);
						}
					});
				}


				// Replies read back from the write characteristic carry a type code in byte 0 and
				// 16 data bytes after it, so the value must be at least 17 bytes long.
				if (uuidStr.equals(mMDDevice.BLE_Char_Write1.getUuid().toString())) {
					if (value[0] == 0x0A)
					{
						// Bytes 1 to 16 become the new device name, decoded with the platform
						// charset; zero bytes in that range stay in the string.
						final byte[] bytes_name = new byte[16];
						for (int index=0; index < 16; index++)
							bytes_name[index] = value[index+1];
						mMDDevice.setDeviceName(new String(bytes_name));
						QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) view.findViewById(R.id.device_name)).setText(new String(bytes_name));
								Toast.makeText(getActivity().getApplicationContext(), "修改名称成功", Toast.LENGTH_LONG).show ();
							}
						});
					}
					if (value[0] == 0x06)
					{
						final byte[] userBytes = new byte[16];
						for (int index=0; index < 16; index++)
							userBytes[index] = value[index+1];
						QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity().getApplicationContext(), "修改用户绑定成功", Toast.LENGTH_LONG).show ();
							}
						});
					}
				}
				if (mMDDevice.BLE_Char_BatteryLvl != null && uuidStr.equals(mMDDevice.BLE_Char_BatteryLvl.getUuid().toString())) {
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView img_battery =  (ImageView)view.findViewById(R.id.device_battery);
							// value[0] is a signed byte: above 90 shows full, 71 to 90 shows 75,
							// 51 to 70 shows 50, 31 to 50 shows 25, and 30 or less shows empty.
							if (value[0] > 90)
								img_battery.setImageResource(R.mipmap.icon_battery_100);
							else
								if (value[0] > 70)
									img_battery.setImageResource(R.mipmap.icon_battery_75);
								else
									if (value[0] > 50)
										img_battery.setImageResource(R.mipmap.icon_battery_50);
									else
										if (value[0] > 30)
											img_battery.setImageResource(R.mipmap.icon_battery_25);
										else
											if (value[0] > 10)
												img_battery.setImageResource(R.mipmap.icon_battery_empty);
											else
												img_battery.setImageResource(R.mipmap.icon_battery_empty);
						}
					});
				}

			}else
				if (Util.ERROR) Log.e(TAG, "onCharacteristicRead error: " + status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (Util.WARN)
					Log.w(TAG, "Write failed");
			}
		}

	};



	/**
	 * Shows a user list with the current user preselected by MDID. On confirm it takes the
	 * adapter's posSelected row as the new user and recomputes BMI; cancel keeps the old user.
	 */
	private void changeDeviceUser() {

		AlertDialog.Builder build=new AlertDialog.Builder(getContext());
		build.setTitle("请选择用户");
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View listview_dialog = inflater.inflate(R.layout.listview_users, null, false);
		final ListView lv = (ListView) listview_dialog.findViewById(R.id.lv);
		// The list is fetched again each time, and the confirm handler indexes this same list with
		// posSelected.
		MDUsers = QSYS.getMDUserList();
		final AdapterUserList adapter = new AdapterUserList(getContext(), MDUsers);
		//修改默认选中行
		if (mCurrentUser != null)
		{
			for (MDUser User : MDUsers)
			{
				if (mCurrentUser.MDID == User.MDID)
				{
					// Matching is by MDID, not by object identity, so a fresh list still
					// preselects the current user.
					adapter.posSelected = MDUsers.indexOf(User);
					break;
				}
			}
		}
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		build.setView(listview_dialog);
		build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int i = adapter.posSelected;
				mCurrentUser = MDUsers.get(i);
				// Takes the image from imgURI here, while ShowUser and the action sheet build it
				// from imgLocalPath.
				devUserImage.setImageURI(mCurrentUser.imgURI);
				devUserName.setText(mCurrentUser.Name);
				calc_and_show();
			}
		}).setNegativeButton("取消", null);
		build.show();
	}


	/**
	 * Restores the idle screen: placeholder values, hidden progress bar with maximum 200 and
	 * progress 0, and cleared device data. isTestTimeout is left true.
	 */
	public void resetTest() {
		BTN_Test.setText("保存结果");
		isTestInProgress = false;
		isTestTimeout = true;
		TV_Weight.setText("---");
		TV_Fat.setText("---");
		TV_BMI.setText("---");
		runingProgressBar.setVisibility(View.INVISIBLE);
		runingProgressBar.setMax(200);
		runingProgressBar.setProgress(0);
		if (mMDDevice != null && mMDDevice.deviceData != null)
			mMDDevice.deviceData.clear();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView (inflater, container, savedInstanceState);
		// Registers this fragment as the shown one, index 7, so shared code in QSYS can route
		// events to it; onResume does the same again.
		QSYS.mCurrentShowFragment = this;
		QSYS.mCurrentShowFragmentIndex = 7;
		mMDDevice = QSYS.CurrentDeviceOnUI;
		// QSYS.CurrentDeviceOnUI must be set before this view is created, because it is used here
		// without a null check.
		mDeviceAddress = mMDDevice.getMACAddr();
		QSYS.mActivityTabbar.toolbar.setTitle(R.string.tabbar_weight);
		mScreenLandScape = false;
		view = inflater.inflate(R.layout.activity_mweight, container, false);
		LinearLayout layoutCurrentUser = (LinearLayout) view.findViewById(R.id.layout_currentuser);
		runingProgressBar = (ProgressBar)view.findViewById(R.id.Runing_ProgressBar);
		devUserImage = (ImageView) view.findViewById(R.id.device_userpicture);
		devUserName = (TextView) view.findViewById(R.id.device_username);
		mLog = (TextView) view.findViewById(R.id.tv_exceptions);

		layoutCurrentUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDeviceUser();
			}
		});

		final TextView tv_name = (TextView) view.findViewById(R.id.device_name);
		tv_name.setText(mMDDevice.getDeviceName());

		final ImageView device_icon  = (ImageView)view.findViewById(R.id.device_icon);
		device_icon.setImageURI(mMDDevice.imgDevice);






		tv_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDeviceName();
			}
		});

		mConnectionStateLayout = (LinearLayout)view.findViewById(R.id.area_status);
		mConnectionStateText = (TextView)view.findViewById(R.id.device_status);
		TV_Weight = (TextView)view.findViewById(R.id.value_weight);
		TV_Fat = (TextView)view.findViewById(R.id.value_fat);
		TV_BMI = (TextView)view.findViewById(R.id.value_bmi);
		BTN_Test = (Button)view.findViewById(R.id.btn_test);
		BTN_Test.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Without a user, only a prompt appears; nothing is published and no command is
				// sent.
				if (mCurrentUser == null) {
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(FragmentWeight.this.view.getContext());
							builder.setIcon(R.mipmap.icon_config);
							builder.setTitle("温馨提示");
							builder.setMessage("请选择被测量人员再继续，否则数据将不能记录，是否选择?");
							builder.setPositiveButton("去选择", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									changeDeviceUser();
								}
							});
							builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							builder.show();
						}
					});
				}else{
					//实测数据，准备发送
					QSYS.CurrentDeviceOnUI.tempUserID = mCurrentUser.MDID;
					// Clears earlier entries so that only the three values below are published,
					// with weight and fat scaled the same way as on screen.
					QSYS.CurrentDeviceOnUI.Dict_PublishData.entrySet().clear();
					QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("WEIGHT_VALUE", value_Weight*0.01);
					QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("FAT_VALUE", 11.0+ value_Fat*0.001);
					QSYS.CurrentDeviceOnUI.Dict_PublishData.addProperty("BMI_VALUE", value_BMI);
					QSYS.CurrentDeviceOnUI.publishDataInJson(1);
					QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(QSYS.App_Context, "数据已保存", Toast.LENGTH_LONG).show();
						}
					});
					// The HTTP upload runs in this click handler, before the start command is
					// sent.
					uploadInstantData();
					BLE_SendCommand(mBLE_Buffer_startTest);

				}
			}
		});
		resetTest();
		return view;
	}


	//上传实时测量数据到服务器
	private void uploadInstantData() {
		// An indeterminate bar is shown while the upload runs; later connection callbacks set it
		// back to determinate.
		runingProgressBar.setIndeterminate(true);
		runingProgressBar.setVisibility(View.VISIBLE);
		// Builds form-style parameters; for weight 6543 and fat 12340 it gives "weight=
		// 65.43&fat=23.34&user_id=…", with %6.2f adding the leading space.
		String params = String.format("weight=%6.2f&fat=%5.2f&user_id=%d&source_device=%s",
				value_Weight * 0.01, 11.0 + value_Fat * 0.001, mCurrentUser.MDID, mMDDevice.TYPE_ID);
		CommonResult result = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("INSTDATAUPLOAD"), params, "POST", false);
		// A returnCode of 0 is the only outcome treated as success and shown with a toast; any
		// other code is just logged.
		if (result.returnCode != 0)
			Log.e(TAG, "发送实时数据错误: returncode=" + result.returnCode + result.returnMessage);
		else
			QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(QSYS.App_Context, "数据已保存", Toast.LENGTH_LONG).show();
				}
			});
	}



	//修改设备名称
	private void changeDeviceName() {}


	public void syncUserInformation()
	{
	}

	@Override
	public void onResume() {
		super.onResume();
		QSYS.mCurrentShowFragment = this;
		QSYS.mCurrentShowFragmentIndex = 7;
		QSYS.mActivityTabbar.navView.setVisibility(View.GONE);
		// The device is read again on each resume because onPause sets mMDDevice to null.
		mMDDevice = QSYS.CurrentDeviceOnUI;
		if (mMDDevice != null)
		{
			// Starts from the readings stored on the device object, so the last values show before
			// a new measurement arrives.
			value_Weight = mMDDevice.WEIGHT_VALUE;
			TV_Weight.setText(String.format("%6.2f", value_Weight * 0.01));
			value_Fat = mMDDevice.FAT_VALUE;
			TV_Fat.setText(String.format("%5.2f", 11.00+ value_Fat*0.001));
		}
		calc_and_show();
		// Runs without a null check, so this point needs CurrentDeviceOnUI to be set.
		mDeviceAddress = mMDDevice.getMACAddr();
		connectToDevice();
		if (mMDDevice.getBindedMDID() != 0)
			ShowUser();
		else
		{
			//选择用户
			MDUsers = QSYS.getMDUserList();
			ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					// The sheet reports items counted from 1, so which 1 maps to MDUsers index 0.
					MDUser user = MDUsers.get(which-1);
					Log.e(TAG, String.format("翻的是几号? %d, name=%s", which, user.Name));
					// Stores the choice as tempUserID on the device, the same field the test
					// button sets before publishing.
					QSYS.CurrentDeviceOnUI.tempUserID = user.MDID;
					mCurrentUser = user;
					devUserImage.setImageURI(Uri.fromFile(new File(mCurrentUser.imgLocalPath)));
					devUserName.setText(mCurrentUser.Name);
					calc_and_show();
				}
			};
			ActionSheetDialog dialog_users = new ActionSheetDialog(QSYS.mActivityTabbar).builder();
			dialog_users.setCancelable(true);
			dialog_users.setCanceledOnTouchOutside(true);
			dialog_users.setTitle("请选择使用者");
			for (int index = 0; index < MDUsers.size(); index++) {
				dialog_users.addSheetItem(MDUsers.get(index).Name, ActionSheetDialog.SheetItemColor.Blue,
						listener);
			}
			dialog_users.show();
		}
	}




	@Override
	public void onPause() {
		super.onPause();
		QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
		// Notifications are switched off while the link is still up, then the device is
		// disconnected and the reference dropped.
		if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify1 != null)
			mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify1, false);
		if (mMDDevice != null && mMDDevice != null && mMDDevice.BLE_Char_Notify2 != null)
			mMDDevice.setCharacteristicNotification(mMDDevice.BLE_Char_Notify2, false);
		disconnectFromDevice();
		mMDDevice = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
		disconnectFromDevice();
		// Only onDestroy cancels the timeout timer; onPause leaves it pending.
		if (mTimerTimeout != null)
			mTimerTimeout.cancel();
	}


	/**
	 * Sets value_BMI to weight in kg divided by the square of Height times 0.01; for 7000 and 175
	 * that is 70 / 3.0625 = 22.86, cut to 22. With no weight, no user or height 0 it shows "--"
	 * and stores 0.
	 */
	private void calc_and_show()
	{
		if (value_Weight != 0 && mCurrentUser != null)
		{
			if (mCurrentUser != null && mCurrentUser.Height != 0)
			{
				value_BMI = (int) (0.01 * value_Weight / Math.pow((0.01*mCurrentUser.Height), 2));
				TV_BMI.setText(String.format("%d", value_BMI));
			}
			else
			{
				value_BMI = 0;
				TV_BMI.setText("--");
			}
		}
		else
		{
			value_BMI = 0;
			TV_BMI.setText("--");
		}
	}
}
