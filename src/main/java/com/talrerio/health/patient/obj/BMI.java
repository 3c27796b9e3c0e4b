/*
 * Holds one body-mass reading: weight, height, the bmi value, id, time and running number, read
 * from and written back to a flat JSON mapping under those keys. build turns raw records into
 * readings by taking them three at a time and routing each record by its itemCode. TZ supplies
 * weight, SG supplies height, and the BMI record supplies the bmi value together with id, time and
 * runningNumber. getMapping writes the keys the constructor reads, so a reading survives a round
 * trip through JSON.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类名称：BMI<br>
 * 类描述：BMI。<br>
 * 
 */
public final class BMI extends HealthIndex {

    private int id;
    private long time;
    private long runningNumber;
    private double height;
    private double weight;
    private double bmi;

    /**
     * 构造方法。
     * 
     * @param mapping
     *           映像关系。
     */
    public BMI(JSONObject mapping) {
        super(mapping);
        // A null mapping leaves every field at 0, and each key that is missing or not numeric
        // falls back to 0 on its own.
        if (mapping != null) {
            id = mapping.optInt("id", 0);
            time = mapping.optLong("time", 0L);
            runningNumber = mapping.optLong("runningNumber", 0L);
            height = mapping.optDouble("height", 0d);
            weight = mapping.optDouble("weight", 0d);
            bmi = mapping.optDouble("bmi", 0d);
        }
    }

    /**
     * 通过原始数据数组生成BMI数据列表。
     * 
     * @param dataArray
     *           原始数据数组。
     * @return BMI数据列表。
     */
    public static List<BMI> build(JSONArray dataArray) {
        // Copies the array into a list so that both overloads share the grouping below; a null
        // array gives an empty result.
        List<JSONObject> dataList = new ArrayList<JSONObject>();
        int dataCount = dataArray != null ? dataArray.length() : 0;
        for (int i = 0; i < dataCount; i++) {
            dataList.add(dataArray.optJSONObject(i));
        }
        return BMI.build(dataList);
    }

    /**
     * 通过原始数据列表生成BMI数据列表。
     * 
     * @param dataList
     *           原始数据列表。
     * @return BMI数据列表。
     */
    public static List<BMI> build(List<JSONObject> dataList) {
        List<BMI> bmis = new ArrayList<BMI>();
        int dataCount = dataList != null ? dataList.size() : 0;
        // Records come in consecutive groups of three and a trailing partial group is dropped: 7
        // records give 7 / 3 = 2 readings, and the 7th record is ignored.
        int itemCount = dataCount / 3;
        // Reused for each group and cleared before it is filled. Keys are itemCode values, so when
        // two records in a group share a code only the later one is kept, and the field of the
        // code left without a record stays 0.
        Map<String, JSONObject> temp = new HashMap<String, JSONObject>(3);
        for (int i = 0; i < itemCount; i++) {
            JSONObject dataItem1 = dataList.get(i * 3);
            JSONObject dataItem2 = dataList.get(i * 3 + 1);
            JSONObject dataItem3 = dataList.get(i * 3 + 2);
            temp.clear();
            temp.put(dataItem1.optString("itemCode", ""), dataItem1);
            temp.put(dataItem2.optString("itemCode", ""), dataItem2);
            temp.put(dataItem3.optString("itemCode", ""), dataItem3);
            JSONObject mapping = new JSONObject();
            try {
                for (String itemCode : temp.keySet()) {
                    JSONObject dataItem = temp.get(itemCode);
                    // Codes are matched ignoring case, so "tz" works too; records with any other
                    // code contribute nothing.
                    if ("TZ".equalsIgnoreCase(itemCode)) {
                        mapping.put("weight", dataItem.optDouble("data", 0d));
                    } else if ("SG".equalsIgnoreCase(itemCode)) {
                        mapping.put("height", dataItem.optDouble("data", 0d));
                    } else if ("BMI".equalsIgnoreCase(itemCode)) {
                        mapping.put("bmi", dataItem.optDouble("data", 0d));
                        // id, time and runningNumber come only from the BMI record, so a group
                        // without one gets 0 for all three.
                        mapping.put("id", dataItem.optInt("id", 0));
                        mapping.put("time", dataItem.optLong("time", 0L));
                        mapping.put("runningNumber", dataItem.optLong("runningNumber", 0L));
                    }
                }
            } catch (JSONException e) {
            }
            // Every group yields a reading, even one whose codes matched nothing, which comes out
            // all zeros. JSONObject.put throws for NaN or infinite doubles; the empty catch stops
            // filling at that key, and the partly filled mapping still becomes a reading.
            bmis.add(new BMI(mapping));
        }
        return bmis;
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
     * 获取身高。
     * 
     * @return 身高。
     */
    public final double getHeight() {
        return height;
    }

    /**
     * 设置身高。
     * 
     * @param height
     *           身高。
     */
    public final void setHeight(double height) {
        this.height = height;
    }

    /**
     * 获取体重。
     * 
     * @return 体重。
     */
    public final double getWeight() {
        return weight;
    }

    /**
     * 设置体重。
     * 
     * @param weight
     *           体重。
     */
    public final void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * 获取BMI。
     * 
     * @return BMI。
     */
    public final double getBmi() {
        return bmi;
    }

    /**
     * 设置BMI。
     * 
     * @param bmi
     *           BMI。
     */
    public final void setBmi(double bmi) {
        this.bmi = bmi;
    }

    /**
     * 生成数据消息的映像关系。
     * 
     * @return 数据消息的映像关系。
     */
    @Override
    public JSONObject getMapping() {
        // Writes the same six keys the constructor reads, so new BMI(b.getMapping()) reproduces
        // b's values.
        JSONObject mapping = new JSONObject();
        try {
            mapping.put("id", id);
            mapping.put("time", time);
            mapping.put("runningNumber", runningNumber);
            mapping.put("height", height);
            mapping.put("weight", weight);
            mapping.put("bmi", bmi);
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
        return "BMI";
    }
}
