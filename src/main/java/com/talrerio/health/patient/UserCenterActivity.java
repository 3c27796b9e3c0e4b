/*
 * Builds a user-center screen: a list of account actions plus a logout button. Two parallel arrays
 * decide which actions appear; init turns the enabled ones into list rows, and a row click maps
 * the row's text back to its array index, which onCommandItemClicked switches on to open another
 * screen or show a toast. The logout button opens a confirm dialog, and its confirm path clears
 * the stored token and starts the login screen. A VolleyTool is created in onCreate, started and
 * stopped with resume and pause, and has this screen's tagged requests cancelled on destroy.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter.SimpleCommandItem;
import com.talrerio.health.patient.base.toolbox.VolleyTool;

import java.util.ArrayList;
import java.util.List;

public class UserCenterActivity extends LocalTopBarActivity {

    /**
     * String resource ids of every action, in display order. Index i here pairs with index i in
     * ACTION_ENABLED, so both arrays must keep the same length and order.
     */
    public static final int[]     ACTION_NAMES    = { R.string.setting_func_my_profile,                 
                                                      R.string.setting_func_my_finance,         
                                                      R.string.setting_func_my_score,
                                                      R.string.setting_func_security_center,
                                                      R.string.setting_func_system_message,
                                                      R.string.setting_func_recommend };

    /**
     * With these flags, entries 1 and 4 are skipped, so the list shows four rows.
     */
    public static final boolean[] ACTION_ENABLED  = { true, false, true, true, false, true };
    
    /**
     * The class name is used as the request tag that onDestroy cancels.
     */
    private static final String REQUEST_TAG = UserCenterActivity.class.getName();

    private ListView              userActionsList;
    private ImageButton           logoutBtn;
    
    private VolleyTool volleyTool = null;
    
    /**
     * Kept so that a second logout tap can dismiss a dialog that is still on screen. The dialog's
     * own buttons set it back to null.
     */
    private AlertDialog exitConfirmDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        volleyTool = new VolleyTool(this);
        initTopBar();
        // init looks up views in this layout, so it must run after setContentView.
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the start call in onResume, so the tool runs only while the screen is in the
        // foreground.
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
    
    private void initTopBar() {
        // The bar is filled only when the base class reports one. The left button then closes this
        // screen.
        if (isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText("用户中心");
            title.setVisibility(View.VISIBLE);
            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void init() {
        userActionsList = (ListView) findViewById(R.id.user_actions_list);
        logoutBtn = (ImageButton) findViewById(R.id.logout_btn);

        final List<SimpleCommandItem> commandItems = new ArrayList<SimpleCommandItem>();

        // Captured by the click listener below, which scans the same range.
        final int length = ACTION_NAMES.length;
        for (int i = 0; i < length; ++i) {
            // Rows hold only the resolved name, not the array index, which is why the click
            // handler must search for the index again.
            if (ACTION_ENABLED[i]) {
                SimpleCommandItem commandItem = new SimpleCommandItem();
                commandItem.setCommandName(getResources().getString(ACTION_NAMES[i]));
                commandItem.setNaviIconId(R.drawable.ic_arrow_forward_min);
                commandItems.add(commandItem);
            }
        }

        final SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
        adapter.setCommandItemes(commandItems);

        userActionsList.setAdapter(adapter);
        userActionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts visible rows only, so it is not an index into ACTION_NAMES.
                SimpleCommandItem commandItem = commandItems.get(position);
                String commandName = commandItem.getCommandName();
                int index = -1;
                // Recovers the array index by matching text. For example, row 1 holds the my-score
                // name, which is found at i = 2, so onCommandItemClicked(2) opens MyScoreActivity.
                // If two names resolved to the same text, the first match wins.
                for (int i = 0; i < length; ++i) {
                    if (getResources().getString(ACTION_NAMES[i]).equals(commandName)) {
                        index = i;
                        break;
                    }
                }
                onCommandItemClicked(index);
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoutBtnClicked();
            }
        });
    }

    /**
     * position is an ACTION_NAMES index, not a list row. The switch goes by the resource id at
     * that index, so reordering the arrays does not change which screen an action opens.
     */
    private void onCommandItemClicked(int position) {
        int nameId = ACTION_NAMES[position];
        switch (nameId) {
        case R.string.setting_func_my_profile:
            toolbox.startActivity(this, MyProfileActivity.class, null, R.anim.in_from_right,
                    R.anim.out_to_left);
            break;
        // The finance and system-message cases only show a toast. Their rows appear only if their
        // ACTION_ENABLED flags are true.
        case R.string.setting_func_my_finance:
        	displayToast("暂未完成", Toast.LENGTH_SHORT);
            break;
        case R.string.setting_func_my_score:
            toolbox.startActivity(this, MyScoreActivity.class, null, R.anim.in_from_right,
                    R.anim.out_to_left);
            break;
        case R.string.setting_func_security_center:
            toolbox.startActivity(this, SecurityCenterActivity.class, null, R.anim.in_from_right,
                    R.anim.out_to_left);
            break;
        case R.string.setting_func_system_message:
        	displayToast("暂未完成", Toast.LENGTH_SHORT);
            break;
        case R.string.setting_func_recommend:
            toolbox.startActivity(this, RecommendActivity.class, null, R.anim.in_from_right,
                    R.anim.out_to_left);
            break;
        }
    }
    
    private void onLogoutBtnClicked(){
    	// Dismisses any earlier dialog before the field is overwritten, so that dialog is not left
    	// showing.
    	if (exitConfirmDialog != null && exitConfirmDialog.isShowing()) {
			exitConfirmDialog.dismiss();
		}
    	
    	exitConfirmDialog = new AlertDialog.Builder(this).create();
    	Window window = exitConfirmDialog.getWindow();
    	window.setGravity(Gravity.CENTER);
    	exitConfirmDialog.show();
    	// The width is set after show(), at 0.85 of the display width; for example, 1080 px gives
    	// 918 px.
    	WindowManager.LayoutParams lp = window.getAttributes();
    	lp.width = (int)(0.85 * toolbox.getDisplayWidth(this));
    	window.setAttributes(lp);
        // toolbox.buildAlertDialog returns the dialog's content view, from which the message and
        // the buttons are looked up.
        View view = toolbox.buildAlertDialog(this, exitConfirmDialog, 
        		R.layout.dialog_confirm, null);     
        TextView msgText = (TextView) view.findViewById(R.id.message);
        msgText.setText("确定退出登录？");
        ImageButton confirmBtn = (ImageButton) view.findViewById(R.id.confirm_btn);
        ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.cancel_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons dismiss the dialog and null the field, so the next logout tap
				// creates a fresh dialog.
				exitConfirmDialog.dismiss();
				exitConfirmDialog = null;
				logoutNow();
			}
		});
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitConfirmDialog.dismiss();
				exitConfirmDialog = null;
			}
		});
    }
    
    private void logoutNow(){
    	//清除Token
    	toolbox.removeSharedPreference(this, "token");
    	//销毁全部Activity，之后跳转到“全新”的登录界面。
    	toolbox.destroyAllActivities();
    	Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        // With CLEAR_TOP, any activities above an existing LoginActivity in the task are finished,
        // rather than a second login screen being stacked on them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
