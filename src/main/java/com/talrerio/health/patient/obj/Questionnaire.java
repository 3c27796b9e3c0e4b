/*
 * Holds one questionnaire entry: its id, name and number of questions. The count is 0 and the
 * strings are null until they are set.
 */
package com.talrerio.health.patient.obj;

/**
 * 问卷（本地 questionnaire/all.json 中的一项）。
 */
public class Questionnaire {

	private String id;
	private String name;
	/**
	 * 题目数量。
	 */
	private int count;

	public Questionnaire() {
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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
