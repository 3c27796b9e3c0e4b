/*
 * Exercises the medical record assistant and the chat-side medical library against the test
 * server: tests create, rename, extend and delete records, add and remove folder images picked
 * from the device, and pick a stored image back out through the library's three screens. Child
 * screens are followed with AppDriver.follow and handed back with returnResult, which also runs
 * the main looper, so each step's UI work has settled before the next check. Lists are read
 * through shownRow, which scrolls a row into view and returns the laid-out child. Server state is
 * set up and checked through callServer directly, independent of the app's cache.
 */
package com.talrerio.health.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.health.patient.local.UserSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** 病历助手：病历的创建、图片、编辑删除，以及聊天从病历库选图。 */
public class MedicalRecordJobsTest extends AppTestCase {

	/** 本测试是否已装上设备媒体库的替身。 */
	private boolean pictures = false;

	@Test
	public void createRecordWithTitleAndFolder() throws Exception {
		MedicalRecordAssistActivity assist = openAssist(loginToMain(SEED_PHONE, SEED_PASSWORD));
		assertTrue(assist.findViewById(R.id.layout_without_records).isShown());

		touch(assist.findViewById(R.id.text_use_medical_records_assist));
		MedicalRecordEditorActivity editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		// Eleven texts for a new record: the name row and its hint, four default folders each
		// followed by its image count, and the create-folder row.
		assertEquals(List.of("名称", "请输入病历名称", "电子病历", "0张图片", "诊断记录", "0张图片", "化验单", "0张图片", "药单", "0张图片", "创建文件夹"),
				rowTexts(editor.findViewById(R.id.list_actions)));

		// Tapping a row opens the text input screen; enterText types there and returns the value
		// to the editor.
		clickRow(editor.findViewById(R.id.list_actions), "名称");
		enterText(editor, "2026年体检");
		clickRow(editor.findViewById(R.id.list_actions), "创建文件夹");
		enterText(editor, "影像");
		assertTrue(rowTexts(editor.findViewById(R.id.list_actions)).containsAll(List.of("2026年体检", "影像")));

		touch(editor.findViewById(R.id.right_btn_text));
		assertTrue(AppDriver.idleUntil(editor::isFinishing, WAIT));
		// The editor's result carries updated=true; delivering it lets the assistant list show the
		// new record.
		assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("updated", false));
		returnResult(assist, editor);

