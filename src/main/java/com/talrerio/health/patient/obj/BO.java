/*
 * Holds one blood-oxygen reading with id, time, running number and the measured value, which is
 * stored under the key data. Unlike BMI and BP, build maps raw records one to one: it copies four
 * fields into a fresh mapping and hands it to the constructor. The constructor reads those fields
 * back, defaulting to 0. getMapping writes the same four keys, so a reading survives a round trip
 * through JSON.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类名称：BO<br>
 * 类描述：血氧。<br>
 * 
 */
public final class BO extends HealthIndex {

    private int id;
    private long time;
    private long runningNumber;
    private double oxgen;

    /**
     * 构造方法。
     * 
     * @param mapping
     *           映像关系。
     */
    public BO(JSONObject mapping) {
        super(mapping);
        if (mapping != null) {
            id = mapping.optInt("id", 0);
            time = mapping.optLong("time", 0L);
            runningNumber = mapping.optLong("runningNumber", 0L);
            // The measured value is read from the key data, not from a key named after the field;
            // it is 0 if that key is missing or not numeric.
            oxgen = mapping.optDouble("data", 0d);
        }
    }

    /**
     * 通过原始数据数组生成BO数据列表。
     * 
     * @param dataArray
     *           原始数据数组。
     * @return BO数据列表。
     */
    public static List<BO> build(JSONArray dataArray) {
        List<JSONObject> dataList = new ArrayList<JSONObject>();
        int dataCount = dataArray != null ? dataArray.length() : 0;
        for (int i = 0; i < dataCount; i++) {
            dataList.add(dataArray.optJSONObject(i));
        }
        return BO.build(dataList);
    }

    /**
     * 通过原始数据列表生成BO数据列表。
     * 
     * @param dataList
     *           原始数据列表。
     * @return BO数据列表。
     */
    public static List<BO> build(List<JSONObject> dataList) {
        // A null list gives an empty result; otherwise the output has exactly one reading per
        // input record, in the same order.
        List<BO> bos = new ArrayList<BO>();
        if (dataList != null) {
            for (JSONObject dataItem : dataList) {
                JSONObject mapping = new JSONObject();
                try {
                    // Only these four keys are copied; itemCode and any other field in the record
                    // are dropped.
                    mapping.put("id", dataItem.optInt("id", 0));
                    mapping.put("time", dataItem.optLong("time", 0L));
                    mapping.put("runningNumber", dataItem.optLong("runningNumber", 0L));
                    mapping.put("data", dataItem.optDouble("data", 0d));
                } catch (JSONException e) {
                }
                bos.add(new BO(mapping));
            }
        }
        return bos;
    }

    /**
     * 获取id。
     * 
     * @return id。
     */
    public final int getId() {
        return id;
    }

    /**
     * 设置id。
     * 
     * @param id
     *           id。
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * 获取测量时刻。
     * 
     * @return 测量时刻。
     */
    public final long getTime() {
        return time;
    }

    /**
     * 设置测量时刻。
     * 
     * @param time
     *           测量时刻。
     */
    public final void setTime(long time) {
        this.time = time;
    }

    /**
     * 获取流水号。
     * 
     * @return 流水号。
     */
    public final long getRunningNumber() {
        return runningNumber;
    }

    /**
     * 设置流水号。
     * 
     * @param runningNumber
     *           流水号。
     */
    public final void setRunningNumber(long runningNumber) {
        this.runningNumber = runningNumber;
    }

    /**
     * 获取血氧。
     * 
     * @return 血氧。
     */
    public final double getOxgen() {
        return oxgen;
    }

    /**
     * 设置血氧。
     * 
     * @param oxgen
     *           血氧。
     */
    public final void setOxgen(double oxgen) {
        this.oxgen = oxgen;
    }

    /**
     * 生成数据消息的映像关系。
     * 
     * @return 数据消息的映像关系。
     */
    @Override
    public JSONObject getMapping() {
        JSONObject mapping = new JSONObject();
        try {
            mapping.put("id", id);
            mapping.put("time", time);
            mapping.put("runningNumber", runningNumber);
            // Written back under data, the key the constructor reads, so new BO(b.getMapping())
            // gives the same oxgen.
            mapping.put("data", oxgen);
        } catch (JSONException e) {
        }
        return mapping;
    }

    /**
     * 获取健康指标代码。
     * 
     * @return 健康指标代码。
     */
    @Override
    public String getCode() {
        return "BO";
    }
}
