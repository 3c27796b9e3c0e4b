package com.talrerio.health.patient.obj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天参与者（患者、医生或群组），以 "id" 和 "type" 存为JSON。
 */
public class IMUser {

	/**
	 * 参与者类型。
	 */
	public enum Type {
		Patient, Doctor, Group
	}

	/**
	 * 聊天服务中的用户ID或群组ID。
	 */
	private String id;
	private Type type;

	public IMUser() {
	}

	public IMUser(String id, Type type) {
		this.id = id;
		this.type = type;
	}

	/**
	 * A null input gives null. An absent or blank "type" leaves the type null; any other value
	 * must be an enum name, or valueOf throws IllegalArgumentException.
	 */
	public static IMUser fromJSONObject(JSONObject json) {
		if (null == json) {
			return null;
		}
		IMUser user = new IMUser();
		user.setId(json.optString("id", ""));
		String typeString = json.optString("type", "");
		if (0 != typeString.trim().length()) {
			user.setType(Type.valueOf(typeString));
		}
		return user;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Uses the keys fromJSONObject reads. A null type leaves the key out.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			if (null != this.type) {
				json.put("type", this.type.toString());
			}
		} catch (JSONException e) {
		}
		return json;
	}
}
