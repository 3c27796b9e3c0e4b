/*
 * Tests the act-now screens: nutrition advice, sports advice, questionnaires and recommending the
 * app to friends. Expected values come from the stub server through callServer, not from fixed
 * text, so a screen must show what the server answers for the stored profile. The questionnaire
 * page runs in a WebView, and the test plays its script's part by calling methods of the
 * JavaScript interface named submission through reflection. The recommend test decodes the QR
 * bitmap with ZXing and reads the social SDK's last share record.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 立即行动：营养建议、运动建议、问卷，以及推荐给朋友。 */
public class ActNowJobsTest extends AppTestCase {

	/** The Q001 answers as its page hands them over: question 1-3 chosen, question 4 chosen and written. */
	private static final String Q001_ANSWERS = "{\"allAnswers\":[{\"id\":1,\"answers\":[\"6-8小时\"],\"text\":\"\"},"
			+ "{\"id\":2,\"answers\":[\"不吸烟\"],\"text\":\"\"},{\"id\":3,\"answers\":[\"3-4次\"],\"text\":\"\"},"
			+ "{\"id\":4,\"answers\":[\"久坐\",\"熬夜\"],\"text\":\"常加班\"}]}";

	/**
	 * The server scores these four answers as 4 (see
	 * questionnaireIsFilledInItsPageSubmittedAndListedSubmitted).
	 */
	@Test
	public void nutritionAdviceShowsWhatToEatWhatToAvoidAndMealTime() throws Exception {
		MainActivity main = actNowTab();
		touch(main.findViewById(R.id.action_nutrition));
		ActionNutritionActivity nutrition = AppDriver.follow(ActionNutritionActivity.class, WAIT);
		ListView eatList = (ListView) nutrition.findViewById(R.id.eat_advices_list);
		// The list is filled only after the server's answer arrives.
		assertTrue(AppDriver.idleUntil(() -> eatList.getAdapter() != null && eatList.getAdapter().getCount() > 0, WAIT));

		// Asks the same endpoint as the screen, so the expected texts match the seed user's
		// profile. Field names such as goodBrirf are used as the server spells them.
		JSONObject answer = callServer("/open/health/fSugguest.htm");
		// The seed user's focus disease is 高血压: celery is advised, pickles are not.
		assertEquals(answer.getString("goodBrirf"), text(nutrition, R.id.eat_advices));
		assertTrue(text(nutrition, R.id.eat_advices).contains("芹菜"));
		// The rows keep the order of suggestDetails.
		assertEquals(foods(answer, "suggestDetails"), rowTexts(eatList, R.id.food));

		click(nutrition, R.id.tab_no_eat_suggestion);
		ListView notEatList = (ListView) nutrition.findViewById(R.id.not_eat_advices_list);
		assertEquals(View.VISIBLE, nutrition.findViewById(R.id.custom_not_eat_suggestion_container).getVisibility());
		assertEquals(answer.getString("badBrirf"), text(nutrition, R.id.not_eat_advices));
		assertEquals(foods(answer, "avoidDetails"), rowTexts(notEatList, R.id.food));
		assertTrue(rowTexts(notEatList, R.id.food).contains("咸菜"));

		click(nutrition, R.id.tab_time_suggestion);
		assertEquals(View.VISIBLE, nutrition.findViewById(R.id.custom_time_suggestion_container).getVisibility());
		assertEquals(answer.getString("solar"), text(nutrition, R.id.time_name));
		assertEquals(answer.getString("intro"), text(nutrition, R.id.time_suggestion_text));
	}

