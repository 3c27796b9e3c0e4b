/*
 * Lets a user create a new medical record or change an existing one, and then save it to the
 * server or delete it there. onCreate reads the mode extra and either parses the record extra or
 * seeds a fresh record with four default folders, then builds the top bar and the list.
 * displayMedicalRecord turns the record into list rows: the title, one row per folder, and a
 * create-folder row. Tapping a row opens an input or folder screen, and onActivityResult merges
 * that screen's result back into the record and redraws. Save and delete send HTTP requests
 * through VolleyTool, guarded by the shared networking flag, and handleEditDone ends the screen,
 * reporting whether the server record changed.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.SimpleCommandItem;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.MedicalRecord;
import com.talrerio.health.patient.obj.MedicalRecordImage;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the record being edited in memory; nothing is sent to the server until Save or the remove
 * label is used.
 */
public class MedicalRecordEditorActivity extends LocalTopBarActivity {
    /**
     * Chosen from the "mode" extra through Mode.valueOf, so the extra must match a constant name
     * exactly. Create hides the remove section and saves with the add request; Edit shows it and
     * saves with the change request, which also carries the record id.
     */
    public enum Mode {
        Create,
        Edit
    }

    /**
     * Folder names added, in this order, to every record started in Create mode; they appear
     * directly as list rows.
     */
    public static final String[] DEFAULT_DIR_NAMES = {
            "电子病历",
            "诊断记录",
            "化验单",
            "药单"
    };

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
     * must stay distinct.
     */
    private static final int ACTION_SET_RECORD_TITLE = 0;

    private static final int ACTION_CREATE_NEW_DIR = 1;

    private static final int ACTION_EDIT_DIR = 2;

    /**
     * The single tag given to the add, change and remove requests, so that onDestroy can name all
     * of them in one cancelAll call.
     */
    private static final String REQUEST_TAG =
            MedicalRecordEditorActivity.class.getName();

    private VolleyTool volleyTool = null;

    /**
     * Kept so that a second long press can dismiss a dialog that is still open before building a
     * new one, and so that the dialog's buttons can dismiss it.
     */
    private AlertDialog removeDirectoryConfirmDialog = null;

    /**
     * Kept in a field for the same reason as the remove dialog: closeSelf dismisses an open one
     * first, and the confirm and cancel buttons clear it.
     */
    private AlertDialog exitConfirmDialog = null;

    /**
     * Together with edited, decides whether leaving the screen asks for confirmation; it starts
     * true.
     */
    private boolean exitConfirmRequired = true;

    private Mode mode = Mode.Create;

    private ListView actionsList;

    private RelativeLayout removeLayout;

    private TextView removeMedicalRecordText;

    private SimpleCommandListAdapter adapter;

    private List<SimpleCommandItem> commandItems =
            new ArrayList<SimpleCommandItem>();

    /**
     * True while a save or remove request is in flight. Both listeners of each request reset it,
     * and handleSaveTextClicked and removeCurrentMedicalRecord refuse to send another request
     * while it is set.
     */
    private boolean networking = false;

    /**
     * Set when a child screen's result carries "updated" true, and when a folder is removed; it
     * only controls whether exit asks for confirmation.
     */
    private boolean edited = false;

    /**
     * Set only after the server reports success, and returned to the caller as the "updated" extra
     * by handleEditDone.
     */
    private boolean updated = false;

    /**
     * Built in onCreate before init runs, because displayMedicalRecord reads it immediately.
     */
    private MedicalRecord record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mode must be resolved and the record built before initTopBar and init, since init
        // ends by drawing the record.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_record_editor);

        volleyTool = new VolleyTool(this);

        String modeName = getIntent().getStringExtra("mode");
        // Mode.valueOf throws on a null or unknown name, so a caller must always pass "mode" as
        // "Create" or "Edit".
        mode = Mode.valueOf(modeName);

        if (Mode.Edit == mode) {
            try {
                // The "record" extra holds a record as JSON text, which
                // MedicalRecord.fromJSONObject turns into the object edited here.
                JSONObject recordData =
                        toolbox.buildJSONObject(getIntent().getStringExtra("record"));
                record = MedicalRecord.fromJSONObject(recordData);
            } catch (JSONException e) {}
        } else if (Mode.Create == mode) {
            record = new MedicalRecord();
            // A new record gets the four default folders, so the list shows six rows the first
            // time it is drawn.
            for (int i = 0; i < DEFAULT_DIR_NAMES.length; i++) {
                record.addDirectory(DEFAULT_DIR_NAMES[i]);
            }
        }

