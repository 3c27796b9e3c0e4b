package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.easemob.chat.InMemoryChatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrerio.health.patient.base.toolbox.Toolbox;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import stubserver.StubServer;

/** A test of the app against the stub server, started in-process for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** The seed user of stubs/server/data/users.txt. */
	protected static final String SEED_PHONE = "13800000001";
	protected static final String SEED_PASSWORD = "test123456";

	protected static final long WAIT = 20000;

	protected StubServer server;
	protected final Toolbox toolbox = new Toolbox();

	@Before
	public void startServer() throws Exception {
		System.setProperty("stubserver.zone", TimeZone.getDefault().getID());
		InMemoryChatService.reset();
		server = new StubServer(StubServer.PORT, new File("stubs/server/data")).start();
	}

	@After
	public void stopServer() {
		server.stop();
		// answers still on their way fail now and run here: left for the next test, they would run
		// in its setup, before it has an application
		AppDriver.idleUntil(() -> false, 300);
		// the image loader is one instance for the process: what one test left loading is dropped
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher, the introduction already seen. */
	protected Activity launch() {
		toolbox.setSharedPreference(context(), "introduction_showed", String.valueOf(toolbox.getVersionCode(context())));
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	/** Starts the app and logs in through the login screen; returns the main screen. */
	protected MainActivity loginToMain(String phone, String password) throws Exception {
		launch();
		LoginActivity login = AppDriver.follow(LoginActivity.class, WAIT);
		type(login, R.id.mobile, phone);
		type(login, R.id.password, password);
		login.findViewById(R.id.login_btn).performClick();
		return AppDriver.follow(MainActivity.class, WAIT);
	}

	/** The stub server's answer to a form posted with the app's stored token: the server's state as the app would read it. */
	protected JSONObject callServer(String path, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder("token=" + URLEncoder.encode(toolbox.getSharedPreference(context(), "token"), "UTF-8"));
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(toolbox.getAppServiceUrl(context()) + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
