package com.talrerio.health.patient.obj;

/**
 * 性别。NULL 表示未知；JSON 中存放枚举名。
 */
public enum Gender {
	MALE, FEMALE, NULL
}
