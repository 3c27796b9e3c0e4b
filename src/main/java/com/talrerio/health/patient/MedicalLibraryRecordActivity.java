/*
 * Shows one medical record, received as a JSON string in the "record" extra. The first row is the
 * record's name, followed by one row per image directory with its image count. Tapping a directory
 * row opens that directory's screen, passing the record JSON and the directory name. A RESULT_OK
 * coming back is forwarded to this screen's caller, and then this screen closes.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.SimpleCommandItem;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.MedicalRecord;
import com.talrerio.health.patient.obj.MedicalRecordImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalLibraryRecordActivity extends LocalTopBarActivity {

    private static final String REQUEST_TAG = MedicalLibraryRecordActivity.class
            .getName();

    private VolleyTool volleyTool = null;

    private ListView actionsList;

    private MedicalRecord record;

    private SimpleCommandListAdapter adapter;

    private List<SimpleCommandItem> commandItems = new ArrayList<SimpleCommandItem>();

    // ----------------------------------------------------

    private static final int ACTION_DISPLAY_TARGET_RECORD_DIRECTORY=0;
    
    // ----------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_library_record);

        volleyTool = new VolleyTool(this);

        // The record is parsed before init runs, because displayMedicalRecord reads it to build
        // the rows.
        try {
            JSONObject data = toolbox.buildJSONObject(getIntent()
                    .getStringExtra("record"));
            record = MedicalRecord.fromJSONObject(data);
        } catch (JSONException e) {

        }

        initTopBar();

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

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

        volleyTool.cancelAll(REQUEST_TAG);

        volleyTool.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTION_DISPLAY_TARGET_RECORD_DIRECTORY:
            if (Activity.RESULT_OK == resultCode) {
                // Forwards the directory screen's chosen data up to the library screen, which
                // passes it on in turn.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            break;
        default:
            break;
        }
    }

    // ----------------------------------------------------

    private void initTopBar() {
        if (isTopBarAwared()) {
            TextView titleText = getTitleText();
            titleText.setText("病历");
            titleText.setVisibility(View.VISIBLE);
            ImageButton backBtn = getLeftBtn();
            backBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });
        }
    }

    // ----------------------------------------------------

    private void init() {
        actionsList = (ListView) findViewById(R.id.list_actions);
        actionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                handleMedicalRecordItemClicked(position);
            }

        });

        displayMedicalRecord();
    }

    private void displayMedicalRecord() {
        // Names longer than this are cut: a 14-character title shows its first 10 characters
        // followed by "...".
        int MAX_LENGTH = 10;

        // The list is rebuilt from scratch, so calling this again does not duplicate rows.
        commandItems.clear();
        SimpleCommandItem commandItem = new SimpleCommandItem();
        commandItem.setCommandName("名称");
        String title = record.getTitle();
        // An empty title shows a prompt for the record name instead of a blank.
        if (toolbox.isEmptyString(title))
            commandItem.setMessage("请输入病历名称");
        else if (title.length() > MAX_LENGTH)
            commandItem.setMessage(title.substring(0, MAX_LENGTH) + "...");
        else
            commandItem.setMessage(title);
        commandItems.add(commandItem);

        // Rows follow the order returned by getDirectories; row index 1 is the first directory.
        List<String> directories = record.getDirectories();
        for (String directory : directories) {
            commandItem = new SimpleCommandItem();
            commandItem.setCommandName(directory);
            List<MedicalRecordImage> images = record.getMedicalRecordImages(directory);
            // A directory with no image list counts as 0 images.
            int size = 0;
            if (images != null)
                size = images.size();
            commandItem.setMessage(size + "张图片");
            commandItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
            // The navigation-icon flag is set only when the directory has at least one image.
            if (size > 0)
                commandItem.setNaviIconIdSetted(true);
            else
                commandItem.setNaviIconIdSetted(false);
            commandItems.add(commandItem);
        }

        // The adapter is created and attached only once; later rebuilds just hand it the new
        // items.
        if (adapter == null) {
            adapter = new SimpleCommandListAdapter(this);
            actionsList.setAdapter(adapter);
        }
        adapter.setCommandItemes(commandItems);
        adapter.notifyDataSetChanged();

    }

    private void handleMedicalRecordItemClicked(int position) {
        SimpleCommandItem item = null;
        // Position 0 is the name row and is ignored, as are out-of-range positions; only directory
        // rows open the next screen, including directories with 0 images.
        if (position > 0 && position < commandItems.size()) {
            item = commandItems.get(position);
        } else {
            return ;
        }
        Bundle extras = new Bundle();
        extras.putString("record", record.toJSONObject().toString());
        // The row's command name is the directory name itself, so it identifies which directory of
        // the record to open.
        extras.putString("directoryName", item.getCommandName());
        toolbox.startActivityForResult(this, MedicalLibraryRecordDirectoryActivity.class, ACTION_DISPLAY_TARGET_RECORD_DIRECTORY, extras);
    }

}
