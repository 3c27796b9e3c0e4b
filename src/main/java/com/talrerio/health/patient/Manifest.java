/*
 * Holds the app's custom permission name as a string constant under a nested permission class.
 */
package com.talrerio.health.patient;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE = "com.talrerio.health.patient.permission.JPUSH_MESSAGE";
    }
}
