/*
 * Holds one disease list entry, which is either a category or a disease, with its id, name and the
 * id of the category it belongs to. Every field has an unchecked getter and setter, and stays null
 * until set.
 */
package com.talrerio.health.patient.obj;

/**
 * 疾病（疾病分类及具体疾病）。
 */
public class Disease {

	/**
	 * 疾病条目类型，名称须与 data/diseases.txt 中的 "type" 一致。
	 */
	public enum Type {
		Category, Disease
	}

	private String id;
	private String name;
	private Type type;
	/**
	 * 所属分类ID。
	 */
	private String categoryId;

	public Disease() {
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

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
}