		ListView records = assist.findViewById(R.id.list_records);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(records).contains("2026年体检"), WAIT));
		JSONArray held = serverRecords();
		assertEquals(1, held.length());
		assertEquals("2026年体检", held.getJSONObject(0).getString("title"));
		// The new folder is appended after the four default ones.
		assertEquals(List.of("电子病历", "诊断记录", "化验单", "药单", "影像"), directoryNames(held.getJSONObject(0)));
		// The app's local cache also holds exactly one record.
		assertEquals(1, UserSpec.getMedicalRecords(assist, userId()).length());
	}

	@Test
	public void addImagesToFolderViewOneAndRemoveIt() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		addRecordOnServer("门诊", "化验单");
		putDevicePicture("blood.jpg", 1);
		putDevicePicture("urine.jpg", 2);
		MedicalRecordAssistActivity assist = openAssist(main);
		clickRow(assist.findViewById(R.id.list_records), "门诊");
		MedicalRecordEditorActivity editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		clickRow(editor.findViewById(R.id.list_actions), "化验单");
		MedicalRecordDirectoryActivity directory = AppDriver.follow(MedicalRecordDirectoryActivity.class, WAIT);
		GridView images = directory.findViewById(R.id.grid_images);
		// A fresh folder grid holds only its add cell.
		assertEquals(1, images.getAdapter().getCount());

		// The add cell is at index 0 while the folder is empty; after one image it moves to index
		// 1, hence the second pick uses cell 1.
		pickDevicePicture(directory, 0, "blood.jpg");
		// Rebinds the grid on each poll and waits for one more cell and a 240-wide thumbnail in
		// every image cell.
		assertTrue(AppDriver.idleUntil(() -> {
			AppDriver.rebind(images);
			return images.getAdapter().getCount() == 2 && thumbnailsShown(images);
		}, WAIT));
		pickDevicePicture(directory, 1, "urine.jpg");
		assertTrue(AppDriver.idleUntil(() -> {
			AppDriver.rebind(images);
			return images.getAdapter().getCount() == 3 && thumbnailsShown(images);
		}, WAIT));

		// Cell 0 holds urine.jpg, the later pick, as the viewer's imageUrl shows.
		touch(gridCell(images, 0));
		ImageViewActivity viewer = AppDriver.follow(ImageViewActivity.class, WAIT);
		assertTrue(viewer.getIntent().getStringExtra("imageUrl").endsWith("urine.jpg"));
		assertTrue(viewer.findViewById(R.id.layout_topbar).isShown());
		assertTrue(AppDriver.idleUntil(() -> imageWidth(viewer.findViewById(R.id.image)) > 0, WAIT));
		// The viewer's right button removes the image; its result takes the grid from three cells
		// to two.
		click(viewer, R.id.right_btn);
		returnResult(directory, viewer);
		assertEquals(2, images.getAdapter().getCount());

		// Leaving the folder with the left button returns to the editor, whose row texts then show
		// the new count.
		click(directory, R.id.left_btn);
		returnResult(editor, directory);
		List<String> rows = rowTexts(editor.findViewById(R.id.list_actions));
		// rowTexts lists a row's texts in order, so the text after the folder name is its image
		// count.
		assertEquals("1张图片", rows.get(rows.indexOf("化验单") + 1));
		touch(editor.findViewById(R.id.right_btn_text));
		assertTrue(AppDriver.idleUntil(editor::isFinishing, WAIT));
		returnResult(assist, editor);

		JSONArray held = serverRecords().getJSONObject(0).getJSONArray("directories").getJSONObject(0).getJSONArray("images");
		assertEquals(1, held.length());
		// The one remaining image is expected to carry fileId 1 on this server.
		assertEquals("1", held.getJSONObject(0).getString("fileId"));
		byte[] served = download(held.getJSONObject(0).getString("url"));
		// A JPEG file starts with the bytes FF D8, which the served bytes are checked against.
		assertTrue(served.length > 2 && served[0] == (byte) 0xFF && served[1] == (byte) 0xD8);
	}

	@Test
	public void editTitleAndFoldersThenDeleteRecord() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		addRecordOnServer("旧病历", "电子病历", "药单");
		MedicalRecordAssistActivity assist = openAssist(main);
		ListView records = assist.findViewById(R.id.list_records);
		clickRow(records, "旧病历");
		MedicalRecordEditorActivity editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		ListView actions = editor.findViewById(R.id.list_actions);

		clickRow(actions, "名称");
		enterText(editor, "复诊病历");
		clickRow(actions, "创建文件夹");
		enterText(editor, "CT片");
		// A long press on a folder row asks for confirmation; confirming drops the folder from the
		// editor at once.
		longClickRow(actions, "药单");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定删除文件夹药单？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.confirm_btn).performClick();
		// 药单 is gone and CT片 appended; nothing reaches the server until the right text is tapped.
		assertEquals(List.of("名称", "复诊病历", "电子病历", "0张图片", "CT片", "0张图片", "创建文件夹"), rowTexts(actions));
		touch(editor.findViewById(R.id.right_btn_text));
		assertTrue(AppDriver.idleUntil(editor::isFinishing, WAIT));
		returnResult(assist, editor);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(records).contains("复诊病历"), WAIT));
		JSONObject held = serverRecords().getJSONObject(0);
		assertEquals("复诊病历", held.getString("title"));
		assertEquals(List.of("电子病历", "CT片"), directoryNames(held));

		clickRow(records, "复诊病历");
		editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		// For a record that already exists the editor shows the remove section.
		assertTrue(editor.findViewById(R.id.layout_remove).isShown());
		// Removing finishes the editor; the assistant then falls back to its empty layout and the
		// server holds no record.
		touch(editor.findViewById(R.id.text_remove_medical_record));
		assertTrue(AppDriver.idleUntil(editor::isFinishing, WAIT));
		returnResult(assist, editor);
		assertTrue(AppDriver.idleUntil(() -> assist.findViewById(R.id.layout_without_records).isShown(), WAIT));
		assertEquals(0, serverRecords().length());
	}

	@Test
	public void medicalLibraryReturnsPickedImageFileToCaller() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		// The record holds one uploaded 300×200 photo, so the waits below compare widths with 240.
		addRecordWithImageOnServer("血常规", "化验单");

		// 聊天页选病历图片：startActivityForResult(MedicalLibraryActivity)，结果里取 filePath
		main.startActivityForResult(new Intent(main, MedicalLibraryActivity.class), 3);
		MedicalLibraryActivity library = AppDriver.follow(MedicalLibraryActivity.class, WAIT);
		ListView records = library.findViewById(R.id.list_records);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(records).contains("血常规"), WAIT));
		assertTrue(AppDriver.idleUntil(() -> {
			AppDriver.rebind(records);
			// The first row's cover must show a bitmap 240 wide.
			return imageWidth(shownRow(records, 0).findViewById(R.id.image_cover)) == 240;
		}, WAIT));
		clickRow(records, "血常规");
		MedicalLibraryRecordActivity recordScreen = AppDriver.follow(MedicalLibraryRecordActivity.class, WAIT);
		// The library's record screen lists only the name and folders, with no create-folder row.
		assertEquals(List.of("名称", "血常规", "化验单", "1张图片"), rowTexts(recordScreen.findViewById(R.id.list_actions)));
		clickRow(recordScreen.findViewById(R.id.list_actions), "化验单");
		MedicalLibraryRecordDirectoryActivity directory = AppDriver.follow(MedicalLibraryRecordDirectoryActivity.class, WAIT);
		GridView images = directory.findViewById(R.id.grid_images);
		assertTrue(AppDriver.idleUntil(() -> {
			AppDriver.rebind(images);
			return imageWidth(gridCell(images, 0).findViewById(R.id.image_content)) == 240;
		}, WAIT));
		// Tapping a loaded image finishes the directory screen straight away.
		touch(gridCell(images, 0));

		assertTrue(directory.isFinishing());
		// Results travel back one screen at a time: directory to record screen, then record screen
		// to library, which then finishes with RESULT_OK.
		returnResult(recordScreen, directory);
		returnResult(library, recordScreen);
		assertTrue(library.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
		// The returned filePath must name a non-empty file on the device.
		File picked = new File(shadowOf(library).getResultIntent().getStringExtra("filePath"));
		assertTrue(picked.isFile());
		assertTrue(picked.length() > 0);
	}

	@Test
	public void recordNeedsTitleAndFolderNamesStayUnique() throws Exception {
		MedicalRecordAssistActivity assist = openAssist(loginToMain(SEED_PHONE, SEED_PASSWORD));
		touch(assist.findViewById(R.id.text_use_medical_records_assist));
		MedicalRecordEditorActivity editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		ListView actions = editor.findViewById(R.id.list_actions);

		touch(editor.findViewById(R.id.right_btn_text));
		// Saving with no title shows the hint text as a toast and keeps the editor open.
		assertTrue(AppDriver.idleUntil(() -> "请输入病历名称".equals(toastText()), WAIT));
		assertFalse(editor.isFinishing());

		clickRow(actions, "创建文件夹");
		// 药单 is one of the four defaults, so the duplicate name is refused.
		enterText(editor, "药单");
		assertTrue(AppDriver.idleUntil(() -> "文件夹已存在".equals(toastText()), WAIT));
		// Still the 11 texts of a new record, so no folder was added.
		assertEquals(11, rowTexts(actions).size());
		assertEquals(0, serverRecords().length());
	}

	@Test
	public void changeOfRecordRemovedElsewhereShowsServerMessage() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		addRecordOnServer("门诊", "化验单");
		MedicalRecordAssistActivity assist = openAssist(main);
		clickRow(assist.findViewById(R.id.list_records), "门诊");
		MedicalRecordEditorActivity editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		// Removes the record on the server after the editor has already loaded it.
		callServer("/patient/assist/medicalrecord.htm", "mode", "remove", "id", serverRecords().getJSONObject(0).getString("id"));

		clickRow(editor.findViewById(R.id.list_actions), "名称");
		enterText(editor, "门诊复查");
		touch(editor.findViewById(R.id.right_btn_text));
		assertTrue(AppDriver.idleUntil(() -> "记录不存在".equals(toastText()), WAIT));
		assertFalse(editor.isFinishing());
		assertEquals(0, serverRecords().length());
	}

	@Test
	public void leavingEditedRecordAsksBeforeDiscarding() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		addRecordOnServer("门诊", "化验单");
		MedicalRecordAssistActivity assist = openAssist(main);
		clickRow(assist.findViewById(R.id.list_records), "门诊");
		MedicalRecordEditorActivity editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		clickRow(editor.findViewById(R.id.list_actions), "创建文件夹");
		enterText(editor, "CT片");

		click(editor, R.id.left_btn);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first confirm is cancelled, so the editor stays; the second is confirmed and the
		// editor finishes reporting updated=false.
		assertEquals("确定放弃编辑？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.cancel_btn).performClick();
		assertFalse(editor.isFinishing());

		click(editor, R.id.left_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertTrue(editor.isFinishing());
		assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("updated", true));
		// The server still holds only the original folder.
		assertEquals(List.of("化验单"), directoryNames(serverRecords().getJSONObject(0)));
	}

	@Test
	public void listKeepsCachedRecordsWhenServerIsUnreachable() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		addRecordOnServer("门诊", "化验单");
		// Opening the assistant once stores the records in the app's cache; the screen is then
		// closed and the server stopped.
		openAssist(main).finish();
		server.stop();

		// The main screen is still on the self tab from openAssist, so its tools list is reachable
		// without clicking the tab again.
		clickRow(main.findViewById(R.id.tools_list), "病历助手");
		MedicalRecordAssistActivity assist = AppDriver.follow(MedicalRecordAssistActivity.class, WAIT);
		assertTrue(AppDriver.idleUntil(() -> "查询病历库出错".equals(toastText()), WAIT));
		// The cached record is still listed beside the error toast.
		assertEquals("门诊", rowTexts(assist.findViewById(R.id.list_records)).get(0));
	}

	@Test
	public void pictureGoneFromDeviceIsNotUploaded() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		addRecordOnServer("门诊", "化验单");
		// The picture is registered in the media store and then deleted, so the chooser can still
		// list it while its file is gone.
		assertTrue(new File(putDevicePicture("gone.jpg", 1)).delete());
		MedicalRecordAssistActivity assist = openAssist(main);
		clickRow(assist.findViewById(R.id.list_records), "门诊");
		MedicalRecordEditorActivity editor = AppDriver.follow(MedicalRecordEditorActivity.class, WAIT);
		clickRow(editor.findViewById(R.id.list_actions), "化验单");
		MedicalRecordDirectoryActivity directory = AppDriver.follow(MedicalRecordDirectoryActivity.class, WAIT);

		pickDevicePicture(directory, 0, "gone.jpg");
		// The unreadable file brings a toast, the grid keeps only its add cell, and leaving
		// reports updated=false.
		assertTrue(AppDriver.idleUntil(() -> "无法打开文件".equals(toastText()), WAIT));
		assertEquals(1, ((GridView) directory.findViewById(R.id.grid_images)).getAdapter().getCount());
		click(directory, R.id.left_btn);
		assertFalse(shadowOf(directory).getResultIntent().getBooleanExtra("updated", true));
	}

	@Test
	public void libraryImageNotLoadedCannotBePicked() throws Exception {
		MainActivity main = loginToMain(SEED_PHONE, SEED_PASSWORD);
		addRecordOnServer("血常规", "化验单");
		JSONObject record = serverRecords().getJSONObject(0);
		// Appends an image entry whose fileId no upload in this test produced.
		record.getJSONArray("directories").getJSONObject(0).getJSONArray("images").put(new JSONObject().put("fileId", "404"));
		// Stored on the server with change so the library loads the record with that image.
		callServer("/patient/assist/medicalrecord.htm", "mode", "change", "id", record.getString("id"), "body", record.toString());

		main.startActivityForResult(new Intent(main, MedicalLibraryActivity.class), 3);
		MedicalLibraryActivity library = AppDriver.follow(MedicalLibraryActivity.class, WAIT);
		ListView records = library.findViewById(R.id.list_records);
		assertTrue(AppDriver.idleUntil(() -> rowTexts(records).contains("血常规"), WAIT));
		clickRow(records, "血常规");
		MedicalLibraryRecordActivity recordScreen = AppDriver.follow(MedicalLibraryRecordActivity.class, WAIT);
		clickRow(recordScreen.findViewById(R.id.list_actions), "化验单");
		MedicalLibraryRecordDirectoryActivity directory = AppDriver.follow(MedicalLibraryRecordDirectoryActivity.class, WAIT);
		touch(gridCell(directory.findViewById(R.id.grid_images), 0));
		// Tapping a cell whose image never loaded shows the still-downloading toast and the screen
		// stays open.
		assertTrue(AppDriver.idleUntil(() -> "图片正在下载，请稍候".equals(toastText()), WAIT));
		assertFalse(directory.isFinishing());
	}

	// ------------------------------------------------------------------ 帮助方法

	/** 从“我”页的工具列表进入病历助手，等到服务器的病历列表已到达。 */
	private MedicalRecordAssistActivity openAssist(MainActivity main) throws Exception {
		click(main, R.id.tab_self);
		clickRow(main.findViewById(R.id.tools_list), "病历助手");
		MedicalRecordAssistActivity assist = AppDriver.follow(MedicalRecordAssistActivity.class, WAIT);
		// Polls the app's cache, keyed by the user id, until it holds a value.
		assertTrue(AppDriver.idleUntil(() -> UserSpec.getMedicalRecords(assist, userId()) != null, WAIT));
		return assist;
	}

	/** 在打开的文字输入页输入并确定，把结果交回调用页。 */
	private void enterText(Activity caller, String text) throws Exception {
		// Must follow an action that starts the text input screen, since it follows that screen
		// first.
		SimpleTextInputActivity input = AppDriver.follow(SimpleTextInputActivity.class, WAIT);
		type(input, R.id.edit_usage, text);
		// The right text confirms; returnResult then asserts the input screen finished.
		touch(input.findViewById(R.id.right_btn_text));
		returnResult(caller, input);
	}

	private int userId() {
		// Parsed from the userId preference written at login; a missing value fails parsing with
		// NumberFormatException.
		return Integer.parseInt(toolbox.getSharedPreference(context(), "userId"));
	}

	/** 子页已结束：像系统一样把它的结果交给启动它的页面。 */
	private static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Idling the main looper runs whatever the parent posted while handling the result before
		// the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 按下并抬起（这些控件只听触摸事件）。 */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		// Idles the main looper so work posted by the tap has run before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 列表各行显示的文字，按行依次排列（屏幕外的行先滚到可见处，如同人往下翻）。 */
	private static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		// A null adapter gives an empty list, so polls made before the list is ready see no rows.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row adds all its visible texts, e.g. a folder row adds its name and then its
			// count.
			texts.addAll(texts(shownRow(list, i)));
		}
		return texts;
	}

	/** 列表的第 position 行（已排好版的子视图）；不在屏幕上时先滚过去。 */
	private static View shownRow(ListView list, int position) {
		// Idled first so pending layout is done and the visible range is current.
		shadowOf(Looper.getMainLooper()).idle();
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			// setSelection scrolls the row into view; idling again lays it out.
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Children are indexed from the first visible position, e.g. first visible 3 and position
		// 5 give child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden view hides its whole subtree, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			// Texts are trimmed and blank ones are skipped.
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		// Children are walked in order, depth first, so texts follow the layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** 点击显示着该文字的行。 */
	private static void clickRow(ListView list, String text) {
		int position = rowShowing(list, text);
		// The item id comes from the adapter, unlike the help card helper that passes the
		// position.
		list.performItemClick(shownRow(list, position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 长按显示着该文字的行。 */
	private static void longClickRow(ListView list, String text) {
		int position = rowShowing(list, text);
		// Calls the list's registered long-click listener directly with the laid-out row.
		list.getOnItemLongClickListener().onItemLongClick(list, shownRow(list, position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int rowShowing(ListView list, String text) {
		// The first row whose visible texts include the text wins; on a miss the error lists every
		// row's texts.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (texts(shownRow(list, i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + text + ": " + rowTexts(list));
	}

	private static List<String> directoryNames(JSONObject record) throws Exception {
		List<String> names = new ArrayList<String>();
		JSONArray directories = record.getJSONArray("directories");
		// Folder names in the order the server returns them.
		for (int i = 0; i < directories.length(); i++) {
			names.add(directories.getJSONObject(i).getString("name"));
		}
		return names;
	}

	/** 在服务器上为本用户加一份病历（只有文件夹，没有图片）。 */
	private void addRecordOnServer(String title, String... directories) throws Exception {
		JSONArray array = new JSONArray();
		for (String directory : directories) {
			// Each folder starts with an empty images array.
			array.put(new JSONObject().put("name", directory).put("images", new JSONArray()));
		}
		JSONObject body = new JSONObject().put("title", title).put("directories", array).put("time", 0);
		// The record's time is 0; the add call must report status true.
		assertTrue(callServer("/patient/assist/medicalrecord.htm", "mode", "add", "body", body.toString()).getBoolean("status"));
	}

	/** 在服务器上加一份病历，其文件夹里有一张上传的 300×200 照片。 */
	private void addRecordWithImageOnServer(String title, String directory) throws Exception {
		// Uploads the JPEG as MIME Base64 with suffix jpg; the server answers with the fileId used
		// below.
		String fileId = callServer("/patient/assist/medicalrecordupload.htm", "content", Base64.getMimeEncoder().encodeToString(jpeg(300, 200)), "suffix", "jpg").getString("fileId");
		addRecordOnServer(title, directory);
		// The record is fetched back to learn its server id and current body, which is then sent
		// back with the image appended.
		JSONObject record = serverRecords().getJSONObject(0);
		record.getJSONArray("directories").getJSONObject(0).getJSONArray("images").put(new JSONObject().put("fileId", fileId));
		assertTrue(callServer("/patient/assist/medicalrecord.htm", "mode", "change", "id", record.getString("id"), "body", record.toString()).getBoolean("status"));
	}

	/** 服务器为本用户保存的病历（经服务器自己的查询接口）。 */
	private JSONArray serverRecords() throws Exception {
		return callServer("/patient/assist/medicalrecord.htm", "mode", "query").getJSONArray("content");
	}

	/** 在设备的图片目录放一张照片，并登记到媒体库（如同系统扫描到它）。 */
	private String putDevicePicture(String name, long modified) throws Exception {
		// The media provider is registered on the first call only; later pictures in the same test
		// go to the same instance.
		if (!pictures) {
			Robolectric.setupContentProvider(DevicePicturesProvider.class, MediaStore.AUTHORITY);
			pictures = true;
		}
		// Pictures go into Pictures/Camera on external storage.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
		dir.mkdirs();
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			// Each picture is a 300×200 JPEG.
			out.write(jpeg(300, 200));
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// modified is stored as DATE_MODIFIED unchanged.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
		context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The absolute path is returned so a test can delete the file while its media entry stays.
		return file.getAbsolutePath();
	}

	/** 点文件夹的“添加”格，在选择图片页点这张照片，把它交回文件夹页。 */
	private void pickDevicePicture(MedicalRecordDirectoryActivity directory, int addCell, String name) throws Exception {
		// Touches the add cell, then searches the chooser's cells for the picture.
		touch(gridCell(directory.findViewById(R.id.grid_images), addCell));
		ChooseImageActivity choose = AppDriver.follow(ChooseImageActivity.class, WAIT);
		GridView pictures = choose.findViewById(R.id.images_container);
		assertTrue(AppDriver.idleUntil(() -> pictures.getAdapter() != null, WAIT));
		for (int i = 0; i < pictures.getAdapter().getCount(); i++) {
			ImageView picture = gridCell(pictures, i).findViewById(R.id.target_image);
			String path = picture.isShown() ? String.valueOf(picture.getTag()).replace("file://", "") : "";
			// Matched on a leading slash, so a file such as xblood.jpg is not taken for blood.jpg.
			if (path.endsWith("/" + name)) {
				// 照片还在设备上时，给它的缩略图一点时间显示出来（点击只用到照片的路径）
				int placeholder = imageWidth(picture);
				// The wait's result is ignored: the click goes ahead after 3000 ms even if the
				// thumbnail never changed, and a deleted file ends the wait at once.
				AppDriver.idleUntil(() -> !new File(path).exists() || imageWidth(picture) != placeholder, 3000);
				picture.performClick();
				returnResult(directory, choose);
				return;
			}
		}
		throw new AssertionError("no picture " + name);
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Red and green follow x and y modulo 256, so the pixels vary across the image.
				image.setRGB(x, y, new Color(x % 256, y % 256, 128).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response into memory; try-with-resources closes the stream.
			return in.readAllBytes();
		}
	}

	/** 网格里这一格（已排好版的子视图）。 */
	private static View gridCell(GridView grid, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Unlike shownRow this does not scroll; a cell outside the visible range gives null.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** 最近一条提示的文字（提示用自己的布局，文字在 R.id.text）。 */
	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Null before any toast.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	/** 文件夹网格里每张图片（末格“添加”除外）都已显示缩略图（300×200 的照片缩到 240 宽）。 */
	private static boolean thumbnailsShown(GridView grid) {
		// Stops before the last cell, e.g. with 3 cells only cells 0 and 1 are checked.
		for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
			if (imageWidth(gridCell(grid, i).findViewById(R.id.image_content)) != 240) {
				return false;
			}
		}
		return true;
	}

	/** 图片控件显示的位图宽度；还没有位图时为 -1。 */
	private static int imageWidth(View image) {
		Drawable drawable = ((ImageView) image).getDrawable();
		// Any drawable other than a BitmapDrawable holding a bitmap also gives -1.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap().getWidth();
		}
		return -1;
	}
}
