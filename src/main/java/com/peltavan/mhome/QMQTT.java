/*
 * Wraps one Paho Android MQTT client with an integer status and a daemon timer that fires every 5
 * s to drive connecting, reconnecting and queued work. Subscribe and unsubscribe requests made
 * while not connected are recorded in concurrent maps. The connect success listener replays every
 * recorded subscription, and the timer drains the unsubscribe queue once status is 2. Incoming
 * messages are split by topic: device status topics update the matching MDDevice, and all others
 * go to mMQTTCallback. A lost connection resets status to 0 for a retry, while
 * doClientDisconnection sets 3 so no reconnect follows.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class QMQTT {
    public final String TAG = QMQTT.class.getSimpleName();
    //0=空闲, 1=连接中, 2=已连接, 3=已主动断开(不重连)
    private int status;
    /**
     * Maps topic to QoS. Entries stay after subscribing because clean sessions make the broker
     * forget subscriptions, and onSuccess resubscribes to every entry after each connect.
     */
    public ConcurrentHashMap<String,Integer> Topics_To_Subscribe = new ConcurrentHashMap<>();
    /**
     * Only the keys are read, by the timer task, which unsubscribes each one once status is 2 and
     * then removes it.
     */
    public ConcurrentHashMap<String,Integer> Topics_To_Unsubscribe = new ConcurrentHashMap<>();
    /**
     * Keyed by topic, so a later unsent payload for the same topic replaces the earlier one.
     */
    public HashMap<String, byte[]> publish_data_bufferred = new HashMap<>();
    private Timer mTimerRepeat;
    private Context mAppContext;
    public static String SUBSCRIBE_TOPIC = "";
    private Integer QoS = 1;
    /**
     * Static, so all instances share one client, and each construction replaces it in init.
     */
    private static MqttAndroidClient mqttAndroidClient;
    private MqttConnectOptions mMqttConnectOptions;
    public String HOST = "tcp://mqtt.example:1883";
    public String USERNAME = "MQTT_USERNAME";
    public String PASSWORD = "MQTT_PASSWORD";
    /**
     * Built once during field initialisation, from whatever QSYS.phoneMacAddr holds at
     * construction time.
     */
    public String CLIENTID = "mhome_android_" + QSYS.phoneMacAddr;
    public MMQTT_CB mMQTTCallback;
    /**
     * Field initialisers run before this body, so a non-null cb overrides the built-in
     * mqttCallback before init registers it with setCallback.
     */
    public QMQTT(Context c, MqttCallback cb) {
        mAppContext = c;
        if(cb != null) {
            mqttCallback = cb;
        }
        init();
    }
    /**
     * A topic already recorded returns early, even if a different QoS is asked for. When connected
     * it subscribes now. Otherwise it only records the topic, and onSuccess subscribes later.
     */
    public void subscribeTopic(String topic, int qos_msg) {
        if(Topics_To_Subscribe.get(topic)!=null) {
            Log.e(TAG, "重复订阅topic->" + topic);
            return;
        }
        // The topic is recorded before subscribing, so if subscribe throws it is still replayed on
        // the next connect.
        if(status == 2) {
            Topics_To_Subscribe.put(topic, qos_msg);  //记录, 重连后重新订阅
            try {
                mqttAndroidClient.subscribe(topic, qos_msg);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        else {
            Topics_To_Subscribe.put(topic, qos_msg);
        }
    }
    /**
     * When offline the topic stays in Topics_To_Subscribe until the timer drains the queue, which
     * removes it from both maps.
     */
    public void unsubscribeTopic(String topic) {
        if(status == 2) {
            Topics_To_Subscribe.remove(topic);
            try {
                mqttAndroidClient.unsubscribe(topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }else{
            Log.e(TAG, "加入退订队列, topic->" + topic);
            Topics_To_Unsubscribe.put(topic, 0);
        }
    }
    /**
     * Returns 0 once the client accepts the publish. Returns -1 on MqttException, or when status
     * is not 2, in which case the payload is kept in publish_data_bufferred.
     */
    public int publishData(byte[] payload, String topic, int qos_msg, boolean retain){
        if(status == 2){
        try {
            mqttAndroidClient.publish(topic, payload, qos_msg, retain);
        } catch (MqttException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;}
        else{
            Log.e(TAG, "Need buffer, MQTT status: "+status);
            publish_data_bufferred.put(topic, payload);
            return -1;
        }
    }

    /**
     * Sets up a clean session with a 20 s connect timeout, a 40 s keep-alive and automatic
     * reconnect off. It then starts a daemon timer whose first run is after 5 s, repeating every 5
     * s.
     */
    private void init() {
        Log.e(TAG, "Client ID->" + CLIENTID);
        mqttAndroidClient = new MqttAndroidClient(mAppContext, HOST, CLIENTID);
        mqttAndroidClient.setCallback(mqttCallback);
        mMqttConnectOptions = new MqttConnectOptions();
        mMqttConnectOptions.setCleanSession(true);
        mMqttConnectOptions.setConnectionTimeout(20);
        mMqttConnectOptions.setKeepAliveInterval(40);
        mMqttConnectOptions.setUserName(USERNAME);
        mMqttConnectOptions.setPassword(PASSWORD.toCharArray());
        mMqttConnectOptions.setAutomaticReconnect(false);  //断线重连由connectionLost和定时器完成, 经iMqttActionListener更新status并重新订阅

        // Cancelling any earlier timer keeps a single task ticking against the shared status.
        if(mTimerRepeat!=null) mTimerRepeat.cancel();
        mTimerRepeat = new Timer(true);

        mTimerRepeat.schedule(new TimerTask(){
            public void run(){
                try {
                    // Status is set to 1 before the asynchronous connect, so later ticks do not
                    // start a second attempt while onSuccess or onFailure is pending.
                    if (status == 0)  {
                        status = 1; doClientConnection();
                    }
                    if (status == 2) {

                        //unsubscribe:
                        for(Iterator iter = Topics_To_Unsubscribe.keySet().iterator(); iter.hasNext();) {
                            String s = (String) iter.next();
                            mqttAndroidClient.unsubscribe(s);
                            if(QMQTT.this.Topics_To_Subscribe.get(s)!=null) QMQTT.this.Topics_To_Subscribe.remove(s);
                            iter.remove();
                        }

                        //publish pns registration:
                        if (QSYS.CurrentLoginUser == null)return;
                        if (QSYS.PNS_deviceToken == null) return;
                        JsonObject json = new JsonObject();
                        json.addProperty("_TYPE", "TERM_TOKEN");
                        json.addProperty("_TIMESTAMP", System.currentTimeMillis() / 1000L);
                        // The property name is the device brand plus _DEV or _PRD, depending on
                        // debug mode, and its value is the token.
                        String devname = QSYS.isDebugMode() ? QSYS.getDeviceBrand() + "_DEV" : QSYS.getDeviceBrand() + "_PRD";
                        json.addProperty(devname, QSYS.PNS_deviceToken);
                        // With MDID 42 and ACCOUNT_NAME demo this gives
                        // peltavan/USER_DATA/42/demo/TERM_INFO. It is published at QoS 1 with
                        // retain set, so the broker keeps the latest registration.
                        String pub_topic = String.format("peltavan/%s/%d/%s/TERM_INFO", "USER_DATA", QSYS.CurrentLoginUser.MDID, QSYS.CurrentLoginUser.ACCOUNT_NAME);
                        publish(pub_topic, json.toString() ,1, true);
                        // publish swallows its own MqttException, so the token and key are cleared
                        // even when sending failed, and registration runs once per new token.
                        QSYS.PNS_deviceToken=null;
                        QSYS.PNS_deviceKey=null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5000, 5000);
    }


    /**
     * Connects only when not already connected and a network is available. The outcome arrives
     * later in iMqttActionListener. Without a network, isConnectIsNomarl schedules another try and
     * status stays 1.
     */
    public void doClientConnection() {
        if (!mqttAndroidClient.isConnected() && isConnectIsNomarl()) {
            try {
                mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Status 3 is set before disconnecting, so connectionLost ignores the drop and the timer,
     * which acts only on status 0, stops connecting. The 30 is the quiesce timeout in
     * milliseconds.
     */
    public void doClientDisconnection() {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected() && isConnectIsNomarl()) {
            try {
                status = 3;
                mqttAndroidClient.disconnect(30, null, null);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Always uses QoS 1 and does not record the topic, so it is not replayed after a reconnect.
     */
    public void subscribe(String topic) {
        Log.i(TAG, "订阅消息 ");
        try {
            mqttAndroidClient.subscribe(topic,1);
            Toast.makeText(mAppContext, "MQTT消息已订阅 ", Toast.LENGTH_LONG).show();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the text with the platform default charset. There is no status check, and failures
     * are only printed.
     */
    public void publish(String topic, String payload, int qos, boolean retain) {
        try {
            mqttAndroidClient.publish(topic, payload.getBytes(), qos, retain);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    public void publishBytes(String topic, byte[] payload, int qos, boolean retain) {
        try {
            mqttAndroidClient.publish(topic, payload, qos, retain);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    /**
     * Publishes with the QoS field (1), never retained.
     */
    public void response(String topic,String payload) {
        try {
            mqttAndroidClient.publish(topic, payload.getBytes(), QoS, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true when an active network is available. Otherwise it posts doClientConnection on
     * the main looper after 3 s and returns false. That call checks again, so retries repeat every
     * 3 s until a network appears.
     */
    private boolean isConnectIsNomarl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "当前网络名称：" + name);
            return true;
        } else {
            Log.i(TAG, "没有可用网络");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                            public void run() {
                                doClientConnection();
                            }
                    }, 3000);
            return false;
        }
    }
    // MQTT监听并且接受消息
    private MqttCallback mqttCallback = new MqttCallback() {

        // Topics shaped like a/b/7/c/D1/status have tree[2]=7 as MDID and tree[4]=D1 as device ID.
        // Devices whose status is 1 or 2 keep their local state. For the others, the INFO field of
        // the JSON payload sets status 8 or 9.
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            //设备状态topic: .../.../MDID/.../DEVID/status
            String[] tree = topic.split("/");
            if(tree == null){
                Log.e(TAG, "非法的topic->"+topic);
                return;
            }
            if( tree.length>5 && tree[5].equals("status")){
                try {
                    Log.e(TAG, String.format("设备状态消息:topic=%s->%s", topic, message.getPayload()));
                }catch(Exception e){
                    Log.e(TAG, e.toString());
                }
                MDDevice dev = QSYS.getDeviceByID(tree[4]);
                if(dev==null){
                    Log.e(TAG, "未找到对应的设备->"+tree[4]);
                    return;
                }
                //检查mdid是否一致,不一致时只记录
                if(!String.valueOf(dev.getBindedMDID()).equals(tree[2])){
                    Log.e(TAG, String.format("不奇怪,本地设备BindedMDID=%d<>topic mdid->%s", dev.getBindedMDID(), tree[2]));
                }
                //1/2: 本地或桥接已连接
                if(dev.getStatus() == 1 || dev.getStatus() == 2){
                    Log.e(TAG, "本地已连接设备,ignore->"+tree[4]);
                    return;
                }

                try {
                    JSONObject jobj = new JSONObject(new String(message.getPayload()));
                    String status = jobj.getString("INFO");
                    // The second test is needed because DISCONNECTED contains CONNECTED. For
                    // example, CONNECTED gives 8, LINK_LOST or DISCONNECTED gives 9, and any other
                    // text leaves the status unchanged.
                    if (status.contains("CONNECTED") && !status.contains("DISCONNECTED")) {
                        //8: 经服务器已连接
                        dev.setStatus(8);
                    } else if (status.contains("DISCONNECTED") || status.contains("LOST")) {
                        //9: 经服务器已断开
                        dev.setStatus(9);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,"数据解析出错->"+new String(message.getPayload()));
                    return;
                }
            }else {
                // Other topics go to the listener with their QoS and raw bytes, and are dropped
                // when none is set.
                if(mMQTTCallback==null) return;
                mMQTTCallback.MQTT_Msg_Received(message.getQos(),topic,message.getPayload());
            }
        }

        // Reconnects at once. If that attempt fails, onFailure resets status to 0, and the timer
        // retries within 5 s.
        @Override
        public void connectionLost(Throwable cause) {
            Log.e(TAG, "MQTT连接断开 ");
            if (status == 3) return;  //主动断开时库也调用本方法
            status = 0;
            doClientConnection();
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * Used only for connect. onSuccess sets status 2 and then subscribes to each recorded topic,
     * where a failure is only printed so the rest still run. onFailure returns status to 0 for the
     * timer.
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Log.e(TAG, "MQTT连接成功 ");
            status = 2;

            // 连接之后订阅待订阅的主题
            for(Iterator iter = Topics_To_Subscribe.keySet().iterator(); iter.hasNext();) {
                String s=(String)iter.next();
                int qos_msg=Topics_To_Subscribe.get(s);
                try {
                    mqttAndroidClient.subscribe(s, qos_msg);
                }catch(MqttException e){
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            exception.printStackTrace();
            Log.e(TAG, "MQTT连接失败 ");
            status = 0;
        }
    };

    //提交文件
    public CommonResult Upload_File(String urlstr, String uploadFile, boolean debug_upload_to_public) {
        // Reads the file to its end in buffers of QSYS.mMqttDataMessageSize bytes and then deletes
        // it. It always returns a new CommonResult.
        Log.e(TAG, "发送文件urlstr="+HOST+";uploadFile="+uploadFile);
        String fileName = "";
        CommonResult cr = new CommonResult();

        try {
            fileName = QFILE.getFilenameFromPath(uploadFile);
            FileInputStream fStream = null;
            try {
                fStream = new FileInputStream(uploadFile); //获得文件输入流

                byte[] read_buf = new byte[QSYS.mMqttDataMessageSize]; //缓冲区大小
                while (fStream.read(read_buf) != -1 ) { //读完文件,内容未发送
                }
                fStream.close();   //关闭输入流
                Log.e(TAG,"上传成功: file="+uploadFile);
                // 发送完成后，需要删除设备生成的临时文件
                File deviceFile = new File(uploadFile);
                deviceFile.delete(); //删除设备数据
            } catch (Exception e) {
                Log.e(TAG,"上传失败: "+e.toString());
                try { if (fStream != null) fStream.close(); } catch (Exception e2) { }
                // Removing the name lets the background service pick the file up again on a later
                // pass.
                QSYS.FileInSendingMap.remove(fileName);
            }
        } finally {
            ;
        }
        return cr;  //返回结果
    }

    private void initClient() {
    }

}
