/*
 * Declares an activity class that inherits all its behaviour from EntryActivity unchanged.
 */
package com.talrerio.health.patient.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}
