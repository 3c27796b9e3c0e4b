/*
 * Describes a configurable function entry: a target Activity with an optional argument Bundle, a
 * title and image given as text or resource ids, a parent id, and flags for default, selectable
 * and visible. The JSON constructor and toJSONObject use the same keys. The two private helpers
 * translate the target Bundle to a nested JSON object and back. buildJSONArray and fromJSONArray
 * apply these conversions to whole lists.
 */
package com.talrerio.health.patient.obj;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Function {
	private String id;
	/**
	 * Set to true by setImageId and otherwise read from JSON, so a zero image id can be told apart
	 * from one that was never set; titleIdSetted works the same way with setTitleId.
	 */
	private boolean imageIdSetted;
	private boolean titleIdSetted;
	/**
	 * 定义功能的目的地Activity名称。
	 */
	private String targetName;
	private String title;
	private int imageId;
	private int titleId;
	/**
	 * Serialized as a nested JSON object of its key-value pairs and rebuilt by json2Bundle.
	 */
	private Bundle targetBundle;
	private String dataLoadUrl;
	private String dataId;
	private String data;
	private String parentId;
	private boolean useAsDefault = false;
	private boolean selectable = false;
	private boolean visible = false;

	public Function() {

	}

	public Function(JSONObject json) {
		this.id = json.optString("id", "");
		this.imageIdSetted = json.optBoolean("imageIdSetted", false);
		this.titleIdSetted = json.optBoolean("titleIdSetted", false);
		this.targetName = json.optString("targetName", "");
		this.title = json.optString("title", "");
		this.titleId = json.optInt("titleId", 0);
		this.imageId = json.optInt("imageId", 0);
		this.parentId = json.optString("parentId", "");
		this.useAsDefault = json.optBoolean("useAsDefault", false);
		this.selectable = json.optBoolean("selectable", false);
		this.visible = json.optBoolean("visible", false);
		this.dataLoadUrl = json.optString("dataLoadUrl", "");
		this.dataId = json.optString("dataId", "");
		// The fallback is the still-null field, so a missing data key leaves data null, while the
		// other missing strings become empty.
		this.data = json.optString("data", this.data);
		JSONObject tb = json.optJSONObject("targetBundle");
		if (null != tb) {
			// Only an object value is converted; a missing or non-object targetBundle leaves the
			// field null.
			this.targetBundle = json2Bundle(tb);
		}
	}

	public static final JSONArray buildJSONArray(List<Function> functions) {
		JSONArray array = new JSONArray();
		if (null != functions) {
			for (Function f : functions) {
				array.put(f.toJSONObject());
			}
		}
		return array;
	}

	public static final List<Function> fromJSONArray(JSONArray array) {
		List<Function> functions = new ArrayList<Function>();
		if (null != array) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = array.optJSONObject(i);
				// Elements are converted in array order, so the list keeps the order that
				// buildJSONArray wrote.
				functions.add(new Function(json));
			}
		}
		return functions;
	}

	public final boolean isImageIdSetted() {
		return imageIdSetted;
	}

	public final String getTargetName() {
		return targetName;
	}

	public final void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final int getImageId() {
		return imageId;
	}

	public final void setImageId(int imageId) {
		this.imageId = imageId;
		// Calling the setter, even with zero, marks the image id as explicitly set.
		this.imageIdSetted = true;
	}

	public final int getTitleId() {
		return titleId;
	}

	public final void setTitleId(int titleId) {
		this.titleId = titleId;
		this.titleIdSetted = true;
	}

	public final Bundle getTargetBundle() {
		return targetBundle;
	}

	public final void setTargetBundle(Bundle targetBundle) {
		this.targetBundle = targetBundle;
	}

	/**
	 * 是否作为默认选中。
	 */
	public final boolean isUseAsDefault() {
		return useAsDefault;
	}

	public final void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	/**
	 * 用此URL加载Function。
	 */
	public final String getDataLoadUrl() {
		return dataLoadUrl;
	}

	public final void setDataLoadUrl(String dataLoadUrl) {
		this.dataLoadUrl = dataLoadUrl;
	}

	/**
	 * 从此数据Id加载Function。
	 */
	public final String getDataId() {
		return dataId;
	}

	public final void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getParentId() {
		return parentId;
	}

	public final void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public final boolean isSelectable() {
		return selectable;
	}

	public final void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isTitleIdSetted() {
		return titleIdSetted;
	}

	public final String getData() {
		return data;
	}

	public final void setData(String data) {
		this.data = data;
	}

	public final JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("imageIdSetted", this.imageIdSetted);
			json.put("titleIdSetted", this.titleIdSetted);
			json.put("targetName", this.targetName);
			json.put("title", this.title);
			json.put("titleId", this.titleId);
			json.put("imageId", this.imageId);
			json.put("useAsDefault", this.useAsDefault);
			json.put("selectable", this.selectable);
			json.put("visible", this.visible);
			// Null optional strings are left out. The JSON constructor reads them back as empty
			// strings, except data, which stays null.
			if (null != this.parentId) {
				json.put("parentId", this.parentId);
			}
			if (null != this.targetBundle) {
				JSONObject tb = bundle2JSONObject(this.targetBundle);
				json.put("targetBundle", tb);
			}
			if (null != this.dataLoadUrl) {
				json.put("dataLoadUrl", this.dataLoadUrl);
			}
			if (null != this.dataId) {
				json.put("dataId", this.dataId);
			}
			if (null != this.data) {
				json.put("data", this.data);
			}
		} catch (JSONException e) {

		}
		return json;
	}

	private JSONObject bundle2JSONObject(Bundle bundle) {
		JSONObject json = new JSONObject();
		try {
			// Each Bundle value is stored as-is under its key; a put that throws stops the loop
			// and returns the keys copied so far.
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				json.put(key, value);
			}
		} catch (JSONException e) {
		}
		return json;
	}

	private Bundle json2Bundle(JSONObject json) {
		Bundle bundle = new Bundle();
		Iterator<?> iterator = json.keys();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			Object value = json.opt(key);
			if (null != value) {
				// Integer, Double, Float, Short and Long keep their numeric type. Anything else,
				// such as a Boolean, a nested object or JSONObject.NULL, is stored in its string
				// form, so true becomes the text "true".
				if (value instanceof Integer) {
					bundle.putInt(key, ((Integer) value).intValue());
				} else if (value instanceof Double) {
					bundle.putDouble(key, ((Double) value).doubleValue());
				} else if (value instanceof Float) {
					bundle.putFloat(key, ((Float) value).floatValue());
				} else if (value instanceof Short) {
					bundle.putShort(key, ((Short) value).shortValue());
				} else if (value instanceof Long) {
					bundle.putLong(key, ((Long) value).longValue());
				} else {
					bundle.putString(key, value.toString());
				}
			}
		}
		return bundle;
	}
}
