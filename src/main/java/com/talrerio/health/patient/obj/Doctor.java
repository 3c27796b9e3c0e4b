/*
 * Represents a doctor account, adding profile details and an order id to the fields inherited from
 * AppUser, and converts it to and from JSON. fromJSONObject reads an object into a Doctor, using
 * empty strings, false or zero for missing keys. fromJSONObjects applies it to each array element,
 * and toJSONObject writes the fields back. Two JSON keys differ from the field names: depart holds
 * the department and employed holds selfEmployed.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Doctor extends AppUser {
	/**
	 * 简介。
	 */
	private String speciality;
	/**
	 * 职称。
	 */
	private String title;
	/**
	 * 供职单位。
	 */
	private String company;
	/**
	 * 供职单位科室。
	 */
	private String department;
	/**
	 * 是否自由医生。
	 */
	private boolean selfEmployed;

	/**
	 * Zero both by default and when fromJSONObject finds no expired key.
	 */
	private long expired = 0L;
	
	private String orderId;

	public static Doctor fromJSONObject(JSONObject json) {
		// A null object is rejected with IllegalArgumentException rather than yielding an empty
		// Doctor.
		if (null == json) {
			throw new IllegalArgumentException("输入参数为空");
		}
		Doctor doctor = new Doctor();
		doctor.setId(json.optString("id", ""));
		doctor.setName(json.optString("name", ""));
		// This fallback only feeds the comparison with "1"; the isNull check decides first whether
		// gender is set at all.
		String gender = json.optString("gender", Gender.NULL.toString());
		// A missing gender stays unset; only the string "1" yields MALE, and every other value gives FEMALE.
		if (json.isNull("gender")) {
			// leave gender unset
		} else if ("1".equals(gender)) {
			doctor.setGender(Gender.MALE);
		} else {
			doctor.setGender(Gender.FEMALE);
		}
		doctor.setHeader(json.optString("header", ""));
		doctor.setSpeciality(json.optString("speciality", ""));
		doctor.setTitle(json.optString("title", ""));
		doctor.setCompany(json.optString("company", ""));
		doctor.setDepartment(json.optString("depart", ""));
		doctor.setSelfEmployed(json.optBoolean("employed", false));
		doctor.setExpired(json.optLong("expired", 0));
		doctor.setOrderId(json.optString("orderId", ""));
		return doctor;
	}

	public static List<Doctor> fromJSONObjects(JSONArray array) {
		if (null == array) {
			throw new IllegalArgumentException("输入参数为空");
		}
		int size = array.length();
		List<Doctor> doctors = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			// A non-object element makes optJSONObject return null, so fromJSONObject throws and
			// no list is returned.
			doctors.add(fromJSONObject(array.optJSONObject(i)));
		}
		return doctors;
	}

	public String getSpeciality() {
		return speciality;
	}

	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public boolean isSelfEmployed() {
		return selfEmployed;
	}

	public void setSelfEmployed(boolean selfEmployed) {
		this.selfEmployed = selfEmployed;
	}

	public long getExpired() {
		return expired;
	}

	public void setExpired(long expired) {
		this.expired = expired;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", getId());
			json.put("name", getName());
			Gender gender = getGender();
			if (null != gender) {
				// Gender is written in its toString form and omitted when unset.
				json.put("gender", gender.toString());
			}
			json.put("header", getHeader());
			json.put("speciality", getSpeciality());
			json.put("title", getTitle());
			json.put("company", getCompany());
			json.put("depart", getDepartment());
			json.put("employed", isSelfEmployed());
			json.put("expired", getExpired());
			json.put("orderId", getOrderId());
		} catch (JSONException e) {
		}
		return json;
	}
}
