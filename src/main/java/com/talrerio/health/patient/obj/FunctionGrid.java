/*
 * Pairs a layout resource id and a title color id with one Function for a grid cell, and converts
 * the three to and from JSON.
 */
package com.talrerio.health.patient.obj;

import org.json.JSONException;
import org.json.JSONObject;

public final class FunctionGrid {
	private int layoutId;
	private int titleColorId;
	private Function function;

	public FunctionGrid() {

	}

	public FunctionGrid(JSONObject json) {
		// Missing ids default to zero.
		this.layoutId = json.optInt("layoutId", 0);
		this.titleColorId = json.optInt("titleColorId", 0);
		// The nested Function is built only when the function key holds an object; otherwise it
		// stays null and toJSONObject omits it.
		JSONObject f = json.optJSONObject("function");
		if (null != f) {
			this.function = new Function(f);
		}
	}

	public final int getLayoutId() {
		return layoutId;
	}

	public final void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public final int getTitleColorId() {
		return titleColorId;
	}

	public final void setTitleColorId(int titleColorId) {
		this.titleColorId = titleColorId;
	}

	public final Function getFunction() {
		return function;
	}

	public final void setFunction(Function function) {
		this.function = function;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("layoutId", this.layoutId);
			if (null != this.function) {
				json.put("function", this.function.toJSONObject());
			}
			json.put("titleColorId", this.titleColorId);
		} catch (JSONException e) {
		}
		return json;
	}
}