	@Test
	public void sportsAdviceShowsHowAndWhatToAvoid() throws Exception {
		MainActivity main = actNowTab();
		touch(main.findViewById(R.id.action_sports));
		ActionSportsActivity sports = AppDriver.follow(ActionSportsActivity.class, WAIT);
		ListView howList = (ListView) sports.findViewById(R.id.list_how);
		assertTrue(AppDriver.idleUntil(() -> howList.getAdapter() != null && howList.getAdapter().getCount() > 0, WAIT));

		// The seed user likes jogging and swimming and watches 高血压.
		List<String> how = rowTexts(howList, R.id.text);
		// The app numbers the rows, starting with the 1、 prefix.
		assertTrue(how.get(0).startsWith("1、"));
		assertTrue(contains(how, "慢跑：每周3-5次"));
		assertTrue(contains(how, "游泳：每周2-3次"));
		assertTrue(contains(how, "快走、太极拳"));
		// One row for each item in the server's how array.
		assertEquals(callServer("/patient/sports/suggestion.htm").getJSONArray("how").length(), how.size());

		click(sports, R.id.tab_sports_avoid);
		ListView avoidList = (ListView) sports.findViewById(R.id.list_avoid);
		assertEquals(View.VISIBLE, avoidList.getVisibility());
		// The two lists swap visibility when the tab changes.
		assertEquals(View.GONE, howList.getVisibility());
		List<String> avoid = rowTexts(avoidList, R.id.text);
		// One item holds a CR LF pair inside its text.
		assertTrue(contains(avoid, "举重等憋气用力的动作\r\n憋气会使血压骤升"));
		assertTrue(contains(avoid, "游泳：饱餐后或饮酒后下水"));
	}

	@Test
	public void questionnaireIsFilledInItsPageSubmittedAndListedSubmitted() throws Exception {
		ActionQuestionnaireActivity list = questionnaires();
		assertEquals(List.of("生活习惯调查", "心血管健康自评", "饮食习惯调查"), rowTexts(listOf(list), R.id.command_name));

		QuestionnaireActivity page = openQuestionnaire(list, 0);
		// The default is true, so a missing extra fails the check; count below defaults to 0 for
		// the same reason.
		assertFalse(page.getIntent().getBooleanExtra("submitted", true));
		assertEquals(4, page.getIntent().getIntExtra("count", 0));
		WebView web = (WebView) page.findViewById(R.id.container);
		// Each page is a local asset named after the questionnaire id.
		assertEquals("file:///android_asset/questionnaire/Q001.html", shadowOf(web).getLastLoadedUrl());

		// Answering: the page reports each answered question (index from 0) to the progress bar.
		Object submission = shadowOf(web).getJavascriptInterface("submission");
		// Index 1 is the second of four questions, and the bar reads 50.
		call(submission, "progressUpdated", 1);
		assertEquals(50, ((ProgressBar) page.findViewById(R.id.progress_answer)).getProgress());

		// Submitting asks the page for its answers, which it hands to the submission object.
		touch(page.getRightBtnText());
		// The submit button makes the WebView run loadQuestionnaireData; the next call plays the
		// page's answer.
		assertEquals("javascript:loadQuestionnaireData()", shadowOf(web).getLastLoadedUrl());
		call(submission, "questionnaireDataLoaded", Q001_ANSWERS);
		assertTrue(AppDriver.idleUntil(page::isFinishing, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "问卷提交成功".equals(lastToast()), WAIT));

		JSONObject held = server.questionnaires.submission(server.store.userByPhone(SEED_PHONE), "Q001");
		// The server keeps exactly the allAnswers array that was sent.
		assertEquals(new JSONObject(Q001_ANSWERS).getJSONArray("allAnswers").toString(), held.getJSONArray("allAnswers").toString());
		assertEquals(4, held.getInt("score"));

		// Back on the list, the fresh status marks Q001 submitted: it opens as already filled in.
		returnTo(list);
		// The status fetched again marks Q001 submitted; opening it shows the already-filled
		// toast.
		QuestionnaireActivity again = openQuestionnaire(list, 0);
		assertTrue(again.getIntent().getBooleanExtra("submitted", false));
		assertTrue(AppDriver.idleUntil(() -> "该问卷您已经填写过".equals(lastToast()), WAIT));
		// The second questionnaire is still unsubmitted.
		assertFalse(openQuestionnaire(list, 1).getIntent().getBooleanExtra("submitted", true));
	}

