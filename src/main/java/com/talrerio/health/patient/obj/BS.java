/*
 * Holds one blood-sugar reading and converts it to and from a JSON mapping keyed id, time,
 * runningNumber, data and itemCode. The build methods copy those five keys, with defaults, into a
 * fresh object for each source element, and the constructor then reads that object. getMapping
 * writes the same keys back. getItemCodeText turns the stage code into a display label.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BS血糖数据项。
 * 
 */
public final class BS extends HealthIndex {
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
	 * 血糖值。
	 */
	private double sugar;
	/**
	 * 测量阶段代码（XT1～XT6）。
	 */
	private String itemCode;

	/**
	 * A null mapping leaves every field at its Java default, so itemCode stays null; otherwise
	 * missing keys give zero or an empty code.
	 */
	public BS(JSONObject mapping) {
		super(mapping);
		if (null != mapping) {
			this.id = mapping.optInt("id", 0);
			this.time = mapping.optLong("time", 0);
			this.runningNumber = mapping.optLong("runningNumber", 0L);
			this.sugar = mapping.optDouble("data", 0.0d);
			this.itemCode = mapping.optString("itemCode", "");
		}
	}

	public static List<BS> build(JSONArray dataArray) {
		List<JSONObject> dataList = new ArrayList<>();
		int length = 0;
		if (null != dataArray) {
			length = dataArray.length();
		}
		for (int i = 0; i < length; i++) {
			dataList.add(dataArray.optJSONObject(i));
		}
		return build(dataList);
	}

	public static List<BS> build(List<JSONObject> dataList) {
		List<BS> bsList = new ArrayList<>();
		if (null != dataList) {
			for (JSONObject json : dataList) {
				// Keys other than these five are dropped, and optDouble reads a numeric string
				// such as "5.6" under data as 5.6.
				JSONObject mapping = new JSONObject();
				try {
					mapping.put("id", json.optInt("id", 0));
					mapping.put("time", json.optLong("time", 0));
					mapping.put("runningNumber", json.optLong("runningNumber", 0));
					mapping.put("data", json.optDouble("data", 0.0d));
					mapping.put("itemCode", json.optString("itemCode", ""));
				} catch (JSONException e) {

				}
				bsList.add(new BS(mapping));
			}
		}
		return bsList;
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

	public final double getSugar() {
		return sugar;
	}

	public final void setSugar(double sugar) {
		this.sugar = sugar;
	}

	public final String getItemCode() {
		return itemCode;
	}

	public final void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public final String getItemCodeText() {
		// Matching ignores case, so xt1 and XT1 give the same label. XT1 to XT6 mean before and
		// after breakfast, lunch and dinner, and a null or unknown code yields an empty string.
		if ("XT1".equalsIgnoreCase(this.itemCode)) {
			return "早餐前";
		} else if ("XT2".equalsIgnoreCase(this.itemCode)) {
			return "早餐后";
		} else if ("XT3".equalsIgnoreCase(this.itemCode)) {
			return "午餐前";
		} else if ("XT4".equalsIgnoreCase(this.itemCode)) {
			return "午餐后";
		} else if ("XT5".equalsIgnoreCase(this.itemCode)) {
			return "晚餐前";
		} else if ("XT6".equalsIgnoreCase(this.itemCode)) {
			return "晚餐后";
		}
		return "";
	}

	@Override
	public JSONObject getMapping() {
		JSONObject mapping = new JSONObject();
		try {
			mapping.put("id", this.id);
			mapping.put("time", this.time);
			mapping.put("runningNumber", this.runningNumber);
			// The sugar value goes under data, the key the constructor reads it from.
			mapping.put("data", this.sugar);
			mapping.put("itemCode", this.itemCode);
		} catch (JSONException e) {

		}
		return mapping;
	}

	@Override
	public String getCode() {
		return "BS";
	}

}
