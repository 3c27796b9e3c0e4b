/*
 * Base for health readings; subclasses supply a JSON mapping and a type code.
 */
package com.talrerio.health.patient.obj;

import org.json.JSONObject;

public abstract class HealthIndex {

	public HealthIndex(JSONObject mapping) {

	}

	public abstract JSONObject getMapping();

	/**
	 * 获取类型代码。
	 */
	public abstract String getCode();
}
