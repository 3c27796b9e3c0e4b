/*
 * Drives the patient app from login through the consult tab to find doctors and view a doctor's
 * details. It places, pays, renews, changes and cancels private-doctor orders, and scans a
 * doctor's QR code. Each screen is checked against the stub server's seeded directory and orders.
 * Most tests begin with openAddPrivateDoctor; the helpers then tap rows and buttons and follow
 * each newly started activity with AppDriver. The server's side is read back through post, which
 * asserts a true status, via order, employed and doctorEntry. The pay screen's answer is switched
 * by WXAPIFactory.answerPaid, while the server's paid state is set separately with markOrderPaid.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrerio.health.patient.fragment.DoctorsListFragment;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.Cert;
import com.talrerio.health.patient.obj.Doctor;
import com.talrerio.health.patient.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Doctors, hiring a private doctor, orders and payment, QR scan. Each job starts at the app's start
 * and reaches the doctors through the consult tab's "添加".
 */
public class DoctorJobsTest extends AppTestCase {

	/**
	 * Milliseconds in one day. Used to check that a one-month hire's expiry lies more than 27 days
	 * ahead.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Set by the login step and read by consultTab and openAddExpert, so a test must log in before
	 * using either.
	 */
	private MainActivity main;

	@Test
	public void recommendedAndSearchedDoctorsMatchTheDirectory() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		// every seeded doctor, those of the disease the seed user follows (高血压) first; the app keeps them
		List<String> recommended = doctorNames(add, R.id.recommended_doctor_list);
		assertEquals(12, recommended.size());
		assertEquals(Arrays.asList("李建国", "张伟", "陈明", "周涛"), recommended.subList(0, 4));
		// The app also stores the same 12 recommendations through UserSpec, under the user id kept
		// in shared preferences.
		assertEquals(12, UserSpec.getRecommendedDoctors(context(), Integer.parseInt(toolbox.getSharedPreference(context(), "userId"))).length());

		// The name/id search entry reacts to a raw touch, so touch() is used instead of a click.
		touch(add.findViewById(R.id.doctor_id_name));
		SearchByNameAndIdActivity byName = AppDriver.follow(SearchByNameAndIdActivity.class, WAIT);
		// A name fragment and a doctor id go through the same search box; here each matches
		// exactly one doctor.
		search(byName, "王");
		assertEquals(Arrays.asList("王秀英"), doctorNames(resultsOf(byName), R.id.list_doctors));
		search(byName, "1009");
		assertEquals(Arrays.asList("周涛"), doctorNames(resultsOf(byName), R.id.list_doctors));

		// Row 0 of the category list opens the search by disease and row 1 the search by area.
		clickRow(add, R.id.search_category_list, 0);
		SearchByDiseaseActivity byDisease = AppDriver.follow(SearchByDiseaseActivity.class, WAIT);
		// Typing alone filters the disease list on the device; the search key is never pressed
		// here.
		type(byDisease, R.id.text_keyword, "糖尿病");
		assertTrue(byDisease.findViewById(R.id.list_navi).isShown());
		// Row 1 is picked because row 0 of these lists is a category row that opens nothing.
		clickRow(byDisease, R.id.list_results, 1);
		DoctorsListActivity diseaseDoctors = AppDriver.follow(DoctorsListActivity.class, WAIT);
		assertEquals(Arrays.asList("王秀英", "黄静"), doctorNames(diseaseDoctors, R.id.list_doctors));