        initTopBar();

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tool is stopped while the screen is paused and started again in onResume.
        volleyTool.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        volleyTool.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls cancelAll with REQUEST_TAG, the tag on every request sent from this screen, then
        // stops the tool.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Merges each child screen's result into the in-memory record and redraws. Any result code
        // other than RESULT_OK is ignored, so a cancelled child screen leaves the record as it
        // was.
        switch (requestCode) {
            case ACTION_SET_RECORD_TITLE:
                if (resultCode == RESULT_OK) {
                    // 记录是否有修改
                    edited |= data.getBooleanExtra("updated", false);

                    // 修改病历标题
                    String value = data.getStringExtra("value");
                    // The title is replaced even when the child screen reports no change; edited
                    // only records the flag that the child returned.
                    record.setTitle(value);

                    // 刷新显示结果
                    displayMedicalRecord();
                }
                break;
            case ACTION_CREATE_NEW_DIR:
                if (resultCode == RESULT_OK) {
                    // 记录是否有修改
                    edited |= data.getBooleanExtra("updated", false);

                    // 新建文件夹
                    String value = data.getStringExtra("value");
                    // A duplicate name is rejected with a toast, and a false result from
                    // addDirectory also skips the redraw. Even then, edited may already have been
                    // set from the result.
                    if (record.isDirectoryExist(value)) {
                        displayToast("文件夹已存在", Toast.LENGTH_SHORT);
                    } else {
                        // 新增文件夹
                        if (record.addDirectory(value)) {
                            // 刷新显示结果
                            displayMedicalRecord();
                        }
                    }
                }
                break;
            case ACTION_EDIT_DIR:
                if (resultCode == RESULT_OK) {
                    // 记录是否有修改
                    edited |= data.getBooleanExtra("updated", false);

                    // 修改文件夹
                    String directoryName
                            = data.getStringExtra("directoryName");
                    String imagesString
                            = data.getStringExtra("images");

                    // The folder is updated only if the record still has a folder with that name;
                    // an unknown name leaves everything untouched.
                    List<String> directories = record.getDirectories();

                    if (directories != null &&
                            directories.contains(directoryName)) {

                        // The image list returned for the folder is cleared, and then each image
                        // in the returned array is put back, so the result stands for the folder's
                        // whole contents.
                        List<MedicalRecordImage> images =
                                record.getMedicalRecordImages(directoryName);
                        if (images != null) {
                            images.clear();
                        }

                        try {
                            JSONArray array =
                                    toolbox.buildJSONArray(imagesString);
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.optJSONObject(i);
                                    MedicalRecordImage image =
                                            MedicalRecordImage.fromJSONObject(json);
                                    // Each image is stored under the folder by its file id and
                                    // url.
                                    record.putRecordImage(directoryName,
                                            image.getFileId(),
                                            image.getUrl());
                                }
                            }
                        } catch (JSONException e) {
                        }

                        // 刷新显示结果
                        displayMedicalRecord();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through closeSelf, so unsaved edits get the same confirmation dialog
        // as the back arrow.
        closeSelf();
    }

