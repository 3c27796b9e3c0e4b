/*
 * Holds one blood-pressure reading with ssy, szy and mb values plus id, time and running number,
 * read from and written to a flat JSON mapping under those keys. build groups raw records three at
 * a time and routes each record by its itemCode, ignoring case. MB, SSY and SZY fill the matching
 * fields, and only the SZY record supplies id, time and runningNumber. All three values are read
 * as ints, so a fractional data value is truncated.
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
 * 类名称：BP<br>
 * 类描述：血压。<br>
 * 
 */
public final class BP extends HealthIndex {

    private int id;
    private long time;
    private long runningNumber;
    private int ssy;
    private int szy;
    private int mb;

    /**
     * 构造方法。
     * 
     * @param mapping
     *           映像关系。
     */
    public BP(JSONObject mapping) {
        super(mapping);
        if (mapping != null) {
            id = mapping.optInt("id", 0);
            time = mapping.optLong("time", 0L);
            runningNumber = mapping.optLong("runningNumber", 0L);
            // ssy, szy and mb are ints; a missing or non-numeric value gives 0.
            ssy = mapping.optInt("ssy", 0);
            szy = mapping.optInt("szy", 0);
            mb = mapping.optInt("mb", 0);
        }
    }

    /**
     * 通过原始数据数组生成BP数据列表。
     * 
     * @param dataArray
     *           原始数据数组。
     * @return BP数据列表。
     */
    public static List<BP> build(JSONArray dataArray) {
        List<JSONObject> dataList = new ArrayList<JSONObject>();
        int dataCount = dataArray != null ? dataArray.length() : 0;
        for (int i = 0; i < dataCount; i++) {
            dataList.add(dataArray.optJSONObject(i));
        }
        return BP.build(dataList);
    }

    /**
     * 通过原始数据列表生成BP数据列表。
     * 
     * @param dataList
     *           原始数据列表。
     * @return BP数据列表。
     */
    public static List<BP> build(List<JSONObject> dataList) {
        List<BP> bps = new ArrayList<BP>();
        int dataCount = dataList != null ? dataList.size() : 0;
        // A trailing partial group is dropped: 10 records give 10 / 3 = 3 readings, and the 10th
        // record is ignored.
        int itemCount = dataCount / 3;
        // Cleared for each group; when two records in a group share an itemCode only the later one
        // is kept, leaving the field of the missing code at 0.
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
                    if ("MB".equalsIgnoreCase(itemCode)) {
                        // optInt truncates fractional data, so 72.9 is stored as 72.
                        mapping.put("mb", dataItem.optInt("data", 0));
                    } else if ("SSY".equalsIgnoreCase(itemCode)) {
                        mapping.put("ssy", dataItem.optInt("data", 0));
                    } else if ("SZY".equalsIgnoreCase(itemCode)) {
                        mapping.put("szy", dataItem.optInt("data", 0));
                        // Only the SZY record supplies id, time and runningNumber; a group without
                        // one gets 0 for all three.
                        mapping.put("id", dataItem.optInt("id", 0));
                        mapping.put("time", dataItem.optLong("time", 0L));
                        mapping.put("runningNumber", dataItem.optLong("runningNumber", 0L));
                    }
                }
            } catch (JSONException e) {
            }
            // Every group yields a reading, even one whose codes matched nothing, which comes out
            // all zeros.
            bps.add(new BP(mapping));
        }
        return bps;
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
     *           时间。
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
     * 获取收缩压。
     * 
     * @return 收缩压。
     */
    public final int getSsy() {
        return ssy;
    }

    /**
     * 设置收缩压。
     * 
     * @param ssy
     *           收缩压。
     */
    public final void setSsy(int ssy) {
        this.ssy = ssy;
    }

    /**
     * 获取舒张压。
     * 
     * @return 舒张压。
     */
    public final int getSzy() {
        return szy;
    }

    /**
     * 设置舒张压。
     * 
     * @param szy
     *           舒张压。
     */
    public final void setSzy(int szy) {
        this.szy = szy;
    }

    /**
     * 获取脉搏。
     * 
     * @return 脉搏。
     */
    public final int getMb() {
        return mb;
    }

    /**
     * 设置脉搏。
     * 
     * @param mb
     *           脉搏。
     */
    public final void setMb(int mb) {
        this.mb = mb;
    }

    /**
     * 生成数据消息的映像关系。
     * 
     * @return 数据消息的映像关系。
     */
    @Override
    public JSONObject getMapping() {
        // Uses the same keys the constructor reads, so new BP(bp.getMapping()) reproduces bp's
        // values.
        JSONObject mapping = new JSONObject();
        try {
            mapping.put("id", id);
            mapping.put("time", time);
            mapping.put("runningNumber", runningNumber);
            mapping.put("ssy", ssy);
            mapping.put("szy", szy);
            mapping.put("mb", mb);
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
        return "BP";
    }
}
