/*
 * Three no-argument callbacks an implementer supplies to control a sliding menu.
 */
package com.talrerio.health.patient.listener;

public interface OnSlidingMenuShowHideListener {

	void showSlidingMenu();
	
	void hideSlidingMenu();

	void showHideSlidingMenu();

}