    private void initTopBar() {
        // The title, back arrow and Save label are set up only when the base class reports a top
        // bar; otherwise this screen has no Save control.
        if (isTopBarAwared()) {
            // 设定界面标题
            TextView title = getTitleText();
            title.setText("病历");
            title.setVisibility(View.VISIBLE);

            // 设定界面返回按钮
            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSelf();
                }
            });

            // 设定病历保存按钮
            final TextView rightText = getRightBtnText();
            rightText.setVisibility(View.VISIBLE);
            rightText.setText("保存");
            rightText.setTextColor(getResources().getColor(R.color.light_green));
            // A touch listener is used instead of a click listener so the label turns black while
            // pressed and green again on release. Releasing the touch triggers the save.
            rightText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            consumed = true;
                            rightText.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case MotionEvent.ACTION_UP:
                            consumed = true;
                            rightText.setTextColor(getResources().getColor(R.color.light_green));
                            handleSaveTextClicked();
                            break;
                    }
                    return consumed;
                }
            });
        }
    }

    private void init() {
        // The views must be looked up before displayMedicalRecord runs, since it sets the adapter
        // on actionsList and toggles removeLayout.
        actionsList =
                (ListView)findViewById(R.id.list_actions);

        removeLayout =
                (RelativeLayout)findViewById(R.id.layout_remove);

        removeMedicalRecordText =
                (TextView)findViewById(R.id.text_remove_medical_record);

        actionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleMedicalRecordItemClicked(position);
            }
        });

        actionsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                handleMedicalRecordItemLongClicked(position);
                // Returning true consumes the long press, so Android does not also deliver it as a
                // normal item click.
                return true;
            }
        });

        removeMedicalRecordText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        consumed = true;
                        removeMedicalRecordText.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case MotionEvent.ACTION_UP:
                        consumed = true;
                        removeMedicalRecordText.setTextColor(getResources().getColor(R.color.light_red));
                        // The delete runs only if the finger is lifted inside the view's bounds,
                        // so sliding off the label cancels it. For a 200x60 view, a release at
                        // x=150, y=70 restores the colour but deletes nothing.
                        if (event.getX() >= 0 && event.getX() < v.getWidth()
                                && event.getY() >= 0 && event.getY() < v.getHeight()) {
                            removeCurrentMedicalRecord();
                        }
                        break;
                }

                return consumed;
            }
        });

        displayMedicalRecord();
    }

    /**
     * Rebuilds every row from the record each time, so a change to the record appears only after
     * this is called. Row 0 is the title, rows 1 to n are the folders in record order, and the
     * last row creates a folder; both click handlers rely on this layout.
     */
    private void displayMedicalRecord() {
        // Titles and folder names longer than 10 characters are cut for display only. A
        // 12-character title shows its first 10 characters followed by "...".
        final int MAX_LENGTH = 10;

        commandItems.clear();

        SimpleCommandItem nameItem = new SimpleCommandItem();
        nameItem.setCommandName("名称");
        String title = record.getTitle();
        // An empty title shows a prompt in place of a value, which is also the condition that
        // blocks saving.
        if (toolbox.isEmptyString(title)) {
            nameItem.setMessage("请输入病历名称");
        } else {
            if (title.length() > MAX_LENGTH) {
                nameItem.setMessage(title.substring(0, MAX_LENGTH) + "...");
            } else {
                nameItem.setMessage(title);
            }
        }
        nameItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
        commandItems.add(nameItem);

        List<String> directories = record.getDirectories();
        // getDirectories is iterated directly, so the record must return a list here, even if it
        // is empty.
        for (String directory : directories) {
            SimpleCommandItem dirItem = new SimpleCommandItem();
            if (directory != null && directory.length() > MAX_LENGTH) {
                dirItem.setCommandName(directory.substring(0, MAX_LENGTH) + "...");
            } else {
                dirItem.setCommandName(directory);
            }
            List<MedicalRecordImage> images =
                    record.getMedicalRecordImages(directory);
            // A folder with no image list is shown as having 0 images.
            dirItem.setMessage((images != null ? images.size() : 0) + "张图片");
            dirItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
            commandItems.add(dirItem);
        }

        SimpleCommandItem newDirItem = new SimpleCommandItem();
        newDirItem.setCommandName("创建文件夹");
        newDirItem.setNaviIconId(R.drawable.ic_add_medical_record_min);
        commandItems.add(newDirItem);

        // The adapter is created and attached only once; later calls reuse it, hand over the
        // rebuilt items and notify the list.
        if (adapter == null) {
            adapter = new SimpleCommandListAdapter(this);
            actionsList.setAdapter(adapter);
        }

        adapter.setCommandItemes(commandItems);
        adapter.notifyDataSetChanged();

        // The remove section is shown only in Edit mode, because removing sends the record id,
        // which only an existing record supplies.
        if (Mode.Create == mode) {
            removeLayout.setVisibility(View.GONE);
        } else if (Mode.Edit == mode) {
            removeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleMedicalRecordItemClicked(int position) {
       // With the four default folders the list has six rows. Row 0 opens the title input, row 5
       // opens the create-folder input, and rows 1 to 4 open the folder screen for directories 0
       // to 3.
       if (position >= 0 && position < commandItems.size()) {
           if (position == 0) {
               Bundle bundle = new Bundle();
               bundle.putString("usage", "病历名称");
               bundle.putString("hint", "请输入病历名称");
               // The current title is passed as the default value, so the input screen starts from
               // it; its result comes back under ACTION_SET_RECORD_TITLE as "value".
               bundle.putString("defaultValue", record.getTitle());
               toolbox.startActivityForResult(this, SimpleTextInputActivity.class,
                       ACTION_SET_RECORD_TITLE, bundle);
           } else if (position == commandItems.size() - 1) {
               Bundle bundle = new Bundle();
               bundle.putString("usage", "创建文件夹");
               bundle.putString("hint", "请输入文件夹名称");
               toolbox.startActivityForResult(this, SimpleTextInputActivity.class,
                       ACTION_CREATE_NEW_DIR, bundle);
           } else {
               Bundle bundle = new Bundle();
               // The folder screen gets the whole record as JSON plus the folder name. Its result
               // is read back under ACTION_EDIT_DIR as "directoryName" and "images".
               bundle.putString("record", record.toJSONObject().toString());
               // 列表首项为病历名称，文件夹从第二项开始；使用未截断的文件夹名称
               bundle.putString("directoryName",
                       record.getDirectories().get(position - 1));
               toolbox.startActivityForResult(this, MedicalRecordDirectoryActivity.class,
                       ACTION_EDIT_DIR, bundle);
           }
       }
    }

    private void handleMedicalRecordItemLongClicked(int position) {
        // Only folder rows respond to a long press. The title row and the create-folder row fall
        // outside the range of greater than 0 and less than size - 1.
        if (position > 0 && position < commandItems.size() - 1) {
            final SimpleCommandItem commandItem = commandItems.get(position);
            // 列表首项为病历名称，文件夹从第二项开始；使用未截断的文件夹名称
            final String directoryName = record.getDirectories().get(position - 1);

            // A dialog that is still showing is dismissed first, so only one remove dialog exists
            // and the field always refers to the visible one.
            if (removeDirectoryConfirmDialog != null
                    && removeDirectoryConfirmDialog.isShowing()) {
                removeDirectoryConfirmDialog.dismiss();
            }

            removeDirectoryConfirmDialog =
                    new AlertDialog.Builder(this).create();
            Window window = removeDirectoryConfirmDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            // The width is set after show(). On a display 1080 pixels wide, 85% gives 918 pixels,
            // and the int cast drops any fraction.
            removeDirectoryConfirmDialog.show();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (toolbox.getDisplayWidth(this) * 0.85);
            window.setAttributes(lp);

            View view = toolbox.buildAlertDialog(this,
                    removeDirectoryConfirmDialog,
                    R.layout.dialog_confirm, null);

            TextView messageText = (TextView)view.findViewById(R.id.message);
            // The message uses the row's display name, which may be the truncated form, while the
            // removal below uses the full folder name.
            messageText.setText("确定删除文件夹" + commandItem.getCommandName() + "？");

            ImageButton confirmBtn = (ImageButton)view.findViewById(R.id.confirm_btn);
            ImageButton cancelBtn = (ImageButton)view.findViewById(R.id.cancel_btn);

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDirectoryConfirmDialog.dismiss();
                    removeDirectoryConfirmDialog = null;

                    // The folder is removed only on confirm, and only in memory. edited is set so
                    // that leaving will ask for confirmation, and the list is redrawn only if
                    // removeDirectory reports success.
                    if (record.removeDirectory(directoryName)) {
                        edited = true;
                        displayMedicalRecord();
                    }

                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDirectoryConfirmDialog.dismiss();
                    removeDirectoryConfirmDialog = null;
                }
            });
        }
    }

    /**
     * Refuses to start while another request is in flight or while the title is empty. Otherwise
     * it sets networking and shows a progress dialog before sending the request.
     */
    private void handleSaveTextClicked() {
        if (networking) {
            displayToast("正在执行前一个操作", Toast.LENGTH_SHORT);
        } else if (toolbox.isEmptyString(record.getTitle())) {
            displayToast("请输入病历名称", Toast.LENGTH_SHORT);
        } else {
            networking = true;

            displayMessageDialog("正在保存...");

            final String appServiceUrl = toolbox.getAppServiceUrl(this);
            final String token =
                    toolbox.getSharedPreference(this, "token");

            // Create sends an add request with the record's JSON. Edit sends a change request that
            // also passes the record id as an int, so Integer.parseInt throws
            // NumberFormatException if the id is not numeric.
            if (Mode.Create == mode) {
                HttpRPC.requestMedicalRecordAdd(volleyTool,
                        appServiceUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                dismissMessageDialog();
                                networking = false;

                                // A response that cannot be parsed leaves status false and is
                                // reported as a failure. A missing "message" falls back to the
                                // generic text, and on success updated is set and the screen
                                // closes.
                                boolean status = false;
                                String error = null;
                                try {
                                    JSONObject json =
                                            toolbox.buildJSONObject(response);
                                    status = json.optBoolean("status", false);
                                    error = json.optString("message", "");
                                } catch (Exception e) {
                                }
                                if (status) {
                                    updated = true;
                                    handleEditDone();
                                } else {
                                    displayToast(toolbox.isEmptyString(error) ?
                                            "保存失败" : error, Toast.LENGTH_SHORT);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Both outcomes close the progress dialog and clear networking
                                // first, so the user can try again after any failure.
                                dismissMessageDialog();
                                networking = false;
                                toolbox.error(MedicalRecordEditorActivity.this, error.getMessage(), error);
                                displayToast("保存出错", Toast.LENGTH_SHORT);
                            }
                        },
                        token,
                        record.toJSONObject(true).toString(),
                        REQUEST_TAG);
            } else if (Mode.Edit == mode) {
                HttpRPC.requestMedicalRecordChange(volleyTool,
                        appServiceUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                dismissMessageDialog();
                                networking = false;

                                // Same parsing as the add request; only the fallback failure texts
                                // differ, so a user can tell a failed change from a failed create.
                                boolean status = false;
                                String error = null;
                                try {
                                    JSONObject json =
                                            toolbox.buildJSONObject(response);
                                    status = json.optBoolean("status", false);
                                    error = json.optString("message", "");
                                } catch (Exception e) {
                                }
                                if (status) {
                                    updated = true;
                                    handleEditDone();
                                } else {
                                    displayToast(toolbox.isEmptyString(error) ?
                                            "修改失败" : error, Toast.LENGTH_SHORT);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissMessageDialog();
                                networking = false;
                                toolbox.error(MedicalRecordEditorActivity.this, error.getMessage(), error);
                                displayToast("修改出错", Toast.LENGTH_SHORT);
                            }
                        },
                        token,
                        record.toJSONObject(true).toString(),
                        Integer.parseInt(record.getId()),
                        REQUEST_TAG);
            }
        }
    }

    /**
     * Reached only from the remove label, which is visible only in Edit mode, and it shares the
     * networking guard with saving. A successful delete closes the screen with updated set to
     * true, just like a save.
     */
    private void removeCurrentMedicalRecord() {
        if (networking) {
            displayToast("正在执行前一个操作", Toast.LENGTH_SHORT);
        } else {
            displayMessageDialog("正在删除...");

            networking = true;

            final String appServiceUrl = toolbox.getAppServiceUrl(this);
            final String token =
                    toolbox.getSharedPreference(this, "token");

            HttpRPC.requestMedicalRecordRemove(volleyTool,
                    appServiceUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            dismissMessageDialog();
                            networking = false;

                            boolean status = false;
                            String error = null;
                            try {
                                JSONObject json =
                                        toolbox.buildJSONObject(response);
                                status = json.optBoolean("status", false);
                                error = json.optString("message", "");
                            } catch (Exception e) {
                            }
                            if (status) {
                                updated = true;
                                handleEditDone();
                            } else {
                                displayToast(toolbox.isEmptyString(error) ?
                                        "删除失败" : error, Toast.LENGTH_SHORT);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissMessageDialog();
                            networking = false;
                            toolbox.error(MedicalRecordEditorActivity.this, error.getMessage(), error);
                            displayToast("删除出错", Toast.LENGTH_SHORT);
                        }
                    },
                    token,
                    Integer.parseInt(record.getId()),
                    REQUEST_TAG);
        }
    }

    private void closeSelf() {
        // Asks only when something was edited and confirmation is required; otherwise the screen
        // closes at once.
        if (edited && exitConfirmRequired) {
            if (exitConfirmDialog != null
                    && exitConfirmDialog.isShowing()) {
                exitConfirmDialog.dismiss();
            }

            exitConfirmDialog =
                    new AlertDialog.Builder(this).create();
            Window window = exitConfirmDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            // Sized the same way as the remove dialog: shown first, then widened to 85% of the
            // display width.
            exitConfirmDialog.show();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (toolbox.getDisplayWidth(this) * 0.85);
            window.setAttributes(lp);

            View view = toolbox.buildAlertDialog(this,
                    exitConfirmDialog,
                    R.layout.dialog_confirm, null);

            TextView messageText = (TextView)view.findViewById(R.id.message);
            messageText.setText("确定放弃编辑？");

            ImageButton confirmBtn = (ImageButton)view.findViewById(R.id.confirm_btn);
            ImageButton cancelBtn = (ImageButton)view.findViewById(R.id.cancel_btn);

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitConfirmDialog.dismiss();
                    exitConfirmDialog = null;

                    // Confirming discards the local edits and closes with the current value of
                    // updated, without sending anything to the server.
                    handleEditDone();
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitConfirmDialog.dismiss();
                    exitConfirmDialog = null;
                }
            });
        } else {
            handleEditDone();
        }
    }

    private void handleEditDone() {
        // Always returns RESULT_OK, even when the user discards edits, so callers must read the
        // "updated" extra to learn whether the server record changed.
        Intent data = new Intent();
        data.putExtra("updated", updated);
        setResult(RESULT_OK, data);
        finish();
    }
}
