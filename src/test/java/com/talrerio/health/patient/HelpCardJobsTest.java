/*
 * Drives the patient app's help card screens end to end under Robolectric against the test server.
 * Each test logs in, opens the card screen from the "me" tab's tools list, works the editor,
 * chooser and preview screens through raw touches, then checks both the visible texts and what the
 * server returns from its own query. Child screens hand results back only through returnResult, so
 * each followed child must be returned to its parent before the parent is checked. setUpThePhone
 * registers in-process contacts and gallery providers before each test, and ShadowGalleryImages
 * routes the app's MediaStore image inserts into that same gallery.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.health.patient.local.UserSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** 救助卡：创建、编辑、拨打紧急联系人、保存为图片与设为壁纸。 */
@Config(shadows = HelpCardJobsTest.ShadowGalleryImages.class)
public class HelpCardJobsTest extends AppTestCase {

	/** Rows of the card's items, in the screens' order. */
	private static final int BIRTHDAY = 0, BLOOD_TYPE = 1, DISEASE_HISTORY = 2, DRUG_ALLERGY = 3, FIRST_AID_KIT = 4, FIRST_AID_METHOD = 5;

	/** A card as the server holds it; its birthday is 1958-11-03 (before 1970, a negative time). */
	private static final String CARD = "{\"name\":\"张三\",\"birthday\":-352209600000,\"bloodType\":\"B\",\"diseaseHistory\":\"高血压\","
			+ "\"drugAllergy\":\"青霉素\",\"firstAidKit\":\"硝酸甘油\",\"firstAidMethod\":\"舌下含服硝酸甘油\","
			+ "\"friends\":[{\"name\":\"李四\",\"relationship\":\"配偶\",\"mobile\":\"13900000002\"}],\"time\":0}";

	/**
	 * Kept from setUp so a test can place photos with putPhoto and check saved images with holds;
	 * a new provider is registered before each test, so no image carries over between tests.
	 */
	private PhoneGallery gallery;

	@Before
	public void setUpThePhone() throws Exception {
		// Marked mounted so external storage reports as usable; putPhoto writes under the public
		// DCIM folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Contacts are added in this order, so the provider gives 王五 id 1 and Alice id 2; the
		// Alice-first order asserted later is produced by the chooser screen, not by this
		// provider.
		PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		contacts.add("王五", "13700000005");
		contacts.add("Alice", "13600000006");
		// Registered under the MediaStore authority, so resolver calls from the app and from
		// ShadowGalleryImages land in this same instance.
		gallery = Robolectric.setupContentProvider(PhoneGallery.class, MediaStore.AUTHORITY);
	}

