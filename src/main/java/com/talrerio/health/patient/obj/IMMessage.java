package com.talrerio.health.patient.obj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待发送的聊天消息（文字、图片或语音）及其路由，以JSON存入发送任务表。
 */
public class IMMessage {

	/**
	 * 消息类型。
	 */
	public enum Type {
		Text, Image, Voice
	}

	/**
	 * 发送状态，按枚举名存储。Created 表示发送成功。
	 */
	public enum Status {
		Inited, InProgress, Created, Failed
	}

	private Type type;
	/**
	 * 文字内容。
	 */
	private String text;
	/**
	 * 图片或语音的本地文件路径。
	 */
	private String filePath;
	/**
	 * 文件大小（字节）。
	 */
	private long fileSize;
	/**
	 * 语音时长（毫秒）。
	 */
	private int voiceLength;
	/**
	 * 发送者与接收者。
	 */
	private IMRoute route;

	public IMMessage() {
	}

	/**
	 * Reads the keys toJSONObject writes. An absent or blank "type" leaves the type null, and an
	 * absent "route" leaves the route null.
	 */
	public static IMMessage fromJSONObject(JSONObject json) {
		IMMessage message = new IMMessage();
		String typeString = json.optString("type", "");
		if (0 != typeString.trim().length()) {
			message.setType(Type.valueOf(typeString));
		}
		message.setText(json.optString("text", null));
		message.setFilePath(json.optString("filePath", null));
		message.setFileSize(json.optLong("fileSize", 0L));
		message.setVoiceLength(json.optInt("voiceLength", 0));
		JSONObject routeJson = json.optJSONObject("route");
		if (null != routeJson) {
			message.setRoute(IMRoute.fromJSONObject(routeJson));
		}
		return message;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public IMRoute getRoute() {
		return route;
	}

	public void setRoute(IMRoute route) {
		this.route = route;
	}

	/**
	 * Null fields are left out. The route is written through IMRoute.toJSONObject, which needs
	 * both sender and receiver.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			if (null != this.type) {
				json.put("type", this.type.toString());
			}
			json.put("text", this.text);
			json.put("filePath", this.filePath);
			json.put("fileSize", this.fileSize);
			json.put("voiceLength", this.voiceLength);
			if (null != this.route) {
				json.put("route", this.route.toJSONObject());
			}
		} catch (JSONException e) {
		}
		return json;
	}
}
