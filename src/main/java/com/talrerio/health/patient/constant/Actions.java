package com.talrerio.health.patient.constant;

/**
 * 动作常数
 */
public abstract class Actions {

    /**
     * 切换专家医生Employed属性
     */
    public static final String CHANGE_EXPERT_DOCTOR_EMPLOYED = Actions.class.getName() + ".changeExpertDoctorEmployed";

}
