/*
 * Holds the id, name, avatar address and gender that every kind of app user has. Its getters and
 * setters do no checks, so each field stays null until it is set.
 */
package com.talrerio.health.patient.obj;

/**
 * 应用用户（医生、患者）的公共信息。
 */
public abstract class AppUser {

	/**
	 * 用户ID。
	 */
	private String id;
	/**
	 * 姓名。
	 */
	private String name;
	/**
	 * 头像地址。
	 */
	private String header;
	/**
	 * 性别。
	 */
	private Gender gender;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}
}