		clickRow(add, R.id.search_category_list, 1);
		SearchByAreaActivity byArea = AppDriver.follow(SearchByAreaActivity.class, WAIT);
		type(byArea, R.id.text_keyword, "北京");
		clickRow(byArea, R.id.list_results, 1);
		DoctorsListActivity areaDoctors = AppDriver.follow(DoctorsListActivity.class, WAIT);
		assertEquals(Arrays.asList("李建国", "徐磊"), doctorNames(areaDoctors, R.id.list_doctors));
	}

	@Test
	public void doctorDetailShowsCertificatesAndServiceCosts() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		touch(add.findViewById(R.id.doctor_id_name));
		SearchByNameAndIdActivity byId = AppDriver.follow(SearchByNameAndIdActivity.class, WAIT);
		search(byId, "1001");
		clickRow(byId, R.id.list_doctors, 0);
		ExpertPrivateDoctorDetailActivity detail = AppDriver.follow(ExpertPrivateDoctorDetailActivity.class, WAIT);
		// The detail loads from the server after the screen opens, so the name is polled before
		// the other fields are read.
		assertTrue(AppDriver.idleUntil(() -> "李建国".equals(text(detail, R.id.text_name)), WAIT));
		assertEquals("主任医师", text(detail, R.id.text_title));
		assertEquals("北京市第一中心医院 心内科", text(detail, R.id.text_company));
		assertEquals("性别：男", text(detail, R.id.text_gender));
		assertEquals("ID：1001", text(detail, R.id.text_id));
		assertEquals("擅长高血压、冠心病的诊断与长期管理", text(detail, R.id.text_about_one));
		// the photo is left out; the qualification and the other certificate are shown, served by the server
		AdapterView<?> certs = (AdapterView<?>) detail.findViewById(R.id.list_certs);
		assertEquals(2, certs.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			Cert cert = (Cert) certs.getAdapter().getItem(i);
			assertEquals(i == 0 ? Cert.CertType.QUA : Cert.CertType.OTHER, cert.getCertType());
			// A real HTTP request checks that each certificate URL the app received resolves on
			// the stub server, with status 200 and a PNG type.
			HttpURLConnection image = (HttpURLConnection) new URL(cert.getUrl()).openConnection();
			assertEquals(200, image.getResponseCode());
			assertEquals("image/png", image.getContentType());
		}
		// not hired: only the employ button
		assertEquals(View.GONE, detail.findViewById(R.id.employ_change).getVisibility());

		click(detail, R.id.btn_employ);
		EmployDoctorActivity employ = AppDriver.follow(EmployDoctorActivity.class, WAIT);
		// The packages arrive from the server, so the row count is polled; this doctor has four.
		assertTrue(AppDriver.idleUntil(() -> costTexts(employ).size() == 4, WAIT));
		// Fees print as doubles with one decimal followed by the period, so a fee of 300 shows as
		// "300.0元/1个月".
		assertEquals(Arrays.asList("100.0元/7天", "300.0元/1个月", "810.0元/3个月", "3000.0元/1年"), costTexts(employ));
		assertEquals("未聘请", text(employ, R.id.text_service_time_span));
	}

	@Test
	public void unpaidHireLeavesTheDoctorUnhiredAndOffersToContinue() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		ExpertPrivateDoctorDetailActivity detail = tapRecommended(add, "李建国", ExpertPrivateDoctorDetailActivity.class);
		assertTrue(AppDriver.idleUntil(() -> "李建国".equals(text(detail, R.id.text_name)), WAIT));
		click(detail, R.id.btn_employ);
		EmployDoctorActivity employ = AppDriver.follow(EmployDoctorActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> costTexts(employ).size() == 4, WAIT));
		// Position 1 is the one-month package. Choosing it fills the span from today to one month
		// later, in the yyyy-MM-dd form that day() produces.
		chooseCost(employ, 1);
		assertEquals(day(Calendar.DAY_OF_MONTH, 0) + " 到 " + day(Calendar.MONTH, 1), text(employ, R.id.text_service_time_span));
		click(employ, R.id.btn_next_step);

		OrderConfirmActivity confirm = AppDriver.follow(OrderConfirmActivity.class, WAIT);
		// The order's id comes in the confirmation's intent and is used to read its status on the
		// server, which starts as PAYING.
		String orderId = confirm.getIntent().getStringExtra("orderId");
		assertTrue(AppDriver.idleUntil(() -> "聘请私人医生：李建国".equals(text(confirm, R.id.text_order_subject)), WAIT));
		assertEquals("李建国 主任医师，服务1个月", text(confirm, R.id.text_order_body));
		assertEquals("300.0元", text(confirm, R.id.text_order_fee));
		assertEquals("PAYING", order(orderId).getString("orderStatus"));

		click(confirm, R.id.btn_pay);
		AppDriver.follow(WXPayEntryActivity.class, WAIT);
		// lastToast dereferences the latest toast, so the first wait makes sure a toast exists
		// before its text is compared.
		assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "订单未支付".equals(lastToast()), WAIT));
		assertFalse(confirm.isFinishing());
		assertEquals("PAYING", order(orderId).getString("orderStatus"));
		// employed returns null: an unpaid order leaves the doctor unhired on the server.
		assertNull(employed(1001));

		// the next visit offers to continue paying the same order
		confirm.finish();
		AddExpertPrivateDoctorActivity again = openAddFromConsultTab();
		// The recommended doctor now carries the unpaid order's id, so tapping it opens a dialog
		// instead of the detail, and tapRecommended is given null as the next screen.
		assertTrue(AppDriver.idleUntil(() -> orderId.equals(recommended(again, "李建国").getOrderId()), WAIT));
		tapRecommended(again, "李建国", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您曾尝试聘请当前私人医生，但未完成支付，是否继续支付？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// Confirming resumes the very same order, whose fee loads again.
		dialog.findViewById(R.id.confirm_btn).performClick();
		OrderConfirmActivity resumed = AppDriver.follow(OrderConfirmActivity.class, WAIT);
		assertEquals(orderId, resumed.getIntent().getStringExtra("orderId"));
		assertTrue(AppDriver.idleUntil(() -> "300.0元".equals(text(resumed, R.id.text_order_fee)), WAIT));
	}

	@Test
	public void paidHireCompletesTheOrderAndOpensTheChat() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		ExpertPrivateDoctorDetailActivity detail = tapRecommended(add, "王秀英", ExpertPrivateDoctorDetailActivity.class);
		assertTrue(AppDriver.idleUntil(() -> "王秀英".equals(text(detail, R.id.text_name)), WAIT));
		click(detail, R.id.btn_employ);
		EmployDoctorActivity employ = AppDriver.follow(EmployDoctorActivity.class, WAIT);
		// This doctor has three packages. Position 0 costs 280.0 and, judging by the expiry
		// checked later, runs more than 27 days.
		assertTrue(AppDriver.idleUntil(() -> costTexts(employ).size() == 3, WAIT));
		chooseCost(employ, 0);
		click(employ, R.id.btn_next_step);
		OrderConfirmActivity confirm = AppDriver.follow(OrderConfirmActivity.class, WAIT);
		String orderId = confirm.getIntent().getStringExtra("orderId");
		assertTrue(AppDriver.idleUntil(() -> "280.0元".equals(text(confirm, R.id.text_order_fee)), WAIT));

		// The pay entry screen answers paid only while answerPaid is set. The finally resets this
		// static flag so that later tests get unpaid answers again.
		WXAPIFactory.answerPaid = true;
		try {
			// a paid answer for an order that the server still holds as unpaid completes nothing
			click(confirm, R.id.btn_pay);
			AppDriver.follow(WXPayEntryActivity.class, WAIT);
			assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null && "订单未支付".equals(lastToast()), WAIT));
			assertFalse(confirm.isFinishing());
			// the pay service tells the server, the pay SDK tells the app
			server.markOrderPaid(orderId);
			click(confirm, R.id.btn_pay);
			AppDriver.follow(WXPayEntryActivity.class, WAIT);
		} finally {
			WXAPIFactory.answerPaid = false;
		}
		// Only with both the pay answer and the server saying paid does the confirmation finish
		// and open the completed screen.
		OrderCompletedActivity completed = AppDriver.follow(OrderCompletedActivity.class, WAIT);
		assertTrue(confirm.isFinishing());
		assertEquals("PAID", order(orderId).getString("orderStatus"));

		click(completed, R.id.btn_start_consult);
		// Starting the consult opens the chat, with the doctor's name and the chat account id in
		// the intent extras.
		ChatActivity chat = AppDriver.follow(ChatActivity.class, WAIT);
		assertEquals("王秀英", chat.getIntent().getStringExtra("targetName"));
		assertEquals("doctor1002", new JSONObject(chat.getIntent().getStringExtra("chatTarget")).getString("id"));
		assertTrue(AppDriver.visibleTexts(chat).contains("王秀英"));
		assertTrue(completed.isFinishing());
		// stored and shown: the related doctors now hold her, and the consult tab lists her
		assertTrue(relatedDoctorIds().contains(1002));
		ListView consultList = (ListView) consultTab(main).findViewById(R.id.doctors_list);
		assertTrue(AppDriver.idleUntil(() -> texts(consultList).contains("王秀英"), WAIT));
		// After payment the hire's orderId is cleared to the empty string; an unpaid or pending
		// hire holds its order's id instead.
		JSONObject entry = employed(1002);
		assertTrue(entry.getBoolean("employed"));
		assertTrue(entry.getLong("expire") > System.currentTimeMillis() + 27 * DAY);
		assertEquals("", entry.getString("orderId"));
	}

	@Test
	public void changingAHireCreatesAnOrder() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		ExpertPrivateDoctorDetailActivity detail = tapRecommended(add, "张伟", ExpertPrivateDoctorDetailActivity.class);
		assertTrue(AppDriver.idleUntil(() -> "张伟".equals(text(detail, R.id.text_name)), WAIT));
		// This doctor is seeded as hired for 180 days, so the detail offers to renew, plus the
		// change/unsubscribe button.
		assertEquals("续订", text(detail, R.id.text_employ));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.employ_change).getVisibility());
		assertEquals("更改/退订服务", text(detail, R.id.text_employ_change));

		click(detail, R.id.btn_employ_change);
		EmployDoctorChangeActivity change = AppDriver.follow(EmployDoctorChangeActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> costTexts(change).size() == 4, WAIT));
		assertEquals("已购买服务(" + day(Calendar.DAY_OF_MONTH, 180) + "过期)", text(change, R.id.text_service_time_span));
		// Position 2 costs 2000.0 and runs one year. A changed span starts today, unlike a
		// renewal, which starts at the current expiry.
		chooseCost(change, 2);
		assertEquals(day(Calendar.DAY_OF_MONTH, 0) + " 到 " + day(Calendar.YEAR, 1), text(change, R.id.text_service_time_span));
		click(change, R.id.btn_next_step);

		OrderConfirmActivity confirm = AppDriver.follow(OrderConfirmActivity.class, WAIT);
		String orderId = confirm.getIntent().getStringExtra("orderId");
		assertTrue(AppDriver.idleUntil(() -> "更改私人医生服务：张伟".equals(text(confirm, R.id.text_order_subject)), WAIT));
		assertEquals("2000.0元", text(confirm, R.id.text_order_fee));
		JSONObject order = order(orderId);
		assertEquals("PAYING", order.getString("orderStatus"));
		assertEquals("1003", order.getString("doctorId"));
		// the paid hire stays until the change is paid
		JSONObject entry = employed(1003);
		assertTrue(entry.getBoolean("employed"));
		// The running hire records the pending change order's id until that order is paid.
		assertEquals(orderId, entry.getString("orderId"));
	}

	/**
	 * The JpegYuvImage shadow lets the scanner turn preview frames into JPEG under Robolectric.
	 */
	@Test
	@Config(shadows = JpegYuvImage.class)
	public void scannerDecodesTheDoctorsQRCode() throws Exception {
		main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_consult);
		AddExpertActivity addExpert = openAddExpert();
		touch(addExpert.findViewById(R.id.right_btn_text));
		AddExpertByQRCodeActivity scanner = AppDriver.follow(AddExpertByQRCodeActivity.class, WAIT);
		assertTrue(addExpert.isFinishing());

		// a focus arms the next preview frame, which the scanner decodes
		Camera camera = cameraOf(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		touch(scanner.findViewById(R.id.view_qr_code_finder));
		// Touching the finder asks for a focus; a successful autofocus callback arms exactly one
		// following frame.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(qrFrame("doctor:1001", size.width, size.height));
		assertTrue(AppDriver.idleUntil(() -> "解码结果是: doctor:1001，待确定数据格式".equals(lastToast()), WAIT));

		// a device whose preview is smaller than the finder's square in the frame above
		Camera.Parameters small = camera.getParameters();
		// At 320x240 the finder's square is 3/5 of 240 = 144 pixels, placed at left 88 and top 48,
		// so the code must decode from a smaller region.
		small.setPreviewSize(320, 240);
		camera.setParameters(small);
		touch(scanner.findViewById(R.id.view_qr_code_finder));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(qrFrame("doctor:1003", 320, 240));
		assertTrue(AppDriver.idleUntil(() -> "解码结果是: doctor:1003，待确定数据格式".equals(lastToast()), WAIT));
	}

	@Test
	public void searchesWithoutMatchesShowNoResults() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		touch(add.findViewById(R.id.doctor_id_name));
		SearchByNameAndIdActivity byName = AppDriver.follow(SearchByNameAndIdActivity.class, WAIT);
		search(byName, "王");
		// a search the server answers with no doctor replaces the earlier results
		type(byName, R.id.text_keyword, "欧阳");
		((EditText) byName.findViewById(R.id.text_keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No matching doctor: the no-results layout shows and the results container is hidden.
		assertTrue(AppDriver.idleUntil(() -> byName.findViewById(R.id.layout_no_results).getVisibility() == View.VISIBLE, WAIT));
		assertEquals(View.GONE, byName.findViewById(R.id.layout_results_container).getVisibility());

		// diseases and cities are filtered on the device: no match, no list
		clickRow(add, R.id.search_category_list, 0);
		// Unlike the name search, these lists filter as the user types, with no server call.
		SearchByDiseaseActivity byDisease = AppDriver.follow(SearchByDiseaseActivity.class, WAIT);
		type(byDisease, R.id.text_keyword, "骨折");
		assertEquals(View.VISIBLE, byDisease.findViewById(R.id.layout_no_results).getVisibility());
		assertEquals(View.GONE, byDisease.findViewById(R.id.layout_results).getVisibility());
		clickRow(add, R.id.search_category_list, 1);
		SearchByAreaActivity byArea = AppDriver.follow(SearchByAreaActivity.class, WAIT);
		type(byArea, R.id.text_keyword, "拉萨");
		assertEquals(View.VISIBLE, byArea.findViewById(R.id.layout_no_results).getVisibility());
		// a category row starts no search
		type(byArea, R.id.text_keyword, "");
		clickRow(byArea, R.id.list_results, 0);
		// nextStarted waits up to 300 ms and returns null when no activity was started.
		assertNull(AppDriver.nextStarted(300));
	}

	@Test
	public void otherExpertTypesAreNotSupported() throws Exception {
		main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_consult);
		AddExpertActivity addExpert = openAddExpert();
		// Rows 1 to 3 of the add menu are each refused with the same toast.
		for (int row = 1; row < 4; row++) {
			// Resetting the toast shadow for each row makes every wait see a new toast instead of
			// the previous one.
			ShadowToast.reset();
			clickRow(addExpert, R.id.addable_list, row);
			assertTrue(AppDriver.idleUntil(() -> "暂不支持该功能".equals(lastToast()), WAIT));
		}
		assertNull(AppDriver.nextStarted(300));
		assertFalse(addExpert.isFinishing());
	}

	@Test
	public void hiringNeedsAChosenPackage() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		ExpertPrivateDoctorDetailActivity detail = tapRecommended(add, "李建国", ExpertPrivateDoctorDetailActivity.class);
		assertTrue(AppDriver.idleUntil(() -> "李建国".equals(text(detail, R.id.text_name)), WAIT));
		click(detail, R.id.btn_employ);
		EmployDoctorActivity employ = AppDriver.follow(EmployDoctorActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> costTexts(employ).size() == 4, WAIT));
		// Pressing next without touching any package row is refused with a toast.
		click(employ, R.id.btn_next_step);
		assertTrue(AppDriver.idleUntil(() -> "请选择服务时间".equals(lastToast()), WAIT));
		assertNull(AppDriver.nextStarted(300));
		// No order was created: the doctor's search entry still has an empty orderId.
		assertEquals("", doctorEntry("1001").getString("orderId"));
	}

	@Test
	public void renewalExtendsTheServiceFromItsExpiry() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		// The expiry is read before the renewal, because the renewed span starts from it and not
		// from today.
		long expire = employed(1005).getLong("expire");
		ExpertPrivateDoctorDetailActivity detail = tapRecommended(add, "陈明", ExpertPrivateDoctorDetailActivity.class);
		assertTrue(AppDriver.idleUntil(() -> "陈明".equals(text(detail, R.id.text_name)), WAIT));
		assertEquals("续订", text(detail, R.id.text_employ));
		click(detail, R.id.btn_employ);
		EmployDoctorActivity employ = AppDriver.follow(EmployDoctorActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> costTexts(employ).size() == 3, WAIT));
		// This seeded hire expires 30 days from today.
		assertEquals("已购买服务(" + day(Calendar.DAY_OF_MONTH, 30) + "过期)", text(employ, R.id.text_service_time_span));
		chooseCost(employ, 0);
		// Example: an expiry 30 days ahead gives a span from that date to one calendar month after
		// it. Moving the exact expiry millis by one month also yields the server's new expiry.
		Calendar renewed = Calendar.getInstance();
		renewed.setTimeInMillis(expire);
		String from = new SimpleDateFormat("yyyy-MM-dd").format(renewed.getTime());
		renewed.add(Calendar.MONTH, 1);
		assertEquals(from + " 到 " + new SimpleDateFormat("yyyy-MM-dd").format(renewed.getTime()), text(employ, R.id.text_service_time_span));
		click(employ, R.id.btn_next_step);
		OrderConfirmActivity confirm = AppDriver.follow(OrderConfirmActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> "260.0元".equals(text(confirm, R.id.text_order_fee)), WAIT));

		// Marking the order paid on the server extends the hire at once, to exactly the old expiry
		// plus one month.
		server.markOrderPaid(confirm.getIntent().getStringExtra("orderId"));
		assertEquals(renewed.getTimeInMillis(), employed(1005).getLong("expire"));
	}

	@Test
	public void aNewOrderClosesTheUnpaidOne() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		// The first visit leaves an unpaid order for the first package.
		String first = placeOrder(tapRecommended(add, "李建国", ExpertPrivateDoctorDetailActivity.class), 0);

		// declining to continue leads to the doctor's detail, and a new order
		AddExpertPrivateDoctorActivity again = openAddFromConsultTab();
		assertTrue(AppDriver.idleUntil(() -> first.equals(recommended(again, "李建国").getOrderId()), WAIT));
		tapRecommended(again, "李建国", null);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
		// The second order is placed for the package at position 1.
		String second = placeOrder(AppDriver.follow(ExpertPrivateDoctorDetailActivity.class, WAIT), 1);

		// A new order closes the earlier unpaid one, and the doctor's entry now points at the new
		// order.
		assertEquals("CLOSED", order(first).getString("orderStatus"));
		assertEquals("PAYING", order(second).getString("orderStatus"));
		assertEquals(second, doctorEntry("1001").getString("orderId"));
	}

	@Test
	public void unsubscribingEndsTheServiceAtOnce() throws Exception {
		AddExpertPrivateDoctorActivity add = openAddPrivateDoctor();
		ExpertPrivateDoctorDetailActivity detail = tapRecommended(add, "张伟", ExpertPrivateDoctorDetailActivity.class);
		assertTrue(AppDriver.idleUntil(() -> "张伟".equals(text(detail, R.id.text_name)), WAIT));
		click(detail, R.id.btn_employ_change);
		EmployDoctorChangeActivity change = AppDriver.follow(EmployDoctorChangeActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> costTexts(change).size() == 4, WAIT));
		// the last row, after the packages, is the unsubscribe choice
		chooseCost(change, 3);
		// The unsubscribe row replaces the date span with the cancel text.
		assertEquals("退订/取消服务", text(change, R.id.text_service_time_span));
		click(change, R.id.btn_next_step);

		// the server settles the order of no fee at once, so the confirmation goes on to completion
		OrderConfirmActivity confirm = AppDriver.follow(OrderConfirmActivity.class, WAIT);
		String orderId = confirm.getIntent().getStringExtra("orderId");
		// There is no pay step: a zero-fee order goes straight to the completed screen.
		OrderCompletedActivity completed = AppDriver.follow(OrderCompletedActivity.class, WAIT);
		assertTrue(confirm.isFinishing());
		JSONObject order = order(orderId);
		assertEquals("PAID", order.getString("orderStatus"));
		assertEquals("退订私人医生服务：张伟", order.getString("subject"));
		assertEquals(0.0, order.getDouble("fee"), 0);
		// The hire is removed at once, even though the seeded service still had months to run.
		assertNull(employed(1003));

		// With no hired doctor left to consult, start consult only finishes the completed screen
		// and opens nothing.
		click(completed, R.id.btn_start_consult);
		assertTrue(AppDriver.idleUntil(completed::isFinishing, WAIT));
		assertNull(AppDriver.nextStarted(300));
		assertFalse(relatedDoctorIds().contains(1003));
		ListView consultList = (ListView) consultTab(main).findViewById(R.id.doctors_list);
		// The consult tab now lists only the remaining hired doctor.
		assertTrue(AppDriver.idleUntil(() -> texts(consultList).equals(Arrays.asList("陈明")), WAIT));

		// only a running service can be unsubscribed
		assertEquals("尚未聘请该医生或服务已过期", callServer("/patient/doctor/employchange.htm", "doctorId", "1003", "costId", "0").getString("message"));
	}

	@Test
	public void anOrderTheServerDoesNotHoldCannotBePaid() throws Exception {
		loginToMain(SEED_PHONE, SEED_PASSWORD);
		// An id the server does not hold; the confirmation is opened directly from an intent
		// rather than through the employ screens.
		Intent intent = new Intent(context(), OrderConfirmActivity.class).putExtra("orderId", "O99999999");
		OrderConfirmActivity confirm = AppDriver.open(intent);
		assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "订单不存在".equals(lastToast()), WAIT));
		// The pay button stays disabled and the fee stays blank, so the order cannot be paid.
		assertFalse(confirm.findViewById(R.id.btn_pay).isEnabled());
		assertEquals("", text(confirm, R.id.text_order_fee));
	}

	@Test
	@Config(shadows = JpegYuvImage.class)
	public void scannerDecodesOnlyFramesArmedByAFocus() throws Exception {
		main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_consult);
		touch(openAddExpert().findViewById(R.id.right_btn_text));
		AddExpertByQRCodeActivity scanner = AppDriver.follow(AddExpertByQRCodeActivity.class, WAIT);
		Camera camera = cameraOf(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Every frame has the size of a real frame at the preview size.
		byte[] code = qrFrame("doctor:1002", size.width, size.height);
		// A frame of the same length with every byte 128 holds no code.
		byte[] blank = new byte[code.length];
		Arrays.fill(blank, (byte) 128);

		// This frame arrives before any focus, so it is ignored.
		shadowOf(camera).invokePreviewCallback(code);
		touch(scanner.findViewById(R.id.view_qr_code_finder));
		// A failed focus arms nothing, so the next frame is ignored too.
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		shadowOf(camera).invokePreviewCallback(code);
		touch(scanner.findViewById(R.id.view_qr_code_finder));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(blank);
		// the blank frame used up the focus
		shadowOf(camera).invokePreviewCallback(code);
		// None of the four frames so far produced a toast.
		assertNull(ShadowToast.getLatestToast());

		touch(scanner.findViewById(R.id.view_qr_code_finder));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(code);
		assertTrue(AppDriver.idleUntil(() -> "解码结果是: doctor:1002，待确定数据格式".equals(lastToast()), WAIT));
	}

	/** From the app's start: login, the consult tab (its hired doctors listed), its "添加", then the private doctor row. */
	private AddExpertPrivateDoctorActivity openAddPrivateDoctor() throws Exception {
		main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_consult);
		ListView consultList = (ListView) consultTab(main).findViewById(R.id.doctors_list);
		// Waits until the consult list holds exactly the two seeded hires, so every test starts
		// from that known state.
		assertTrue(AppDriver.idleUntil(() -> texts(consultList).equals(Arrays.asList("张伟", "陈明")), WAIT));
		return openAddFromConsultTab();
	}

	/** The consult tab's "添加", then the private doctor row; the screen shows the recommended doctors. */
	private AddExpertPrivateDoctorActivity openAddFromConsultTab() throws Exception {
		AddExpertActivity addExpert = openAddExpert();
		clickRow(addExpert, R.id.addable_list, 0);
		AddExpertPrivateDoctorActivity add = AppDriver.follow(AddExpertPrivateDoctorActivity.class, WAIT);
		// Picking a row finishes the add menu, so the next visit opens a fresh one.
		assertTrue(addExpert.isFinishing());
		// The recommended grid fills from the server, so the wait ends once it has at least one
		// doctor.
		assertTrue(AppDriver.idleUntil(() -> doctorNames(add, R.id.recommended_doctor_list).size() > 0, WAIT));
		return add;
	}

	/** The consult tab's "添加": the menu of experts to add. */
	private AddExpertActivity openAddExpert() throws Exception {
		TextView addText = (TextView) consultTab(main).findViewById(R.id.right_btn_text);
		assertEquals("添加", addText.getText().toString());
		// This "添加" text view answers performClick, unlike the views that need touch().
		addText.performClick();
		return AppDriver.follow(AddExpertActivity.class, WAIT);
	}

	/** The consult tab's view: the second of the four tabs in the main screen's container. */
	private static View consultTab(MainActivity main) {
		return ((ViewGroup) main.findViewById(R.id.content_container)).getChildAt(1);
	}

	/** Types a keyword and presses the keyboard's search key, then waits for the new result list. */
	private static void search(SearchByNameAndIdActivity activity, String keyword) {
		// The old fragment is kept so the wait ends only when a new fragment replaces it and its
		// view exists. Comparing by identity counts even an identical result set as a new search.
		DoctorsListFragment before = resultsOf(activity);
		EditText keywordText = (EditText) activity.findViewById(R.id.text_keyword);
		keywordText.setText(keyword);
		keywordText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(AppDriver.idleUntil(() -> resultsOf(activity) != before && resultsOf(activity).getView() != null, WAIT));
	}

	/** The newest result list on the search screen. */
	private static DoctorsListFragment resultsOf(SearchByNameAndIdActivity activity) {
		return (DoctorsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_results_container);
	}

	private static Doctor recommended(AddExpertPrivateDoctorActivity add, String name) {
		AdapterView<?> grid = (AdapterView<?>) add.findViewById(R.id.recommended_doctor_list);
		// The doctor is found by the position of its name in the adapter; if names repeat, the
		// first match wins.
		return (Doctor) grid.getAdapter().getItem(doctorNames(grid).indexOf(name));
	}

	/** Taps a doctor in the recommended grid; follows the screen it opens when one is named. */
	private static <T extends Activity> T tapRecommended(AddExpertPrivateDoctorActivity add, String name, Class<T> next) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) add.findViewById(R.id.recommended_doctor_list);
		int position = doctorNames(grid).indexOf(name);
		// The row's view is built from the adapter instead of being found on screen, so the tap
		// works whether or not the row is laid out; the touch goes to the inner view with id grid.
		touch(grid.getAdapter().getView(position, null, grid).findViewById(R.id.grid));
		return next == null ? null : AppDriver.follow(next, WAIT);
	}

	/** From the doctor's detail: employ, choose the package at the position, next; the order's id. */
	private static String placeOrder(ExpertPrivateDoctorDetailActivity detail, int cost) throws Exception {
		// Waits for the name so the detail has loaded before employ is pressed.
		assertTrue(AppDriver.idleUntil(() -> !text(detail, R.id.text_name).isEmpty(), WAIT));
		click(detail, R.id.btn_employ);
		EmployDoctorActivity employ = AppDriver.follow(EmployDoctorActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> costTexts(employ).size() > 0, WAIT));
		chooseCost(employ, cost);
		click(employ, R.id.btn_next_step);
		return AppDriver.follow(OrderConfirmActivity.class, WAIT).getIntent().getStringExtra("orderId");
	}

	/** Touches a service cost row, as a person picks a package. */
	private static void chooseCost(Activity activity, int position) {
		AdapterView<?> costs = (AdapterView<?>) activity.findViewById(R.id.list_costs);
		// Like tapRecommended, this builds the row from the adapter and touches its cost text
		// view.
		touch(costs.getAdapter().getView(position, null, costs).findViewById(R.id.text_cost));
	}

	private static void clickRow(Activity activity, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		// Fires the list's item-click listener directly with a freshly built row view, passing the
		// position as the row id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A tap: the views here act on raw touch events. */
	private static void touch(View view) {
		// A down and an up event at the same moment and point (1,1) inside the view, which the
		// view's touch handling takes as a tap.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static List<String> costTexts(Activity activity) {
		AdapterView<?> costs = (AdapterView<?>) activity.findViewById(R.id.list_costs);
		List<String> texts = new ArrayList<String>();
		// A null adapter, while the costs are still loading, gives an empty list, so idleUntil can
		// poll the count.
		for (int i = 0; costs.getAdapter() != null && i < costs.getAdapter().getCount(); i++) {
			texts.add(((TextView) costs.getAdapter().getView(i, null, costs).findViewById(R.id.text_cost)).getText().toString());
		}
		return texts;
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each item's string form is taken; the consult list's items print as the doctors'
			// names.
			texts.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return texts;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> doctorNames(DoctorsListFragment fragment, int listId) {
		return doctorNames((AdapterView<?>) fragment.getView().findViewById(listId));
	}

	private static List<String> doctorNames(Activity activity, int listId) {
		return doctorNames((AdapterView<?>) activity.findViewById(listId));
	}

	private static List<String> doctorNames(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((Doctor) adapter.getItem(i)).getName());
		}
		return names;
	}

	private static String lastToast() {
		// Reads the toast's text from the TextView with id text in its view; this fails if no
		// toast has been shown yet.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** Today plus an amount of a calendar field, as the employ screens print dates. */
	private static String day(int field, int amount) {
		// Example: day(Calendar.MONTH, 1) is today's date one month later, printed as yyyy-MM-dd.
		Calendar calendar = Calendar.getInstance();
		calendar.add(field, amount);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	private List<Integer> relatedDoctorIds() {
		// The related doctors the app stored for the logged-in user; a null array gives an empty
		// list.
		JSONArray doctors = UserSpec.getRelatedDoctors(context(), Integer.parseInt(toolbox.getSharedPreference(context(), "userId")));
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; doctors != null && i < doctors.length(); i++) {
			ids.add(doctors.optJSONObject(i).optInt("id"));
		}
		return ids;
	}

	/** The server's search entry of a doctor, with the user's relation. */
	private JSONObject doctorEntry(String doctorId) throws Exception {
		// Searches by doctor id and takes the first entry, so the id must match one doctor.
		return post("/patient/doctor/search.htm", "by", "DOCTORID", "keyword", doctorId).getJSONArray("doctors").getJSONObject(0);
	}

	/** The order as the server holds it. */
	private JSONObject order(String orderId) throws Exception {
		return post("/patient/order/status.htm", "orderId", orderId).getJSONObject("order");
	}

	/** The server's entry of an employed doctor of the user, or null. */
	private JSONObject employed(int doctorId) throws Exception {
		// A linear scan of the user's employed doctors, matched on the integer id.
		JSONArray doctors = post("/patient/doctor/employed.htm").getJSONArray("doctors");
		for (int i = 0; i < doctors.length(); i++) {
			if (doctors.getJSONObject(i).getInt("id") == doctorId) {
				return doctors.getJSONObject(i);
			}
		}
		return null;
	}

	/** The server's answer to a call of the app's, which must succeed. */
	private JSONObject post(String path, String... namesAndValues) throws Exception {
		JSONObject answer = callServer(path, namesAndValues);
		// The whole answer serves as the assertion message, so a failed call shows what the server
		// returned.
		assertTrue(answer.toString(), answer.getBoolean("status"));
		return answer;
	}

	/** An NV21 preview frame: grey, with a QR code of the text in the finder's square (centred, 3/5 of the shorter side). */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// Example: a 640x480 preview gives a side of 288, with left 176 and top 96.
		int side = Math.min(width, height) * 3 / 5;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		Rect region = new Rect(left, top, left + side, top + side);
		// An NV21 buffer holds width*height luminance bytes followed by half as many chroma bytes;
		// all start at a mid grey of 128.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, region.width(), region.height());
		for (int y = 0; y < region.height(); y++) {
			for (int x = 0; x < region.width(); x++) {
				// Only the luminance plane is drawn: dark modules 0 and light ones 255, row by row
				// inside the square.
				frame[(region.top + y) * width + region.left + x] = matrix.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}

	/** The camera the scanner opened (Robolectric's). */
	private static Camera cameraOf(AddExpertByQRCodeActivity scanner) {
		// Reads the scanner's private camera field by reflection.
		return ReflectionHelpers.getField(scanner, "camera");
	}

	/**
	 * Stands in for the platform's native JPEG encoder of YuvImage, which Robolectric does not run: encodes the
	 * NV21 frame's region with ImageIO (the frames here are grey, so only the luminance plane is read).
	 */
	@Implements(YuvImage.class)
	public static class JpegYuvImage {
		/**
		 * Robolectric injects the real YuvImage here, so its data and width can be read.
		 */
		@RealObject
		private YuvImage image;

		@Implementation
		protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
			// A grey image of the requested rectangle's size; quality is not used.
			BufferedImage region = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
			byte[] data = image.getYuvData();
			for (int y = 0; y < rectangle.height(); y++) {
				for (int x = 0; x < rectangle.width(); x++) {
					// Indexes the luminance plane at the rectangle's offset. The & 0xff turns the
					// signed byte into 0..255.
					int luminance = data[(rectangle.top + y) * image.getWidth() + rectangle.left + x] & 0xff;
					region.getRaster().setSample(x, y, 0, luminance);
				}
			}
			// ImageIO.write returns false when it finds no JPEG writer, and that becomes
			// compressToJpeg's result.
			return ImageIO.write(region, "jpeg", stream);
		}
	}
}