	@Test
	public void recommendScreenShowsQrCodeOfThePageAndShares() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_self);
		touch(main.findViewById(R.id.header));
		UserCenterActivity center = AppDriver.follow(UserCenterActivity.class, WAIT);
		clickRow(center, R.id.user_actions_list, rowTexts(listOf(center, R.id.user_actions_list), R.id.command_name).indexOf(
				center.getString(R.string.setting_func_recommend)));
		RecommendActivity recommend = AppDriver.follow(RecommendActivity.class, WAIT);

		ImageView qrImage = (ImageView) recommend.findViewById(R.id.image_qr_code);
		assertTrue(AppDriver.idleUntil(() -> qrImage.getDrawable() instanceof BitmapDrawable, WAIT));
		Bitmap qr = ((BitmapDrawable) qrImage.getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals("http://www.recommend.example/phone1.html", decoded);

		recommend.getRightBtn().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin).performClick();
		UMSocialService.ShareRecord share = UMSocialService.getLastShare();
		assertEquals(SHARE_MEDIA.WEIXIN, share.getPlatform());
		assertEquals("http://www.recommend.example/phone1.html", ((BaseShareContent) share.getMedia()).getTargetUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- rules and error paths ----

	@Test
	public void adviceFollowsTheUsersStoredProfile() throws Exception {
		// Changes the seed user's focus disease and clears the favourite sport, so the advice must
		// follow the new profile.
		server.store.userByPhone(SEED_PHONE).profile.put("focusDiCode", "糖尿病").put("favoriteSpCode", "");
		MainActivity main = actNowTab();
		touch(main.findViewById(R.id.action_nutrition));
		ActionNutritionActivity nutrition = AppDriver.follow(ActionNutritionActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> text(nutrition, R.id.eat_advices).contains("苦瓜"), WAIT));
		assertFalse(text(nutrition, R.id.eat_advices).contains("芹菜"));
	}

	@Test
	public void eachListedQuestionnaireOpensItsOwnPageWithItsQuestions() throws Exception {
		ActionQuestionnaireActivity list = questionnaires();
		for (int i = 0; i < listOf(list).getAdapter().getCount(); i++) {
			QuestionnaireActivity page = openQuestionnaire(list, i);
			String id = page.getIntent().getStringExtra("id");
			int count = page.getIntent().getIntExtra("count", 0);
			assertEquals("file:///android_asset/questionnaire/" + id + ".html", shadowOf((WebView) page.findViewById(R.id.container)).getLastLoadedUrl());
			try (InputStream in = page.getAssets().open("questionnaire/" + id + ".html")) {
				// Counts the question blocks in the asset. The limit -1 keeps a trailing empty
				// piece, so the count is the number of pieces minus 1; for example, text with two
				// markers splits into 3 pieces, giving 2.
				assertEquals(count, new String(in.readAllBytes(), StandardCharsets.UTF_8).split("class=\"question\"", -1).length - 1);
			}
			assertEquals("本调查共包括" + count + "个问题", text(page, R.id.text_questions_count));
		}
	}

	@Test
	public void incompleteQuestionnaireIsNotSentAndThePageJumpsToTheFirstGap() throws Exception {
		QuestionnaireActivity page = openQuestionnaire(questionnaires(), 0);
		WebView web = (WebView) page.findViewById(R.id.container);
		touch(page.getRightBtnText());
		call(shadowOf(web).getJavascriptInterface("submission"), "questionnaireDataLoaded",
				"{\"allAnswers\":[{\"id\":1,\"answers\":[\"6-8小时\"],\"text\":\"\"},{\"id\":2,\"answers\":[],\"text\":\"\"}]}");
		assertTrue(AppDriver.idleUntil(() -> "请完整填写问卷".equals(lastToast()), WAIT));
		// The page is sent to question 2, the first one without an answer.
		assertTrue(AppDriver.idleUntil(() -> "javascript:navi2Question(2)".equals(shadowOf(web).getLastLoadedUrl()), WAIT));
		assertFalse(page.isFinishing());
		assertNull(server.questionnaires.submission(server.store.userByPhone(SEED_PHONE), "Q001"));
	}

	@Test
	public void aSubmittedQuestionnaireIsNotSubmittedAgain() throws Exception {
		ActionQuestionnaireActivity list = questionnaires();
		QuestionnaireActivity page = openQuestionnaire(list, 0);
		// Hands over the answers directly, without tapping the button.
		call(shadowOf((WebView) page.findViewById(R.id.container)).getJavascriptInterface("submission"), "questionnaireDataLoaded", Q001_ANSWERS);
		assertTrue(AppDriver.idleUntil(page::isFinishing, WAIT));

		// The server refuses a second submission of the same questionnaire.
		JSONObject again = callServer("/patient/questionnaire/submit.htm", "qid", "Q001", "allAnswers", "[]");
		assertFalse(again.getBoolean("status"));
		assertEquals("您已经填写过该问卷", again.getString("message"));

		// The app refuses it before asking the server.
		returnTo(list);
		QuestionnaireActivity reopened = openQuestionnaire(list, 0);
		WebView web = (WebView) reopened.findViewById(R.id.container);
		touch(reopened.getRightBtnText());
		assertTrue(AppDriver.idleUntil(() -> "您已经填写过该问卷".equals(lastToast()), WAIT));
		// The last loaded URL is still the page itself, so loadQuestionnaireData was never asked
		// for.
		assertEquals("file:///android_asset/questionnaire/Q001.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aQuestionnaireWithoutKnownStatusDoesNotOpen() throws Exception {
		MainActivity main = actNowTab();
		// Stopped before the list opens, so the status cannot be fetched; the list still shows its
		// three rows.
		server.stop();
		touch(main.findViewById(R.id.action_questionnaire));
		ActionQuestionnaireActivity list = AppDriver.follow(ActionQuestionnaireActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> listOf(list).getAdapter() != null, WAIT));
		assertEquals(3, listOf(list).getAdapter().getCount());
		clickRow(list, R.id.list_questionnaires, 0);
		assertTrue(AppDriver.idleUntil(() -> "载入问卷出错，请检查网络环境".equals(lastToast()), WAIT));
		// No questionnaire page was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// ---- helpers ----

	private MainActivity actNowTab() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_action_now);
		return main;
	}

	/** The questionnaire list, opened from the act-now tab, with the server's status arrived. */
	private ActionQuestionnaireActivity questionnaires() throws Exception {
		MainActivity main = actNowTab();
		touch(main.findViewById(R.id.action_questionnaire));
		ActionQuestionnaireActivity list = AppDriver.follow(ActionQuestionnaireActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> listOf(list).getAdapter() != null, WAIT));
		return list;
	}

	private static QuestionnaireActivity openQuestionnaire(ActionQuestionnaireActivity list, int position) throws Exception {
		clickRow(list, R.id.list_questionnaires, position);
		return AppDriver.follow(QuestionnaireActivity.class, WAIT);
	}

	/** The list comes back to the front when the questionnaire page has closed, and asks the status again. */
	private static void returnTo(ActionQuestionnaireActivity list) {
		// Pausing and resuming stands for coming back to the list. The wait ends when the list
		// gets a new adapter for the fresh status.
		Adapter before = listOf(list).getAdapter();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
		assertTrue(AppDriver.idleUntil(() -> listOf(list).getAdapter() != before, WAIT));
	}

	private static ListView listOf(ActionQuestionnaireActivity list) {
		return listOf(list, R.id.list_questionnaires);
	}

	private static ListView listOf(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	private static void clickRow(Activity activity, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		// Builds a row view from the adapter, so the list need not have laid out its children.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The text of one view in each row of a list, as the adapter binds it. */
	private static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// Gives an empty list when the adapter is not set yet.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private static List<String> foods(JSONObject answer, String kind) throws Exception {
		List<String> foods = new ArrayList<String>();
		// Reads answer.food[kind][i].food in order.
		JSONArray details = answer.getJSONObject("food").getJSONArray(kind);
		for (int i = 0; i < details.length(); i++) {
			foods.add(details.getJSONObject(i).getString("food"));
		}
		return foods;
	}

	private static boolean contains(List<String> texts, String part) {
		for (String text : texts) {
			if (text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Calls a method of the page's JavaScript interface object, as the page's script does. */
	private static void call(Object jsInterface, String name, Object argument) throws Exception {
		// Handles only methods with one int or one String parameter: an Integer argument picks
		// int, anything else picks String.
		Method method = jsInterface.getClass().getMethod(name, argument instanceof Integer ? int.class : String.class);
		method.setAccessible(true);
		method.invoke(jsInterface, argument);
	}

	/** A tap: these views act on raw touch events. */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up at (1, 1), sent straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String lastToast() {
		// Assumes a toast has been shown; the text comes from the custom view's R.id.text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
