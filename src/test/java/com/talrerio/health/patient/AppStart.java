package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: runs the app from its launcher against the running stub server, follows the
 * screens it opens and prints each one's activity and visible texts. A screen that offers a person
 * one button and nothing to type is tapped; the first screen that waits for more stops the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int step = 0; step < 20; step++) {
			print(screen);
			Intent next = AppDriver.nextStarted(10000);
			if (next == null) {
				List<View> buttons = new ArrayList<View>();
				boolean typing = find(screen.getWindow().getDecorView(), buttons);
				if (typing || buttons.size() != 1) {
					System.out.println("== waits for a person: " + screen.getClass().getSimpleName());
					return;
				}
				System.out.println("-- tap the only button");
				buttons.get(0).performClick();
				next = AppDriver.nextStarted(10000);
				if (next == null) {
					return;
				}
			}
			screen = AppDriver.open(next);
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getName());
		for (String text : AppDriver.visibleTexts(screen)) {
			System.out.println("   " + text);
		}
	}

	/** Collects the shown buttons; answers whether the screen has a text field. */
	private static boolean find(View view, List<View> buttons) {
		if (!view.isShown()) {
			return false;
		}
		if (view instanceof EditText) {
			return true;
		}
		if ((view instanceof Button || view instanceof ImageButton) && view.hasOnClickListeners()) {
			buttons.add(view);
		}
		boolean typing = false;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				typing |= find(group.getChildAt(i), buttons);
			}
		}
		return typing;
	}
}
