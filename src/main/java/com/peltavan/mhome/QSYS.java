/*
 * Holds the app's shared global state as static fields and the calls that fill and clear it.
 * initSys must run first, once App_Context is set: it creates the storage folders, reads the
 * phone's MAC address and starts the MQTT client. getSysConfig then loads the device type
 * definitions and their icons. getFamilyMembersInfo builds FamilyMemberMap and attaches devices to
 * members, and it looks devices up through those definitions. getAppConfig and getAppMessage fetch
 * settings and the unread count and can raise a system notification. logoutCleanup clears the
 * per-user state and the stored session values.
 */
package com.peltavan.mhome;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QSYS {
    private static String TAG = QSYS.class.getSimpleName();
    static final String SERVER_HOST = "https://www.server.example";
    static final String SERVER_STATIC_RESOURCE_PATH = "/static/";
    static final String LOCAL_FIRST_URL_SCHEME = "reslocalfirst://";
    public static ActivityTabbar mActivityTabbar;

    public static String lastErrorString;
    public static boolean UI_Is_Hide_Tip1 = false;
    /**
     * Keyed by name with a Long value; nothing in this class reads or writes it apart from
     * creating it.
     */
    public static HashMap<String, Long> mdBackGroundThreads = new HashMap<>();

    /**
     * Only logoutCleanup touches these two fields here, resetting them to 0 and null.
     */
    public static int mCurrentShowFragmentIndex = 0;                    //当前显示的Fragment
    public static Fragment mCurrentShowFragment = null;

    public static Boolean isAPPbackground = true;

    /**
     * Filled by initSys from getMacAddress, as upper-case hex pairs joined by colons, or null if
     * no interface was found.
     */
    public static String phoneMacAddr = null;              //本手机的MAC地址
    public static String PNS_deviceToken = null;
    public static String PNS_deviceKey = null;

    public static String imei = null;
    /**
     * Set from "notify_amount" by getAppConfig and from "notify_amount_unread" by getAppMessage,
     * so the call that ran last wins.
     */
    public static int numberOfUnreadMessage = 0;
    /**
     * Incremented before each notification, so every message gets its own notification ID and does
     * not replace the one before it.
     */
    public static int MessageID = 0;

    /**
     * Created in initSys; getFamilyMembersInfo subscribes topics on it, so initSys has to run
     * before that call.
     */
    public static QMQTT mMqttClient;
    public static final String ACTION_MQTT_CONNECTED = "MQTT.ACTION_CONNECTED";
    public static final String ACTION_MQTT_DISCONNECTED = "MQTT.ACTION_DISCONNECTED";

    /**
     * The server's full configuration map; its "DEVICETYPE_DEF_" entries are copied into
     * DeviceTypeSupportedMap by getSysConfig.
     */
    public static JSONObject SYS_Configs = null;
    public static JSONObject APP_Configs = null;                        //从服务器下载的APP端的最新运行设置
    /**
     * Maps a device configuration name to its definition object; getDeviceConfigNameByType
     * searches it by "TYPE_ID", so it must be loaded by getSysConfig before any lookup.
     */
    public static JSONObject DeviceTypeSupportedMap = null;

    /**
     * Keyed by the same configuration names as DeviceTypeSupportedMap; each value is a file URI to
     * the icon image kept in DIR_Image_Data.
     */
    public static HashMap<String, Uri> DeviceIconMap = new HashMap<>();

    /**
     * Must be set before initSys, isDebugMode, Local_CleanupCookie or any notification runs,
     * because all of them read it.
     */
    public static Context App_Context = null;
    public static String UIUserName = null;                   //现在选中的UI用户表识符
    public static String LoginUserName = null;                  //当前登录的用户名
    public static MDUser CurrentLoginUser = null;              //查询出的当前登录用户的基本信息

    public static MDDevice CurrentDeviceOnUI = null;          //用户当前选中的设备

    public static ArrayList<MDDevice> DeviceArrayAll = new ArrayList<MDDevice>();                //保存本用户的所有设备构成的MDDevice数组
    /** FamilyMemberMap key:MDID      Value:MDUser**/
    public static HashMap<String, MDUser> FamilyMemberMap = new HashMap<String, MDUser>();          //当前用户的Family Member

    public static HashMap<String, String> FileInSendingMap = new HashMap<String, String>();

    public static File DIR_Device_Data = null;               //保存对应用户对应设备所有采集数据的目录
    public static File DIR_Image_Data = null;                //保存所有图像数据的目录
    public static File DIR_Firmware_Data = null;             //保存所有更新升级的固件
    public static File DIR_Log_Data = null;                  //保存具体日志信息的目录

    /**
     * Size in bytes of each chunk requested when a file is fetched through MQTT PUBLISH messages.
     */
    public static int mMqttDataMessageSize = 1408;               //从MQTT的PUBLISH中下载文件的时候，每次请求文件的大小

    public static String getImei() {
        return imei;
    }

    public static void setImei(String imei) {
        QSYS.imei = imei;
    }

    /**
     * Biometric value names mapped to a local name, an English name and a value type; the same
     * keys appear under "VALUES" in the DATAFORMAT blocks of SUPPORTED_DEVICES.
     */
    static String SUPPORTED_BIODATA = "{"+
            "\"ERROR_CODE\": {\"NAMEINLOCALE\":\"错误代码\",\"NAMEINENGLISH\":\"Error Code\", \"TYPE\":\"INTEGER\"}, " +
            "\"BLOODP_PRESSUREVALUE\": {\"NAMEINLOCALE\":\"气压\",\"NAMEINENGLISH\":\"Blood Pressure Progress Value\", \"TYPE\":\"INTEGER\"}, " +
            "\"BLOODP_HIGH\": {\"NAMEINLOCALE\":\"收缩压\",\"NAMEINENGLISH\":\"Blood Pressure High\", \"TYPE\":\"INTEGER\"}, " +
            "\"BLOODP_LOW\": {\"NAMEINLOCALE\":\"舒张压\",\"NAMEINENGLISH\":\"Blood Pressure Low\", \"TYPE\":\"INTEGER\"}, " +
            "\"BLOODP_HEARTRATE\": {\"NAMEINLOCALE\":\"血压心率\",\"NAMEINENGLISH\":\"Blood Pressure HeartRate\", \"TYPE\":\"INTEGER\"} " +
            ", \"WEIGHT\": {\"NAMEINLOCALE\":\"体重\",\"NAMEINENGLISH\":\"Weight\", \"TYPE\":\"INTEGER\"}, " +
            "\"FAT\": {\"NAMEINLOCALE\":\"体脂肪率\",\"NAMEINENGLISH\":\"Fat Rate\", \"TYPE\":\"INTEGER\"} " +
            "}";

    /**
     * Built-in device type definitions keyed by configuration name, loaded by getSysConfig before
     * the server copy is fetched. Under "BLECHRACTERSET", each characteristic states whether it
     * can be written, read or notified. An optional "DATAFORMAT" names a packet identifier, its
     * "IDENTIFIER_START_POS", and the byte start and length of each value listed in
     * SUPPORTED_BIODATA.
     */
    static String SUPPORTED_DEVICES =
            "{\"MH1\": { \"DEVICETYPE\": 1,\"DISPLAYNAME\": \"BLENAME\", \"TYPENAMEINLOCALE\": \"曼丁心宝\", \"TYPENAMEINENGLISH\": \"PeltaVan Heart\", \"PERFORMUI\": \"ToMheart\", \"TYPEIMGURL\": \"/static/images/appdeviceimg/icon_mheart.png\", \"BLECHRACTERSET\": {\"FFF1\": {\"DESCRIPTION\":\"BLE Command\", \"CHARTYPE_WRITE\":\"YES\", \"CHARTYPE_READ\":\"YES\", \"CHARTYPE_NOTIFY\":\"NO\"}, \"FFF2\": {\"DESCRIPTION\":\"RESP_ECG_RAW\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"YES\"}, \"FFF3\": {\"DESCRIPTION\":\"INST_DATA\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"YES\", \"CHARTYPE_NOTIFY\":\"NO\"}, \"FFF4\": {\"DESCRIPTION\":\"HISTORY_DATA\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"YES\"}}}, " +
            "\"HPM_RADAR\": { \"DEVICETYPE\": 4,\"DISPLAYNAME\": \"TYPENAMEINLOCALE\", \"TYPENAMEINLOCALE\": \"生物雷达\", \"TYPENAMEINENGLISH\": \"PeltaVan RADAR\", \"PERFORMUI\": \"ToMradar\", \"TYPEIMGURL\": \"/static/images/appdeviceimg/icon_radar.png\", \"BLECHRACTERSET\": {\"6E400080\": {\"DESCRIPTION\":\"BLE Command\", \"CHARTYPE_WRITE\":\"YES\", \"CHARTYPE_READ\":\"YES\", \"CHARTYPE_NOTIFY\":\"NO\"}, \"6E400003\": {\"DESCRIPTION\":\"RESP_ECG_RAW\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"YES\"}, \"6E400005\": {\"DESCRIPTION\":\"INST_DATA\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"YES\"}, \"6E400004\": {\"DESCRIPTION\":\"WIFI_MAC\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"YES\", \"CHARTYPE_NOTIFY\":\"NO\"}}}, " +
            "\"Bluetooth BP\": { \"DEVICETYPE\": 2, \"DISPLAYNAME\": \"TYPENAMEINLOCALE\", \"TYPENAMEINLOCALE\": \"血压计\", \"TYPENAMEINENGLISH\": \"PeltaVan BloodP\", \"PERFORMUI\": \"ToMbloodP\", \"TYPEIMGURL\": \"/static/images/appdeviceimg/icon_bloodp.png\", \"BLECHRACTERSET\": {\"FFF1\": {\"DESCRIPTION\":\"BLE DATA\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"YES\", \"DATAFORMAT\":{\"FDFDFB\":{ \"IDENTIFIER_START_POS\":1,\"VALUES\":{\"BLOODP_PRESSUREVALUE\":{\"BYTES_START_POS\":3, \"BYTES_LENGTH\":2}}} ,\"FDFDFC\":{ \"IDENTIFIER_START_POS\":1,\"VALUES\":{\"BLOODP_HIGH\":{\"BYTES_START_POS\":3, \"BYTES_LENGTH\":1},\"BLOODP_LOW\":{\"BYTES_START_POS\":4, \"BYTES_LENGTH\":1},\"BLOODP_HEARTRATE\":{\"BYTES_START_POS\":5, \"BYTES_LENGTH\":1}}}, \"FDFDFD\":{ \"IDENTIFIER_START_POS\":1,\"VALUES\":{\"ERROR_CODE\":{\"BYTES_START_POS\":3, \"BYTES_LENGTH\":1, \"ERROR_DESCRIPTIONS\":{\"0\":\"未知异常(默认)\",\"1\":\"人体心跳信号太小或压力突降\", \"2\":\"杂讯干扰\", \"3\":\"充气时间过长\", \"5\":\"测试结果异常\", \"12\":\"校正异常\", \"11\":\"电池电量低\", \"14\":\"血压计异常，请联系经销商\"}}}}}}, \"FFF2\": {\"DESCRIPTION\":\"BLE_COMMAND\", \"CHARTYPE_WRITE\":\"YES\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"NO\"}, \"FFF3\": {\"DESCRIPTION\":\"UNKNOWN\", \"CHARTYPE_WRITE\":\"YES\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"NO\"}, \"FFF4\": {\"DESCRIPTION\":\"UNKNOWN_DATA\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"NO\", \"CHARTYPE_NOTIFY\":\"YES\"}, \"FFF5\": {\"DESCRIPTION\":\"UNKNOWN_DATA\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"YES\", \"CHARTYPE_NOTIFY\":\"NO\"}}}, " +
            "\"CA200B\": { \"DEVICETYPE\": 5, \"DISPLAYNAME\": \"TYPENAMEINLOCALE\", \"TYPENAMEINLOCALE\": \"体重体脂秤\", \"TYPENAMEINENGLISH\": \"PeltaVan Weight\", \"PERFORMUI\": \"ToMweight\", \"TYPEIMGURL\": \"/static/images/appdeviceimg/icon_weight.png\", \"BLECHRACTERSET\": {\"MANUFACTURERDATA\": {\"DESCRIPTION\":\"Broadcast DATA\", \"CHARTYPE_WRITE\":\"NO\", \"CHARTYPE_READ\":\"YES\", \"CHARTYPE_NOTIFY\":\"NO\", \"DATAFORMAT\":{\"CA200B\":{ \"IDENTIFIER_START_POS\":1,\"VALUES\":{\"WEIGHT\":{\"BYTES_START_POS\":10, \"BYTES_LENGTH\":2}, \"FAT\":{\"BYTES_START_POS\":12, \"BYTES_LENGTH\":2}}} } } }}}";


    /**
     * Requires App_Context and, for the MQTT topic, the IMEI set through setImei. If the IMEI is
     * still null, String.format writes the text "null" into the topic.
     */
    public static void initSys() {
        Log.e(TAG, "initSys系统初始化");
        Log.e(TAG, "手机型号:" + getSystemModel() + " 手机厂商：" + getDeviceBrand());

        PNS_deviceToken = "AndroidToken1234567890abcdefgabcdefg";
        PNS_deviceKey = "What?";

        //设置 BLE 的事件处理函数
        QBLE.initBLE();

        // getExternalFilesDir creates the app's Documents folder if needed, so a single-level
        // mkdir is enough for each subfolder. The mkdir result is not checked.
        DIR_Log_Data = new File(App_Context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "LOG/");
        if (!DIR_Log_Data.exists()) {
            DIR_Log_Data.mkdir();
        }

        DIR_Image_Data = new File(App_Context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "IMAGEDATA/");
        if (!DIR_Image_Data.exists()) {
            DIR_Image_Data.mkdir();
        }

        DIR_Device_Data = new File(App_Context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "DEVICEDATA/");
        if (!DIR_Device_Data.exists()) {
            DIR_Device_Data.mkdir();
        }

        DIR_Firmware_Data = new File(App_Context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "FIRMWARE/");
        if (!DIR_Firmware_Data.exists()) {
            DIR_Firmware_Data.mkdir();
        }

        // Uses the first non-loopback IPv4 interface; see getMacAddress.
        QSYS.phoneMacAddr = getMacAddress();
        Log.i(TAG, "Phone Mac Address:" + QSYS.phoneMacAddr);

        QSYS.mMqttClient = new QMQTT(App_Context, null);
        // The subscribe topic is assigned before doClientConnection starts the connection below.
        QMQTT.SUBSCRIBE_TOPIC = String.format("/MBOX/%s/1", getImei());

        QSYS.mMqttClient.doClientConnection();

        //启动崩溃记录线程
        new ThreadSendCrashLog(App_Context).start();

    }

    /**
     * Drops the session, the member and device lists, the icon URIs and the screen selection, but
     * keeps the loaded configurations and the MQTT client.
     */
    public static void logoutCleanup() {
        QHTTP.HTTP_SessionId = "";
        QHTTP.HTTP_Token = "";
        FamilyMemberMap.clear();
        DeviceArrayAll.clear();
        DeviceIconMap.clear();
        FileInSendingMap.clear();
        LoginUserName = null;
        CurrentLoginUser = null;
        CurrentDeviceOnUI = null;
        mCurrentShowFragmentIndex = 0;
        mCurrentShowFragment = null;
        // Runs after the token and session fields were set to empty strings, and sets them to
        // null, so null is what they end up holding.
        Local_CleanupCookie();

    }

    /**
     * Deletes the stored cookie, CSRF token and session ID from the "UserData" preferences and
     * clears the matching fields in QHTTP. commit writes synchronously.
     */
    public static void Local_CleanupCookie() {
        SharedPreferences sharedPref = QSYS.App_Context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("cookie");
        editor.remove("csrftoken");
        QHTTP.HTTP_Token = null;
        editor.remove("sessionid");
        QHTTP.HTTP_SessionId = null;
        editor.commit();
    }

    public static void openUrlBySysWeb(Activity activity, String strLink) {
        Uri uri = Uri.parse(strLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed app handles a VIEW intent for this URI,
        // such as for a malformed link.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            // The toast is posted to the UI thread, so this method can be called from a worker
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(QSYS.App_Context, "网址输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Needs mActivityTabbar to be set. If no app can open the mall URL, the method does nothing
     * and shows no message.
     */
    public static void openMall() {
        String strLink = QHTTP.HTTP_GetServerURL("MALL");
        Uri uri = Uri.parse(strLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(QSYS.mActivityTabbar.getPackageManager()) != null) {
            QSYS.mActivityTabbar.startActivity(intent);
        }

    }

    /**
     * Linear search that returns the first device whose ID equals device_ID. It returns null if
     * none matches or if device_ID is null, because equals(null) is false.
     */
    public static MDDevice getDeviceByID(String device_ID) {
        for (MDDevice tDevice : QSYS.DeviceArrayAll) {
            if (tDevice.device_id != null && tDevice.device_id.equals(device_ID)) {
                return tDevice;
            }
        }
        return null;
    }

    public static void refreshGlobalList() {
        /*
        状态不是1或2、并且最后扫描时间在20秒前的设备：未绑定用户的从全局设备列表中删除，
        其余除状态8以外的设为状态9
         */
        for (MDDevice tDevice : DeviceArrayAll) {
            // lastScanedTime is in seconds, to match currentTimeMillis / 1000. Example: a device
            // with status 3, last scanned 25 s ago, is removed if its bound MDID is 0 or less;
            // with MDID 5 it is set to status 9; with status 8 it is left as is.
            if (tDevice.getStatus() != 1 && tDevice.getStatus() != 2) {
                if ((System.currentTimeMillis() / 1000 - tDevice.lastScanedTime) > 20) {
                    if (tDevice.getBindedMDID() <= 0) {  //如果没有绑定user, 直接删除
                        DeviceArrayAll.remove(tDevice);
                        // Leaving the loop right after remove avoids continuing an iterator over a
                        // changed list, so each call removes at most one unbound device; later
                        // candidates wait for the next call.
                        break;
                    } else if (tDevice.getStatus() != 8) {
                        tDevice.setStatus(9);
                    }
                }
            }
        }
    }

    /**
     * Returns the API level of the Android release running on the phone.
     */
    public static int getTargetSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isDebugMode() {
        if (QSYS.App_Context == null) {
            Log.e("isDebugMode", "错误, App_Context为空!!!");
            return false;
        }
        boolean debuggable = false;

        // Debuggable when the FLAG_DEBUGGABLE bit is set in the application flags; a null
        // ApplicationInfo counts as not debuggable.
        if (0 != (QSYS.App_Context.getApplicationInfo() != null ?
                QSYS.App_Context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE : 0))
            debuggable = true;
        return debuggable;
    }

    public static String getSystemModel() {
        String deviceModel = Build.MODEL;
        deviceModel = deviceModel.toUpperCase();
        return deviceModel;
    }


    public static String getDeviceBrand() {
        String deviceBrand = Build.BRAND;
        deviceBrand = deviceBrand.toUpperCase();
        return deviceBrand;
    }

    /**
     * Returns the configuration name whose "TYPE_ID" string equals strDeviceType, or "" when none
     * matches. An entry without "TYPE_ID" throws, is logged and is skipped. A null
     * DeviceTypeSupportedMap makes keys() throw, so getSysConfig must run first.
     */
    public static String getDeviceConfigNameByType(String strDeviceType)
    {
        String strConfig;

        for (Iterator it = QSYS.DeviceTypeSupportedMap.keys(); it.hasNext(); )
        {
            strConfig = (String) it.next();

            try
            {
                if (strDeviceType.equals(QSYS.DeviceTypeSupportedMap.getJSONObject(strConfig).getString("TYPE_ID")))
                {
                    return strConfig;
                }
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
                continue;
            }
        }
        return "";
    }

    /**
     * Copies the member objects into a new list in HashMap iteration order, which is not defined.
     * Changing the list does not change FamilyMemberMap.
     */
    public static ArrayList<MDUser> getMDUserList() {
        ArrayList tMDUserList = new ArrayList<MDUser>();
        tMDUserList.clear();
        for (Map.Entry<String, MDUser> entry : QSYS.FamilyMemberMap.entrySet()) {
            tMDUserList.add(entry.getValue());
        }
        return tMDUserList;
    }


    /**
     * @Description 解析FamilyMembers, 保存到 FamilyMemberMap
     */
    public static CommonResult getFamilyMembersInfo(String strRegisteredPhoneNumber) {
        // Cleared before the request, so on any failure the map ends up empty or holds only the
        // members parsed before the error.
        FamilyMemberMap.clear();
        CommonResult comResult = new CommonResult();
        comResult.returnCode = -1;
        String strURL = QHTTP.HTTP_GetServerURL("FAMILYMEMBERS");

        //下载家人列表
        String strBody = "session_key=GET_FAMILY_MEMBER_LIST";

        // A returnCode of 0 means the request succeeded and AddtionalData holds the member array
        // as JSON text.
        comResult = QHTTP.HTTP_Request(strURL, strBody, "POST", true);

        if (comResult.returnCode == 0) {
            Log.e(TAG, "下载familymember成功:" + comResult.AddtionalData);
            try {
                JSONArray jsonArray = new JSONArray(comResult.AddtionalData);
                JSONObject jsonObject = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                        MDUser tUser = new MDUser();
                        // Any missing field throws JSONException, which the handler at the end of
                        // the loop catches; that member is skipped and the rest are still parsed.
                        tUser.MDID = jsonObject.getInt("MDID");
                        tUser.ACCOUNT_NAME = jsonObject.getString("USER_NAME");
                        tUser.IS_MOBILE_USER = jsonObject.getInt("IS_MOBILE_USER");
                        tUser.Name = jsonObject.getString("NAME");
                        tUser.age = jsonObject.getInt("AGE");
                        tUser.Height = jsonObject.getInt("HEIGHT");
                        tUser.Weight = jsonObject.getInt("WEIGHT");
                        tUser.sex = jsonObject.getInt("SEX");
                        tUser.imgURL = jsonObject.getString("IMGURL");
                        // Built from the position in the array, for example "USER2" for the third
                        // member, so it depends on the order the server sends.
                        tUser.localUserID = "USER" + String.valueOf(i);

                        // The local path is DIR_Image_Data plus the file name part of the URL, so
                        // two URLs that end in the same file name share one local file.
                        if (tUser.imgURL != null && tUser.imgURL.length() != 0) {
                            //引用的图像文件在本地的保存路径
                            tUser.imgLocalPath = DIR_Image_Data.getPath() + "/" + QFILE.getFilenameFromPath(tUser.imgURL);
                        }

                        // Downloads only when no local copy exists; a failure is logged and the
                        // member is still added.
                        if (tUser.imgLocalPath != null && !QFILE.fileIsExists(tUser.imgLocalPath)) {
                            //下载资源
                            CommonResult tRes = QHTTP.HTTP_Download_File(QHTTP.HTTP_GetServerURL("DOWNLOAD"), tUser.imgURL,
                                    1, tUser.imgLocalPath, true);
                            if (tRes.returnCode != 0) {
                                Log.e(TAG, "下载文件失败:" + tUser.imgLocalPath);
                            }
                        }
                        // The URI is set even when the download failed, so it can point to a file
                        // that does not exist.
                        if (tUser.imgLocalPath != null) {
                            File imgFile = new File(tUser.imgLocalPath);
                            tUser.imgURI = Uri.fromFile(imgFile);
                        }

                        tUser.setUserInfoByLocalUserID(QSYS.App_Context);

                        //解析DEVICE_LIST
                        try {
                            // getJSONObject throws when DEVICE_LIST is missing. The outer catch
                            // logs this, and the member is still subscribed and added.
                            JSONObject jsonDeviceObj = jsonObject.getJSONObject("DEVICE_LIST");
                            if (jsonDeviceObj != null) {
                                Log.e("DEVICE_LIST->%s", jsonDeviceObj.toString());
                                String device_key;

                                for (Iterator it = jsonDeviceObj.keys(); it.hasNext(); ) {
                                    device_key = (String) it.next();

                                    try {
                                        JSONObject jsonChildDevice = jsonDeviceObj.getJSONObject(device_key);
                                        MDDevice tDevice = null;
                                        // Matches on device_id with no break, so if the ID appears
                                        // more than once the last entry wins.
                                        for (MDDevice dev : QSYS.DeviceArrayAll)
                                        {
                                            if (dev.device_id.equals(device_key)) {
                                                tDevice = dev;
                                            }
                                        }
                                        // For an unknown device, the server's "device_type_id" is
                                        // turned into a configuration name through
                                        // DeviceTypeSupportedMap, and the device starts in status
                                        // 9.
                                        if (tDevice == null) {
                                            //APP中不存在该设备，新建
                                            tDevice = new MDDevice();
                                            String strType = jsonChildDevice.getString("device_type_id");
                                            String strTypeName = QSYS.getDeviceConfigNameByType(strType);
                                            tDevice.initwithConfigName(strTypeName, device_key, tUser.MDID);
                                            tDevice.setStatus(9);
                                        }
                                        tDevice.location_status = jsonChildDevice.getInt("location_status");
                                        tDevice.setBindedMDID(tUser.MDID);
                                    } // try
                                    catch (JSONException e3) {
                                        e3.printStackTrace();
                                        comResult.returnCode = -4;
                                        comResult.returnMessage = "JSON解析失败, key=" + device_key;
                                        return comResult;
                                    }
                                } // for
                            }   //if (jsonDeviceObj != null)
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "获取DEVICE_LIST异常:" + ex.toString());
                        }

                        //订阅该成员的状态topic
                        QSYS.mMqttClient.subscribeTopic(String.format("peltavan/USER_DATA/%d/+/+/status", tUser.MDID), 1);

                        FamilyMemberMap.put(String.valueOf(tUser.MDID), tUser);
                        // Substring match on the account name; if several members match, the last
                        // one parsed becomes CurrentLoginUser.
                        if (tUser.ACCOUNT_NAME.contains(strRegisteredPhoneNumber) == true) {
                            QSYS.CurrentLoginUser = tUser;
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        Log.e(TAG, "遍历memberList异常:" + e2.toString());
                    }
                } //for

                //至此，DeviceArrayAll和FamilyMemberMap全部完毕
                refreshGlobalList();

            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "解析familymember异常:" + comResult.returnMessage);
            }
        }

        return comResult;
    }

    /**
     * Return codes: -2 means the built-in definitions failed to parse, -3 the server body failed
     * to parse, -4 a type entry failed, and -9 the map is null. Otherwise the HTTP result code is
     * passed on, which is 0 on success.
     */
    public static CommonResult getSysConfig() {
        CommonResult comResult = new CommonResult();

        //初始化 DeviceTypeSupportedMap  --暂时从本地
        comResult.returnCode = -1;
        try {
            // Loaded first so that the built-in definitions stay in use when the server request
            // fails.
            QSYS.DeviceTypeSupportedMap = new JSONObject(SUPPORTED_DEVICES);
        } catch (JSONException e1) {
            e1.printStackTrace();
            comResult.returnCode = -2;
            comResult.returnMessage = "DeviceTypeSupportedMap JSON解析失败!";
            return comResult;
        }

        //下载服务器最新配置
        String strURL = QHTTP.HTTP_GetServerURL("SYS_CONFIG");
        String strBody = "session_key=SYS_CONFIG&config_key=all";

        comResult = QHTTP.HTTP_Request(strURL, strBody, "POST", true);

        if (comResult.returnCode != 0) {
            Log.e(TAG, "接收系统配置错误: returncode=" + comResult.returnCode + comResult.returnMessage);
        } else {
            Log.e(TAG, "接收系统配置成功: returnMessage=" + comResult.AddtionalData);
            try {
                QSYS.SYS_Configs = new JSONObject(comResult.AddtionalData);
                // On success the built-in map is replaced, and only keys starting with
                // "DEVICETYPE_DEF_" are kept. Each value is a JSON string that is parsed into an
                // object.
                QSYS.DeviceTypeSupportedMap = new JSONObject();
                JSONObject jsonObj;
                String strConfig = null;
                for (Iterator it = QSYS.SYS_Configs.keys(); it.hasNext(); ) {
                    strConfig = (String) it.next();
                    if (strConfig.startsWith("DEVICETYPE_DEF_") == false) {
                        continue;
                    }
                    try {
                        jsonObj = new JSONObject(QSYS.SYS_Configs.getString(strConfig));
                        QSYS.DeviceTypeSupportedMap.put(strConfig, jsonObj);
                    } catch (JSONException e1) {
                        e1.printStackTrace();

                        comResult.returnCode = -4;
                        comResult.returnMessage = "JSON解析失败, key=" + strConfig;
                        return comResult;
                    }
                } // for


                comResult.returnCode = 0;
                comResult.returnMessage = "下载配置成功";

            } catch (JSONException e1) {
                e1.printStackTrace();
                comResult.returnCode = -3;
                comResult.returnMessage = "接收的系统配置 JSON解析失败!";
                return comResult;
            }
        }
        // Reached after a failed request too; then the built-in map is still set, and icon
        // handling goes on with the HTTP error code kept in comResult.
        if (QSYS.DeviceTypeSupportedMap == null) {
            comResult.returnCode = -9;
            comResult.returnMessage = "DeviceTypeSupportedMap JSON解析失败!";
            return comResult;
        }

        String strType = null;
        String strImgURL = null;
        for (Iterator it = QSYS.DeviceTypeSupportedMap.keys(); it.hasNext(); ) {
            strType = (String) it.next();

            try {
                // getString throws when "TYPEIMGURL" is missing, which stops the loop with -4 and
                // leaves the remaining types without icons.
                strImgURL = QSYS.DeviceTypeSupportedMap.getJSONObject(strType).getString("TYPEIMGURL");
            } catch (JSONException e1) {
                e1.printStackTrace();

                comResult.returnCode = -4;
                comResult.returnMessage = "JSON解析失败, key=" + strType;
                return comResult;
            }
            if (strImgURL == null) {
                continue;
            }

            // DIR_Image_Data comes from initSys, so initSys has to run before this call.
            String strLocalImageFile = QSYS.DIR_Image_Data.getPath() + "/" + QFILE.getFilenameFromPath(strImgURL);
            boolean fileIsDowned = QFILE.fileIsExists(strLocalImageFile);
            if (fileIsDowned != true) {
                //下载资源
                CommonResult tRes = QHTTP.HTTP_Download_File(QHTTP.HTTP_GetServerURL("DOWNLOAD"), strImgURL, 3, strLocalImageFile, true);
                if (tRes.returnCode != 0) {
                    Log.e(TAG, "下载设备文件失败:" + strLocalImageFile);
                } else {
                    //下载成功后，更新ICON的URI
                    QSYS.DeviceIconMap.put(strType, Uri.fromFile(new File(strLocalImageFile)));
                }
            } else {
                //直接设置对应strType  ---> 默认图像的URI
                QSYS.DeviceIconMap.put(strType, Uri.fromFile(new File(strLocalImageFile)));
            }
        }//for

        return comResult;
    }

    /**
     * Sends the login user name, which is formatted as the text "null" when no one is logged in.
     */
    public static CommonResult getAppConfig() {
        CommonResult comResult = new CommonResult();

        comResult.returnCode = -1;

        //下载服务器最新配置
        String strURL = QHTTP.HTTP_GetServerURL("APP_CONFIG");
        String strBody = String.format("session_key=APP_CONFIG&username=%s", QSYS.LoginUserName);

        comResult = QHTTP.HTTP_Request(strURL, strBody, "POST", true);

        if (comResult.returnCode != 0) {
            Log.e(TAG, "接收APP配置错误: returncode=" + comResult.returnCode + comResult.returnMessage);
        } else {
            try {
                QSYS.APP_Configs = new JSONObject(comResult.AddtionalData);
                // The body must contain "notify_amount"; if it is missing, the method returns -3.
                QSYS.numberOfUnreadMessage = QSYS.APP_Configs.getInt("notify_amount");

                comResult.returnCode = 0;
                comResult.returnMessage = "下载APP配置成功";

            } catch (JSONException e1) {
                e1.printStackTrace();

                comResult.returnCode = -3;
                comResult.returnMessage = "接收的APP配置 JSON解析失败!";
                return comResult;
            }
        }

        // After a failed request this gives -9 only when no earlier call has loaded APP_Configs;
        // otherwise the HTTP error code is returned.
        if (QSYS.APP_Configs == null) {
            comResult.returnCode = -9;
            comResult.returnMessage = "JSON解析失败!";  //QSYS.APP_Configs JSON解析失败!
        }

        return comResult;
    }

    public static CommonResult getAppMessage() {
        CommonResult comResult = new CommonResult();

        comResult.returnCode = -1;

        //下载服务器消息
        String strURL = QHTTP.HTTP_GetServerURL("APP_MESSAGE");
        String strBody = String.format("session_key=APP_MESSAGE&username=%s", QSYS.LoginUserName);

        comResult = QHTTP.HTTP_Request(strURL, strBody, "POST", true);

        if (comResult.returnCode != 0) {
            Log.e(TAG, "接收Message错误: returncode=" + comResult.returnCode + comResult.returnMessage);
        } else {
            JSONObject jsonMessage = null;

            Log.e(TAG, "接收Message成功: AddtionalData=" + comResult.AddtionalData);
            try {
                // All five notify fields must be present; any missing one makes the method return
                // -3 and skips the toolbar refresh.
                jsonMessage = new JSONObject(comResult.AddtionalData);
                QSYS.numberOfUnreadMessage = jsonMessage.getInt("notify_amount_unread");   //未读消息条数
                if (QSYS.numberOfUnreadMessage > 0) {
                    Log.e(TAG, "未读消息条数: " + QSYS.numberOfUnreadMessage);
                }
                String strNotifyMessageBody = jsonMessage.getString("notify_message_body");
                Integer iNotifyMessageType = jsonMessage.getInt("notify_message_type");
                String strSenderName = jsonMessage.getString("notify_sender_name");
                Integer iSenderUserID = jsonMessage.getInt("notify_sender_user_id");
                String strNotifyMessageType = null;

                if (QSYS.numberOfUnreadMessage > 0) {
                    // Type 0 and any unlisted value both get the system message title; for
                    // example, type 7 shows as a system message.
                    switch (iNotifyMessageType) {
                        case 0:
                            strNotifyMessageType = "系统消息";
                            break;
                        case 1:
                            strNotifyMessageType = "添加家人";
                            break;
                        case 2:
                            strNotifyMessageType = "分享家人";
                            break;
                        case 3:
                            strNotifyMessageType = "用户消息";
                            break;
                        default:
                            strNotifyMessageType = "系统消息";
                            break;
                    }

                    QSYS.MessageID++;
                    showNotification(QSYS.App_Context, QSYS.MessageID, strNotifyMessageType, strNotifyMessageBody, iSenderUserID, strSenderName);
                }

                // Refreshes the toolbar, whether or not a notification was raised.
                if (QSYS.mActivityTabbar != null) {
                    QSYS.mActivityTabbar.setToolbar();
                }

                comResult.returnCode = 0;

            } catch (JSONException e1) {
                e1.printStackTrace();

                comResult.returnCode = -3;
                comResult.returnMessage = "接收的系统配置 JSON解析失败!";
                return comResult;
            }
        }

        // If getAppConfig has not loaded APP_Configs, this turns even a successful message fetch
        // into -9, so getAppConfig needs to run first.
        if (QSYS.APP_Configs == null) {
            comResult.returnCode = -9;
            comResult.returnMessage = "JSON解析失败!";  //QSYS.APP_Configs JSON解析失败!
        }

        return comResult;
    }

    /**
     * When userID is above 0 and the member is known, the member's local image becomes the large
     * icon. FamilyMemberMap keys are the MDID as text, so the ID is converted with String.valueOf
     * for the lookup.
     */
    private static void showNotification(Context context, int notificationID, String title, String message, int userID, String name) {
        Bitmap bitmap = null;
        String strPicPath = null;

        if (userID > 0) {
            MDUser tUser = QSYS.FamilyMemberMap.get(String.valueOf(userID));
            if (tUser != null) {
                name = tUser.Name;
                strPicPath = tUser.imgLocalPath;
            }
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. Creating a channel whose ID already
        // exists only updates its name and description, so calling this each time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "mhome";
            CharSequence channelName = "曼丁健康+";
            String channelDesc = title;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDesc);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 100});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, ActivityTabbar.class);
        // Tapping the notification opens ActivityTabbar; with request code 0, every notification
        // shares the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification;
        if (strPicPath != null) {
            // decodeFile returns null if the file is missing or cannot be decoded, and then no
            // large icon is shown.
            bitmap = BitmapFactory.decodeFile(strPicPath);
            notification = new NotificationCompat.Builder(context, "mhome")
                    .setPriority( NotificationCompat.PRIORITY_HIGH )
                    .setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(bitmap)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context, "mhome")
                    .setPriority( NotificationCompat.PRIORITY_HIGH )
                    .setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }

        // A new ID from the caller makes each message appear as its own entry.
        notificationManager.notify(notificationID, notification);
    }

    //To get my phone infomation of MAC address
    public static String getMacAddress() {
        String macAddress = null;
        StringBuffer buf = new StringBuffer();
        NetworkInterface networkInterface = null;
        try {
            networkInterface = NetworkInterface.getByInetAddress(getLocalInetAddress());
            byte[] addr = networkInterface.getHardwareAddress();
            for (int i = 0; i < addr.length; i++) {
                if (i != 0) {
                    buf.append(':');
                }
                // Masking with 0xFF makes negative bytes positive, so -1 becomes "ff" and not
                // "ffffffff".
                String hex = Integer.toHexString(addr[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;            // we want two dights for one byte
                }
                buf.append(hex);
            }
            macAddress = buf.toString();
            macAddress = macAddress.toUpperCase();
        } catch (Exception e) {
        }
        return macAddress;
    }

    // get ip address
    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            // 列举
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            NetworkInterface ni = null;
            while (en_netInterface.hasMoreElements()) {// 是否还有元素
                ni = en_netInterface.nextElement();// 得到下一个元素
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();// 得到一个ip地址的列举
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // IPv6 text forms always contain ':', so this test keeps only IPv4 addresses.
                    if (!ip.isLoopbackAddress()
                            && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }

                // 如果够了，就Break
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

}
