/*
 * Pairs the sender and receiver users of an instant message and maps them to and from a JSON
 * object with "sender" and "receiver" keys. Each side is converted by IMUser's own fromJSONObject
 * and toJSONObject.
 */
package com.talrerio.health.patient.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class IMRoute {

    /**
     * 发送者信息
     */
    private IMUser sender;

    /**
     * 接收者信息
     */
    private IMUser receiver;

    public IMRoute() {
    }

    public IMRoute(IMUser sender, IMUser receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }

    /**
     * Each side is read with optJSONObject, so a missing or non-object key passes null into
     * IMUser.fromJSONObject.
     */
    public static IMRoute fromJSONObject(JSONObject json){
        JSONObject s = json.optJSONObject("sender");
        JSONObject r = json.optJSONObject("receiver");
        IMUser sender = IMUser.fromJSONObject(s);
        IMUser receiver = IMUser.fromJSONObject(r);
        IMRoute route = new IMRoute(sender, receiver);
        return route;
    }

    /**
     * 获取发送者信息
     *
     * @return
     */
    public IMUser getSender() {
        return sender;
    }

    /**
     * 设置发送者信息
     *
     * @param sender 发送者信息
     */
    public void setSender(IMUser sender) {
        this.sender = sender;
    }

    /**
     * 获取接收者信息
     *
     * @return
     */
    public IMUser getReceiver() {
        return receiver;
    }

    /**
     * 设置接收者信息
     *
     * @param receiver 接收者信息
     */
    public void setReceiver(IMUser receiver) {
        this.receiver = receiver;
    }

    /**
     * Both sender and receiver must be set before calling, because each one's toJSONObject is
     * called directly.
     */
    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();
        try {
            json.put("sender", sender.toJSONObject());
            json.put("receiver", receiver.toJSONObject());
        } catch (JSONException ignored) {

        }
        return json;
    }
}
