/*
 * Base listener whose empty handler subclasses override to receive MQTT QoS, topic and payload.
 */
package com.peltavan.mhome;

public abstract class MMQTT_CB {
    public void MQTT_Msg_Received(int qos, String topic, byte[] message){}
}
