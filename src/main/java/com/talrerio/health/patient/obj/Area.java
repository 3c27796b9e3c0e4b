/*
 * Holds one area list entry: its id, name, type and the id of its category. The category id can be
 * set but has no getter, and no field is checked.
 */
package com.talrerio.health.patient.obj;

/**
 * 地区（省份、城市及按拼音首字母的分类）。
 */
public class Area {

	/**
	 * 地区类型，名称须与 data/areas.txt 中的 "type" 一致。
	 */
	public enum Type {
		Province, City, Category
	}

	private String id;
	private String name;
	private Type type;
	/**
	 * 所属分类ID。
	 */
	private String categoryId;

	public Area() {
	}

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

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
}
