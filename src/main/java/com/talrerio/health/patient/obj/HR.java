/*
 * Holds one heart-rate reading and converts it to and from a JSON mapping keyed id, time,
 * runningNumber and data, with the rate stored under data. For each source element, the build
 * methods copy those four keys, with zero defaults, into a fresh object and then construct the
 * reading from it. getMapping writes the same keys back.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HR测量数据项。
 * 
 */
public final class HR extends HealthIndex {
	/**
	 * 主键。
	 */
	private int id;
	/**
	 * 测量时间。
	 */
	private long time;
	/**
	 * 流水编号。
	 */
	private long runningNumber;
	/**
	 * 心率数值。
	 */
	private int rate;

	public HR(JSONObject mapping) {
		super(mapping);
		if (null != mapping) {
			this.id = mapping.optInt("id", 0);
			this.time = mapping.optLong("time", 0);
			this.runningNumber = mapping.optLong("runningNumber", 0L);
			// optInt truncates a fractional value, so a data of 72.9 gives a rate of 72, and a
			// numeric string such as "72" is parsed to 72.
			this.rate = mapping.optInt("data", 0);
		}
	}

	public static List<HR> build(JSONArray dataArray) {
		List<JSONObject> dataList = new ArrayList<>();
		int length = 0;
		if (null != dataArray) {
			length = dataArray.length();
		}
		for (int i = 0; i < length; i++) {
			dataList.add(dataArray.optJSONObject(i));
		}
		// The array overload only unpacks elements and relies on the list overload for the
		// conversion.
		return build(dataList);
	}

	public static List<HR> build(List<JSONObject> dataList) {
		List<HR> hrs = new ArrayList<>();
		if (null != dataList) {
			for (JSONObject json : dataList) {
				// Any key besides the four copied here is dropped before the constructor sees it.
				JSONObject mapping = new JSONObject();
				try {
					mapping.put("id", json.optInt("id", 0));
					mapping.put("time", json.optLong("time", 0));
					mapping.put("runningNumber", json.optLong("runningNumber", 0));
					mapping.put("data", json.optInt("data", 0));
				} catch (JSONException e) {

				}
				hrs.add(new HR(mapping));
			}
		}
		return hrs;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final long getTime() {
		return time;
	}

	public final void setTime(long time) {
		this.time = time;
	}

	public final long getRunningNumber() {
		return runningNumber;
	}

	public final void setRunningNumber(long runningNumber) {
		this.runningNumber = runningNumber;
	}

	public final int getRate() {
		return rate;
	}

	public final void setRate(int rate) {
		this.rate = rate;
	}

	@Override
	public JSONObject getMapping() {
		JSONObject mapping = new JSONObject();
		try {
			mapping.put("id", this.id);
			mapping.put("time", this.time);
			mapping.put("runningNumber", this.runningNumber);
			mapping.put("data", this.rate);
		} catch (JSONException e) {
			
		}
		return mapping;
	}

	@Override
	public String getCode() {
		return "HR";
	}

}
