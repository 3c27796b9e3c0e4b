/*
 * Drives the app's start screens under Robolectric: a first launch of SplashActivity must reach
 * IntroductionsActivity, store the version code as the "introduction_showed" preference and go on
 * to LoginActivity after the try-now button, while launch() must lead straight to LoginActivity.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start: Splash routes by the introduction flag and the token. */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartShowsIntroductionsThenLogin() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		IntroductionsActivity introductions = AppDriver.follow(IntroductionsActivity.class, WAIT);
		assertEquals(String.valueOf(toolbox.getVersionCode(context())), toolbox.getSharedPreference(context(), "introduction_showed"));
		click(introductions, R.id.action_try_now_btn);
		AppDriver.follow(LoginActivity.class, WAIT);
	}

	@Test
	public void secondStartWithoutTokenGoesToLogin() throws Exception {
		launch();
		AppDriver.follow(LoginActivity.class, WAIT);
	}
}
