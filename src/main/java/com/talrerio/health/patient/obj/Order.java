/*
 * Holds a payment order for a doctor's service: subject, body, doctor id, the service expiry time,
 * the fee and a status. It can be built from a JSON object and written back to one with the same
 * keys.
 */
package com.talrerio.health.patient.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    /**
     * 订单状态
     */
    public static enum OrderStatus {
        PAYING,
        PAID,
        CLOSED
    }

    private String id;

    private String subject;

    private String body;

    private String doctorId;

    private long doctorServiceExpireTime;

    private double fee;

    private OrderStatus orderStatus;

    public Order(){

    }

    /**
     * Missing strings become "", and missing numbers give 0. A missing status defaults to CLOSED,
     * but any text other than PAYING, PAID or CLOSED makes valueOf throw IllegalArgumentException.
     */
    public Order(JSONObject json){
        id = json.optString("id", "");
        subject = json.optString("subject", "");
        body = json.optString("body", "");
        doctorId = json.optString("doctorId", "");
        doctorServiceExpireTime = json.optLong("doctorServiceExpireTime", 0);
        fee = json.optDouble("fee", 0);
        orderStatus = OrderStatus.valueOf(json.optString("orderStatus", OrderStatus.CLOSED.toString()));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public long getDoctorServiceExpireTime() {
        return doctorServiceExpireTime;
    }

    public void setDoctorServiceExpireTime(long doctorServiceExpireTime) {
        this.doctorServiceExpireTime = doctorServiceExpireTime;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * org.json rejects a NaN or infinite fee with JSONException. That exception is swallowed, so
     * "orderStatus" would then be missing from the result and read back as CLOSED.
     */
    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("subject", subject);
            json.put("body", body);
            json.put("doctorId", doctorId);
            json.put("doctorServiceExpireTime", doctorServiceExpireTime);
            json.put("fee", fee);
            // The empty constructor leaves orderStatus unset; it is then left out, and the JSON
            // constructor reads it back as CLOSED.
            json.put("orderStatus", orderStatus != null ? orderStatus.toString() : null);
        } catch (JSONException ignored) {

        }
        return json;
    }

}
