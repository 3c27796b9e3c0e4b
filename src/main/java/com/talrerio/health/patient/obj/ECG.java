/*
 * An ECG health index with code "ECG" that stores no fields; getMapping returns null.
 */
package com.talrerio.health.patient.obj;

import org.json.JSONObject;

public final class ECG extends HealthIndex {
	public ECG(JSONObject mapping) {
		super(mapping);
	}

	@Override
	public JSONObject getMapping() {
		return null;
	}

	@Override
	public String getCode() {
		return "ECG";
	}
}