	@Test
	public void createAHelpCard() throws Exception {
		HelpCardActivity cards = helpCards();
		// With no card on the server the empty layout is shown, and tapping its text opens the
		// editor.
		assertEquals(View.VISIBLE, cards.findViewById(R.id.layout_without_records).getVisibility());
		touch(cards.findViewById(R.id.text_use_help_record));
		HelpCardEditorActivity editor = AppDriver.follow(HelpCardEditorActivity.class, WAIT);

		// The photo: picked from the phone's gallery in ChooseImageActivity, cropped square by the crop app.
		File photo = gallery.putPhoto("IMG_0001.jpg", 480, 640);
		touch(editor.findViewById(R.id.text_picture));
		ChooseImageActivity chooser = AppDriver.follow(ChooseImageActivity.class, WAIT);
		// pickAndCrop ends with the chooser finishing, which is what lets its result be delivered
		// to the editor on the next line.
		pickAndCrop(chooser, photo);
		returnResult(editor, chooser);
		// Delivering the cropped photo opens the upload dialog at once; its message is read from
		// the latest dialog.
		assertEquals("上传中，请稍候...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		// Waits until the upload dialog closes before filling in the other fields.
		assertTrue(AppDriver.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));

		type(editor, R.id.edit_name, "张三");
		// The month is a zero-based Calendar constant; NOVEMBER here comes out as 11 in the
		// asserted text 1958-11-03.
		chooseBirthday(editor, 1958, Calendar.NOVEMBER, 3);
		// Position 2 of the blood type choices is the one later shown and stored as AB, as the
		// checks below require.
		chooseBloodType(editor, 2);
		itemEdit(editor, DISEASE_HISTORY).setText("高血压");
		itemEdit(editor, DRUG_ALLERGY).setText("青霉素");
		itemEdit(editor, FIRST_AID_KIT).setText("硝酸甘油");
		itemEdit(editor, FIRST_AID_METHOD).setText("舌下含服硝酸甘油，拨打120");

		// An emergency contact: a new row, its relationship, then its person from the phone's contacts.
		ListView friends = (ListView) editor.findViewById(R.id.list_friends);
		// This first touch on the empty row's name comes before a relationship is chosen; only the
		// second touch, after 配偶 is picked, is expected to open the contact chooser.
		touch(row(friends, 0).findViewById(R.id.text_name));
		touch(row(friends, 0).findViewById(R.id.edit_relationship));
		clickChoice("配偶");
		touch(row(friends, 0).findViewById(R.id.text_name));
		ChooseContactActivity chooseContact = AppDriver.follow(ChooseContactActivity.class, WAIT);
		ListView contactList = (ListView) chooseContact.findViewById(R.id.list_contacts);
		// Contacts load asynchronously, so the list is polled until both provider contacts appear;
		// letter header rows are left out by contactNames.
		assertTrue(AppDriver.idleUntil(() -> contactNames(contactList).size() == 2, WAIT));
		assertEquals(List.of("Alice", "王五"), contactNames(contactList));
		// contactPosition counts header rows too, so the index equals the adapter position
		// clickRow needs.
		clickRow(contactList, contactPosition(contactList, "王五"));
		returnResult(editor, chooseContact);
		assertEquals("王五", ((TextView) row(friends, 0).findViewById(R.id.text_name)).getText().toString());

		// The top bar's right text saves; the test waits for the editor to finish, then delivers
		// its result so the card screen switches to its records layout.
		touch(editor.getRightBtnText());
		assertTrue(AppDriver.idleUntil(editor::isFinishing, WAIT));
		returnResult(cards, editor);
		assertTrue(AppDriver.idleUntil(() -> cards.findViewById(R.id.layout_records).getVisibility() == View.VISIBLE, WAIT));

		List<String> shown = AppDriver.visibleTexts(cards);
		// Each expected value must be among the screen's visible texts; the failure message lists
		// everything shown.
		for (String text : new String[] {"张三", "1958-11-03", "AB", "高血压", "青霉素", "硝酸甘油", "舌下含服硝酸甘油，拨打120", "配偶", "王五"}) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}
		// Read back through the server's own query, independent of what the app cached.
		JSONObject card = serverCards().getJSONObject(0);
		assertEquals("张三", card.getString("name"));
		assertEquals("AB", card.getString("bloodType"));
		assertEquals("舌下含服硝酸甘油，拨打120", card.getString("firstAidMethod"));
		JSONObject friend = card.getJSONArray("friends").getJSONObject(0);
		assertEquals("王五", friend.getString("name"));
		assertEquals("13700000005", friend.getString("mobile"));
		assertEquals("配偶", friend.getString("relationship"));
		// The photo is stored on the server and served back.
		byte[] served = download(card.getString("headerImageUrl"));
		// The served bytes must decode as an Android bitmap; a null decode fails the check.
		assertNotNull(BitmapFactory.decodeByteArray(served, 0, served.length));
	}

	@Test
	public void editAHelpCard() throws Exception {
		// The card is added on the server before the screen opens, so the editor starts filled
		// from CARD.
		HelpCardActivity cards = helpCardsHolding(CARD);
		HelpCardEditorActivity editor = operation(cards, R.id.btn_action_edit, HelpCardEditorActivity.class);
		assertEquals("青霉素", itemEdit(editor, DRUG_ALLERGY).getText().toString());
		assertEquals("1958-11-03", itemEdit(editor, BIRTHDAY).getText().toString());
		// the date picker opens at the stored birthday
		touch(itemEdit(editor, BIRTHDAY));
		// getRootView climbs from the picker to the dialog's root, where its confirm and cancel
		// buttons are looked up.
		View picker = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker).getRootView();
		assertEquals(1958, ((DatePicker) picker.findViewById(R.id.date_picker)).getYear());
		// Cancelling leaves the stored birthday as it was.
		picker.findViewById(R.id.cancel_btn).performClick();
		itemEdit(editor, DRUG_ALLERGY).setText("阿司匹林");
		// Position 3 is the choice shown and stored as O, per the checks below.
		chooseBloodType(editor, 3);

		touch(editor.getRightBtnText());
		assertTrue(AppDriver.idleUntil(editor::isFinishing, WAIT));
		returnResult(cards, editor);
		// Polled until the changed allergy text is visible on the card screen.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(cards).contains("阿司匹林"), WAIT));
		assertTrue(AppDriver.visibleTexts(cards).contains("O"));

		JSONArray held = serverCards();
		// Still one card: the edit changed the existing card instead of adding a second one.
		assertEquals(1, held.length());
		assertEquals("阿司匹林", held.getJSONObject(0).getString("drugAllergy"));
		assertEquals("O", held.getJSONObject(0).getString("bloodType"));
		// The friend from CARD survives the edit untouched.
		assertEquals("李四", held.getJSONObject(0).getJSONArray("friends").getJSONObject(0).getString("name"));
	}

	@Test
	public void callAnEmergencyContact() throws Exception {
		HelpCardActivity cards = helpCardsHolding(CARD);
		ListView friends = (ListView) cards.findViewById(R.id.list_friends);
		assertEquals("李四", ((TextView) row(friends, 0).findViewById(R.id.text_name)).getText().toString());
		// The call icon of the first friend row must start ACTION_CALL with a tel: URI built from
		// that friend's mobile in CARD.
		touch(row(friends, 0).findViewById(R.id.image_call));
		Intent call = AppDriver.nextStarted(WAIT);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:13900000002"), call.getData());
	}

	@Test
	public void saveTheCardAsAnImageInTheGalleryAndSetItAsWallpaper() throws Exception {
		HelpCardActivity cards = helpCardsHolding(CARD);

		// The save operation opens a preview that shows the card and finishes by itself; the toast
		// then carries the saved file's path after a fixed prefix.
		HelpCardPreviewActivity capture = operation(cards, R.id.btn_action_save_as_image, HelpCardPreviewActivity.class);
		assertTrue(AppDriver.visibleTexts(capture).contains("舌下含服硝酸甘油"));
		assertTrue(AppDriver.visibleTexts(capture).contains("1958-11-03"));
		assertTrue(AppDriver.idleUntil(capture::isFinishing, WAIT));
		String saved = lastToast();
		assertTrue(saved, saved.startsWith("截图保存到 "));
		// Strips the prefix to get the path, e.g. the toast 截图保存到 /a/b gives /a/b.
		File image = new File(saved.substring("截图保存到 ".length()));
		assertTrue(image.isFile());
		assertNotNull(BitmapFactory.decodeFile(image.getPath()));
		// Passes only if the name the app gives insertImage equals the saved file's own name,
		// since holds compares DISPLAY_NAME.
		assertTrue(gallery.holds(image.getName()));

		// The same preview screen, started from the wallpaper button, finishes after setting the
		// system wallpaper.
		HelpCardPreviewActivity wallpaper = operation(cards, R.id.btn_action_set_as_wallpaper, HelpCardPreviewActivity.class);
		assertTrue(AppDriver.idleUntil(wallpaper::isFinishing, WAIT));
		assertTrue(AppDriver.idleUntil(() -> "壁纸设置成功".equals(lastToast()), WAIT));
		// The bitmap is read back from Robolectric's WallpaperManager shadow for the system
		// wallpaper slot.
		Bitmap set = shadowOf(WallpaperManager.getInstance(context())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(set);
		assertTrue(set.getWidth() > 0 && set.getHeight() > 0);
	}

	// ---- rules and error paths ----

	@Test
	public void anIncompleteCardIsNotSaved() throws Exception {
		HelpCardActivity cards = helpCards();
		touch(cards.findViewById(R.id.text_use_help_record));
		HelpCardEditorActivity editor = AppDriver.follow(HelpCardEditorActivity.class, WAIT);
		type(editor, R.id.edit_name, "张三");
		// Only the name, blood type and one item are filled; birthday and the other items stay
		// empty.
		chooseBloodType(editor, 0);
		itemEdit(editor, DISEASE_HISTORY).setText("高血压");
		touch(editor.getRightBtnText());
		// The incompleteness toast appears, the editor stays open and nothing reaches the server.
		assertTrue(AppDriver.idleUntil(() -> "请完整填写救助卡信息".equals(lastToast()), WAIT));
		assertFalse(editor.isFinishing());
		assertEquals(0, serverCards().length());
	}

	@Test
	public void leavingAnEditedCardAsksFirstAndReportsNothingUpdated() throws Exception {
		HelpCardActivity cards = helpCardsHolding(CARD);
		HelpCardEditorActivity editor = operation(cards, R.id.btn_action_edit, HelpCardEditorActivity.class);
		// Choosing Alice for the existing friend row changes the card in the editor without saving
		// it.
		touch(row((ListView) editor.findViewById(R.id.list_friends), 0).findViewById(R.id.text_name));
		ChooseContactActivity chooseContact = AppDriver.follow(ChooseContactActivity.class, WAIT);
		ListView contactList = (ListView) chooseContact.findViewById(R.id.list_contacts);
		assertTrue(AppDriver.idleUntil(() -> contactNames(contactList).size() == 2, WAIT));
		clickRow(contactList, contactPosition(contactList, "Alice"));
		returnResult(editor, chooseContact);

		// Back does not finish at once; it shows a confirm dialog first.
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertTrue(editor.isFinishing());
		// The default true makes the check fail if the extra is absent, so the editor must report
		// updated=false explicitly.
		assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("updated", true));
		assertEquals("李四", serverCards().getJSONObject(0).getJSONArray("friends").getJSONObject(0).getString("name"));
	}

	@Test
	public void aChangeTheServerRefusesShowsItsMessageAndKeepsTheEditorOpen() throws Exception {
		HelpCardActivity cards = helpCardsHolding(CARD);
		HelpCardEditorActivity editor = operation(cards, R.id.btn_action_edit, HelpCardEditorActivity.class);
		// Meanwhile the card is removed elsewhere.
		String id = String.valueOf(serverCards().getJSONObject(0).getInt("id"));
		assertTrue(callServer("/patient/assist/helpcard.htm", "mode", "remove", "id", id).getBoolean("status"));

		itemEdit(editor, DRUG_ALLERGY).setText("阿司匹林");
		touch(editor.getRightBtnText());
		// The server's refusal text is shown as a toast and the editor stays open.
		assertTrue(AppDriver.idleUntil(() -> "记录不存在".equals(lastToast()), WAIT));
		assertFalse(editor.isFinishing());
		assertEquals(0, serverCards().length());
	}

	// ---- helpers ----

	/** The help card screen, opened from the "me" tab, with the server's answer arrived. */
	private HelpCardActivity helpCards() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		click(main, R.id.tab_self);
		// Row 0 of the tools list is the entry that opens the help card screen.
		clickRow((ListView) main.findViewById(R.id.tools_list), 0);
		HelpCardActivity cards = AppDriver.follow(HelpCardActivity.class, WAIT);
		// The user id comes from the shared preference written at login.
		int userId = Integer.parseInt(toolbox.getSharedPreference(context(), "userId"));
		// Polls the app's cache for this user's cards until it holds a value.
		assertTrue(AppDriver.idleUntil(() -> UserSpec.getHelpCards(context(), userId) != null, WAIT));
		return cards;
	}

	/** The help card screen of a user whose card the server already holds. */
	private HelpCardActivity helpCardsHolding(String card) throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		// Added before the screen opens, so its first query already contains the card; the body is
		// the card JSON as given.
		assertTrue(callServer("/patient/assist/helpcard.htm", "mode", "add", "body", card).getBoolean("status"));
		click(main, R.id.tab_self);
		clickRow((ListView) main.findViewById(R.id.tools_list), 0);
		HelpCardActivity cards = AppDriver.follow(HelpCardActivity.class, WAIT);
		// Waits for the records layout, which is shown once a held card has arrived.
		assertTrue(AppDriver.idleUntil(() -> cards.findViewById(R.id.layout_records).getVisibility() == View.VISIBLE, WAIT));
		return cards;
	}

	/** Opens the card's operations sheet and taps one; returns the screen it starts. */
	private static <T extends Activity> T operation(HelpCardActivity cards, int buttonId, Class<T> type) throws Exception {
		// The right top-bar button opens the operations sheet, which is then read as the latest
		// dialog.
		cards.getRightBtn().performClick();
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		return AppDriver.follow(type, WAIT);
	}

	private JSONArray serverCards() throws Exception {
		// The content array of a query call; empty when the user holds no card.
		return callServer("/patient/assist/helpcard.htm", "mode", "query").getJSONArray("content");
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response into memory; try-with-resources closes the stream.
			return in.readAllBytes();
		}
	}

	/** Picks the gallery's photo in ChooseImageActivity and acts as the crop app, which returns it square. */
	private static void pickAndCrop(ChooseImageActivity chooser, File photo) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) chooser.findViewById(R.id.images_container);
		// The adapter is set only after the chooser loads the gallery, so it is polled for.
		assertTrue(AppDriver.idleUntil(() -> grid.getAdapter() != null, WAIT));
		// The camera's cell comes first, then the gallery's photos.
		assertEquals(2, grid.getAdapter().getCount());
		// Cell 1 is the one photo the test put in; its bound view's image is clicked.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.target_image).performClick();

		// Clicking the photo must start the crop action with the photo's file URI as data.
		Intent crop = AppDriver.nextStarted(WAIT);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(photo), crop.getData());
		// Builds the crop result at the size the app asked for through outputX and outputY, filled
		// with one flat colour.
		Bitmap cropped = Bitmap.createBitmap(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.rgb(0x80, 0xA0, 0xC0));
		// Delivering the bitmap under data must make the chooser finish.
		shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(chooser.isFinishing());
	}

	private static void chooseBirthday(HelpCardEditorActivity editor, int year, int month, int day) {
		// Opens the date dialog from the birthday row, sets the date directly on the picker and
		// confirms.
		touch(itemEdit(editor, BIRTHDAY));
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker).getRootView();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
		dialog.findViewById(R.id.confirm_btn).performClick();
	}

	private static void chooseBloodType(HelpCardEditorActivity editor, int position) {
		// Opens the blood type choices from its row, then clicks the given position in the choice
		// list.
		touch(itemEdit(editor, BLOOD_TYPE));
		clickChoice(position);
	}

	private static void clickChoice(String text) {
		// The choice list must hold the strings themselves, since items are compared with equals;
		// a miss fails the test.
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choices_list);
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			if (text.equals(choices.getAdapter().getItem(i))) {
				clickRow(choices, i);
				return;
			}
		}
		throw new AssertionError("no choice " + text);
	}

	private static void clickChoice(int position) {
		// Clicks by position without checking the text shown there.
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choices_list), position);
	}

	/** The value field of one item row (rows are rebuilt after each choice, so look it up each time). */
	private static EditText itemEdit(Activity activity, int row) {
		// Row indexes are the constants above, e.g. DRUG_ALLERGY 3 is the fourth child of the
		// container.
		ViewGroup items = (ViewGroup) activity.findViewById(R.id.layout_items_container);
		return (EditText) items.getChildAt(row).findViewById(R.id.edit_item_value);
	}

	/** A row of a list as its adapter binds it now. */
	private static View row(ListView list, int position) {
		// Binds a new view with no recycled view, so it reflects the adapter's data now rather
		// than the on-screen child.
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(AdapterView<?> list, int position) {
		// The position is passed as the item id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The contact names in the list's rows, in order; rows of letters hold null. */
	private static List<String> contactRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// A null adapter gives an empty list, so polling before the list is set up simply sees no
		// rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A row counts as a contact only when layout_contact is VISIBLE; the null slot for
			// other rows keeps list indexes equal to adapter positions.
			boolean contact = row.findViewById(R.id.layout_contact).getVisibility() == View.VISIBLE;
			rows.add(contact ? ((TextView) row.findViewById(R.id.text_contact_name)).getText().toString() : null);
		}
		return rows;
	}

	private static List<String> contactNames(ListView list) {
		List<String> names = contactRows(list);
		// Drops the header slots, e.g. rows [null, Alice, null, 王五] give [Alice, 王五].
		names.removeIf(name -> name == null);
		return names;
	}

	private static int contactPosition(ListView list, String name) {
		// Gives -1 when no row shows the name.
		return contactRows(list).indexOf(name);
	}

	/** Delivers the result of a finished screen to the screen that started it for a result. */
	private static void returnResult(Activity parent, Activity child) {
		// The child must already be finishing; its own starting intent tells the parent's shadow
		// which for-result start this answers.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A tap: these views act on raw touch events. */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and the point (1,1) in the view's coordinates, so a view that
		// acts on ACTION_UP sees a complete tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null before any toast; the text is read from R.id.text in the toast's own view.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Stand-in for the phone's media provider (the gallery), which Robolectric lacks: its images are the photos a
	 * test puts in and the pictures apps insert.
	 */
	public static class PhoneGallery extends ContentProvider {

		/**
		 * One ContentValues per image in insertion order; an image's _ID is its index plus one.
		 */
		private final List<ContentValues> images = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		/** Puts a photo (a JPEG file in the camera's folder) in the gallery. */
		File putPhoto(String name, int width, int height) throws Exception {
			// Photos go into DCIM/Camera on the external storage marked mounted in setUp.
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
			dir.mkdirs();
			File file = new File(dir, name);
			// A blank RGB JPEG of the requested size, e.g. 480×640 in the create test.
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getPath());
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Goes through this provider's own insert, so it gets an _ID just as app inserts do.
			insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			return file;
		}

		/** Whether the gallery holds an image of this name. */
		boolean holds(String name) {
			for (ContentValues image : images) {
				// Matches on DISPLAY_NAME only, not on the stored path.
				if (name.equals(image.getAsString(MediaStore.Images.Media.DISPLAY_NAME))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Projection, selection and sort order are ignored: every query returns these four
			// columns for all images, in insertion order.
			String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};
			MatrixCursor cursor = new MatrixCursor(columns);
			for (ContentValues image : images) {
				// Values an insert did not supply come out as null in their column.
				cursor.addRow(new Object[] {image.get(columns[0]), image.get(columns[1]), image.get(columns[2]), image.get(columns[3])});
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The copy keeps later changes to the caller's values out of the stored image.
			ContentValues image = new ContentValues(values);
			// _ID is set before adding and the URI id after, so both equal the new size: the first
			// insert gets _ID 1 and a URI ending in /1.
			image.put(MediaStore.Images.Media._ID, images.size() + 1);
			images.add(image);
			return ContentUris.withAppendedId(uri, images.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * MediaStore's insertImage of a file decodes it with ImageDecoder and copies it through a file descriptor, neither
	 * of which Robolectric's legacy graphics and file descriptors can do: the file is checked with BitmapFactory and
	 * entered in the gallery as it is.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowGalleryImages {

		@Implementation
		protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description) throws FileNotFoundException {
			// A missing or undecodable file throws FileNotFoundException carrying the path.
			if (BitmapFactory.decodeFile(imagePath) == null) {
				throw new FileNotFoundException(imagePath);
			}
			ContentValues values = new ContentValues();
			// The path is stored as given and no copy is made, so the saved file itself must stay
			// where it is.
			values.put(MediaStore.Images.Media.DATA, imagePath);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.DESCRIPTION, description);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// The resolver routes this insert to PhoneGallery, and the content URI it returns is
			// handed back as a string.
			return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
		}
	}

	/**
	 * Stand-in for the phone's contacts provider (com.android.contacts), which Robolectric lacks: the contacts a
	 * test puts in, served as their contacts and data rows.
	 */
	public static class PhoneContacts extends ContentProvider {

		/**
		 * Codes UriMatcher returns for the two URI shapes served.
		 */
		private static final int CONTACTS = 1, CONTACT_DATA = 2;

		/**
		 * Built with NO_MATCH, so any other URI falls to the default branch of query.
		 */
		private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		/**
		 * Each person is {name, mobile}; the contact id is the index plus one.
		 */
		private final List<String[]> people = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
			// Matches one contact's data rows at contacts/<id>/data, using the Contacts.Data
			// directory name.
			matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/" + ContactsContract.Contacts.Data.CONTENT_DIRECTORY, CONTACT_DATA);
			return true;
		}

		/** Puts a contact with a name and a mobile number in the phone. */
		void add(String name, String mobile) {
			people.add(new String[] {name, mobile});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			switch (matcher.match(uri)) {
			case CONTACTS:
				MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
				for (int i = 0; i < people.size(); i++) {
					// Ids run 1 to n in insertion order.
					contacts.addRow(new Object[] {i + 1});
				}
				return contacts;
			case CONTACT_DATA:
				// Path segments are contacts, id, data, so segment 1 is the id; id 2 selects
				// people[1].
				String[] person = people.get(Integer.parseInt(uri.getPathSegments().get(1)) - 1);
				MatrixCursor data = new MatrixCursor(new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2});
				// The name row carries the name in both DATA1 and DATA2.
				data.addRow(new Object[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, person[0], person[0]});
				// The phone row carries the number in DATA1 and the mobile type in DATA2.
				data.addRow(new Object[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, person[1], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
				return data;
			default:
				// Unmatched URIs give null, not an empty cursor.
				return null;
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}
}
