/*
 * Shows the family members the signed-in user follows as a grid built from locally cached health
 * data, then refreshes that cache from the server and redraws. displayContent reads the cached
 * array for the stored user id and rebuilds the shared members list: it skips the entry marked
 * self and appends an add-member tile. When asked to, it also calls reloadFamilyMembersData, which
 * saves the fetched array and chains into reloadProfile, whose callbacks redraw once more without
 * reloading. Taps open a member's health page or the add page, long presses open a rename/remove
 * dialog, and the add and rename pages report back through onActivityResult.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.adapter.SimpleTextAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.local.adapter.FamilyMemberGridAdapter;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已邦定家庭成员页(被关注用户)
 */
public class FamilyActivity extends LocalTopBarActivity {

	/**
	 * Created in onCreate, started in onResume and stopped in onPause; every request here is
	 * tagged with REQUEST_TAG so onDestroy can cancel whatever is still pending.
	 */
	private VolleyTool volleyTool = null;
	private final static String REQUEST_TAG = FamilyActivity.class.getName();
	
	private RelativeLayout withoutFamilyMemebers;
	private FrameLayout familyMembers;
	private GridView membersList;
	private RelativeLayout tips;
	private ImageButton closeTipsBtn;
	private ImageButton addFirstMemberBtn;
	
	private FamilyMemberGridAdapter membersAdapter;
	/**
	 * The same list instance is given to the adapter and indexed by the click listeners using grid
	 * positions, so its order must match the grid, with the add tile always last.
	 */
	private List<FamilyMemberGridAdapter.FamilyMember> members = new ArrayList<FamilyMemberGridAdapter.FamilyMember>();
	/**
	 * Kept so a new long press can dismiss a dialog that is still showing; cleared to null after
	 * an operation row is chosen.
	 */
	private AlertDialog memberOperationesDialog;
	private ListView operationList;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTION_ADD_FAMILY_MEMBER = 1;
	private static final int ACTION_CHANGE_MEMBER_NICKNAME = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family);
		
		volleyTool = new VolleyTool(this);
		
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
		
		// The adapter is released only if init has created it.
		if (membersAdapter != null) {
			membersAdapter.destroyAll();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both codes are handled alike: on RESULT_OK the grid is redrawn from cache and fresh data
		// is fetched; other result codes and unknown request codes are ignored.
		switch(requestCode) {
			case ACTION_ADD_FAMILY_MEMBER:
				if (RESULT_OK == resultCode) {
					displayContent(true);
				}
				break;
			case ACTION_CHANGE_MEMBER_NICKNAME:
				if (RESULT_OK == resultCode) {
					displayContent(true);
				}
				break;
		}
	}

	private void initTopBar() {
		if (isTopBarAwared()) {
			//标题
			TextView title = getTitleText();
			title.setText(R.string.function_family);
			title.setVisibility(View.VISIBLE);
			
			//返回
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
				
			});
		}
	}
	
	private void init() {
		withoutFamilyMemebers = (RelativeLayout) findViewById(R.id.without_family_members);
		familyMembers = (FrameLayout) findViewById(R.id.family_members);
		membersList = (GridView) findViewById(R.id.list_members);
		tips = (RelativeLayout) findViewById(R.id.tips);
		closeTipsBtn = (ImageButton) findViewById(R.id.btn_close_tips);
		addFirstMemberBtn = (ImageButton) findViewById(R.id.btn_add_first_member);
		
		closeTipsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeTips();
			}
			
		});
		
		addFirstMemberBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFamilyMemberNow();
			}
			
		});
		
		closeTipsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeTips();
			}
			
		});
		
		// The adapter holds the same list that displayContent later clears, refills and notifies
		// about.
		membersAdapter = initFamilyMemberGridAdapter();
		membersAdapter.setFamilyMembers(members);
		membersList.setAdapter(membersAdapter);
		// Grid clicks reach this page through the adapter's own listeners set in
		// initFamilyMemberGridAdapter, not through the GridView item listener.
		membersList.setOnItemClickListener(null);
		
		// Passing true makes the first draw from cache be followed by a server refresh.
		displayContent(true);
	}
	
	private FamilyMemberGridAdapter initFamilyMemberGridAdapter() {
		final FamilyMemberGridAdapter membersAdapter = new FamilyMemberGridAdapter(this);
		membersAdapter.setOnFamilyMemberClickedListener(new FamilyMemberGridAdapter.OnFamilyMemberClickedListener() {
			
			@Override
			public void onClick(View view, int position) {
				// The last index is the add tile appended by displayContent; for example, with two
				// followed members the list has size 3, so position 2 opens the add page and
				// positions 0 and 1 open health reports.
				if (position == (members.size() - 1)) {
					/*
					 * 最后一位永远是添加成员
					 */
					addFamilyMemberNow();
				} else {
					/*
					 * 显示该用户数据
					 */
					FamilyMemberGridAdapter.FamilyMember member = (FamilyMemberGridAdapter.FamilyMember) members.get(position);
					displayFamilyMemberHealthReport(member.getUserId(), member.getNickname());
				}
			}
			
		});
		
		membersAdapter.setOnFamilyMemberLongClickedListener(new FamilyMemberGridAdapter.OnFamilyMemberLongClickedListener() {
			
			@Override
			public boolean onLongClick(View view, int position) {
				// A long press on the add tile opens no dialog but still returns true, consuming
				// the event.
				if (position < (members.size() - 1)) {
					/*
					 * 弹出操作对话框
					 */
					FamilyMemberGridAdapter.FamilyMember member = (FamilyMemberGridAdapter.FamilyMember) members.get(position);
					openMemberOperationsDialog(position, member);
				}
				
				return true;
			}
			
		});
		
		return membersAdapter;
	}
	
	private void displayContent(boolean forceReload) {
		// The user id is stored as a string; when it is empty, 0 is used, and that 0 still keys
		// the cache lookup and the tips flag.
		String userIdString = toolbox.getSharedPreference(FamilyActivity.this, "userId");
		int userId = 0;
		if (!toolbox.isEmptyString(userIdString)) {
			userId = Integer.parseInt(userIdString);
		}
		
		//本地数据缓存中的已邦定用户数据
		JSONArray familyMembersData = UserSpec.getUserFamilyMembersHealthData(FamilyActivity.this, userId);
		int membersCount = (familyMembersData != null) ? familyMembersData.length() : 0;
		// The cached array can include the user's own entry, which is skipped below; the grid
		// shows only when more than one entry is cached. For example, [self, A] gives a count of 2
		// and a grid with A plus the add tile; 0 or 1 entries show the empty-state layout.
		if (membersCount > 1) {
			withoutFamilyMemebers.setVisibility(View.GONE);
			familyMembers.setVisibility(View.VISIBLE);
			
			/*
			 * 已邦定成员
			 */
			members.clear();
			for (int i = 0; i < membersCount; i++) {
				JSONObject fmd = familyMembersData.optJSONObject(i);
				int targetUserId = fmd.optInt("userId", 0);
				String chineseName = fmd.optString("chineseName", "");
				String nickname = fmd.optString("nickName", "");
				String headerImageUrl = fmd.optString("headImg", "");
				String mobile = fmd.optString("fphone", "");
				boolean self = fmd.optBoolean("self", false);
				int score = fmd.optInt("hScore", 0);
				
				if (!self) {
					FamilyMemberGridAdapter.FamilyMember member = new FamilyMemberGridAdapter.FamilyMember();
					member.setUserId(targetUserId);
					// Sort is the index the member will get in members, counting only non-self
					// entries.
					member.setSort(members.size());
					member.setScore(score);
					member.setChineseName(chineseName);
					member.setNickname(nickname);
					member.setMobile(mobile);
					
					// An empty image URL falls back to the default header drawable.
					if (!toolbox.isEmptyString(headerImageUrl)) {
						member.setHeaderImageUrl(headerImageUrl);
					} else {
						member.setHeaderImageResourceId(R.drawable.ic_header_default);
					}
					
					member.setSelf(self);
					members.add(member);
				}
			}
			
			/*
			 * 添加一个添加成员
			 */
			FamilyMemberGridAdapter.FamilyMember last = new FamilyMemberGridAdapter.FamilyMember();
			last.setSort(members.size());
			last.setNickname(getResources().getString(R.string.add_family_member));
			last.setHeaderActionImageResourceId(R.drawable.ic_add_family_member);
			members.add(last);
			
			membersAdapter.setFamilyMembers(members);
			membersAdapter.notifyDataSetChanged();
			
			// alwaysDisplayTips is a local false, so the choice depends only on the stored flag:
			// tips appear on the first grid display for this user id, the flag is saved, and later
			// displays hide them.
			boolean alwaysDisplayTips = false;
			if (UserSpec.isFamilyMembersTipsDisplayed(FamilyActivity.this, userId) && !alwaysDisplayTips) {
				closeTips();
			} else {
				displayTips();
				UserSpec.setFamilyMembersTipsDisplayed(FamilyActivity.this, userId, true);
			}
		} else {
			withoutFamilyMemebers.setVisibility(View.VISIBLE);
			familyMembers.setVisibility(View.GONE);
		}
		
		// Only the entry points pass true; the server callbacks pass false, so each reload ends
		// after one fetch chain instead of looping.
		if (forceReload) {
			reloadFamilyMembersData();
		}
	}
	
	/**
	 * 重新加载用户档案
	 */
	private void reloadProfile() {
		String token = toolbox.getSharedPreference(FamilyActivity.this, "token");
		String appServiceUrl = toolbox.getAppServiceUrl(FamilyActivity.this);
		final Activity activity = FamilyActivity.this;
		
		//请求用户档案数据
		HttpRPC.requestProfileQuery(volleyTool, appServiceUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// An empty or unparseable response is ignored without redrawing, and a profile
				// whose userId is not positive is not stored.
				if (!toolbox.isEmptyString(response)) {
					JSONObject profile = null;
					
					try {
						profile = toolbox.buildJSONObject(response);
						int userId = profile.optInt("userId", 0);
						
						if (userId > 0) {
							UserSpec.setUserProfile(activity, userId, profile);
							
							displayContent(false);
						}
					} catch (JSONException e) {
					}
				}
			}
			
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				Context context = FamilyActivity.this;
				if (toolbox.isDebugMode(context)) {
					toolbox.debug(context, "", error);
				} else {
					toolbox.debug(context, error.getMessage());
				}
				
				// The grid is redrawn from whatever is cached even when the profile request fails.
				displayContent(false);
			}
			
		}, token, REQUEST_TAG);
	}
	
	/**
	 * 重新加载已邦定成员数据
	 */
	private void reloadFamilyMembersData() {
		String userIdString = toolbox.getSharedPreference(FamilyActivity.this, "userId");
		// Final so that the callback stores the data under the id read when the request was made.
		final int userId = toolbox.isEmptyString(userIdString) ? 0 : Integer.parseInt(userIdString);
		String appServiceUrl = toolbox.getAppServiceUrl(FamilyActivity.this);
		String token = toolbox.getSharedPreference(FamilyActivity.this, "token");
		HttpRPC.requestFocusedUserHealthStatusQuery(volleyTool, appServiceUrl, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				if (!toolbox.isEmptyString(response)) {
					try {
						JSONObject rso = toolbox.buildJSONObject(response);
						// When the response has no "data" array, nothing is saved and the profile
						// is not reloaded, so the screen keeps its current contents.
						JSONArray familyMembersData = rso.optJSONArray("data");
						
						//保存家庭成员数据
						if (familyMembersData != null) {
							// After the cache is saved, reloadProfile chains a second request
							// whose callback redraws the grid from the new cache.
							UserSpec.setUserFamilyMembersHealthData(FamilyActivity.this, userId, familyMembersData);
							
							//重新获取最新用户档案
							reloadProfile();
						}
					} catch (JSONException e) {
						//ignore;
					}
				}
			}
			
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				Activity context = FamilyActivity.this;
				if (toolbox.isDebugMode(context)) {
					toolbox.debug(context, "", error);
				} else {
					toolbox.debug(context, error.getMessage());
				}
				
				// On failure the profile is still reloaded; its callback redraws from the existing
				// cache.
				reloadProfile();
			}
			
		}, token, 0L, REQUEST_TAG);
	}
	
	private void closeTips() {
		tips.setVisibility(View.GONE);
	}
	
	private void displayTips() {
		tips.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the add page for a result; onActivityResult redraws and reloads when that page returns
	 * RESULT_OK.
	 */
	private void addFamilyMemberNow() {
		/*
		 * 添加成员页
		 */
		toolbox.startActivityForResult(FamilyActivity.this, FamilyMemberAddActivity.class, ACTION_ADD_FAMILY_MEMBER, null, R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void displayFamilyMemberHealthReport(int targetUserId, String targetUserName) {
		/*
		 * 指定成员页
		 */
		Bundle bundle = new Bundle();
		// Tells the health page that the target is another user, identified by the given id and
		// name.
		bundle.putBoolean("targetSelf", false);
		bundle.putInt("targetUserId", targetUserId);
		bundle.putString("targetUserName", targetUserName);
		toolbox.startActivity(FamilyActivity.this, FamilyMemberHealthActivity.class, bundle, R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void openMemberOperationsDialog(final int position, final FamilyMemberGridAdapter.FamilyMember member) {
		// Any dialog from an earlier long press is dismissed before the field is replaced.
		if (memberOperationesDialog != null) {
			if (memberOperationesDialog.isShowing()) {
				memberOperationesDialog.dismiss();
			}
		}
		
		memberOperationesDialog = new AlertDialog.Builder(this).create();
		Window window = memberOperationesDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		// The width is set after show(), to 85% of the display width; for example, a 1080 px
		// display gives 918 px.
		memberOperationesDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (toolbox.getDisplayWidth(this) * 0.85);
		window.setAttributes(lp);
		
		/**
		 * 对话框布局
		 */
		initMemberOperationDialogLayout();
		
		// operationList is assigned by initMemberOperationDialogLayout just above, so the listener
		// can only be attached after that call.
		operationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int operationPosition, long id) {
				// Row indices follow the order of the operations array in
				// initMemberOperationDialogLayout (0 rename, 1 remove), so reordering that array
				// requires changing these cases.
				switch (operationPosition) {
				case 0:
					/*
					 * 更改昵称
					 */
					changeMemberNickname(position, member);
					break;
				case 1:
					/*
					 * 删除成员
					 */
					removeMember(position, member);
					break;
				}
				
				memberOperationesDialog.dismiss();
				memberOperationesDialog = null;
			}	
			
		});
	}
	
	private void initMemberOperationDialogLayout() {
		// The returned content view is searched for the list that holds the operation rows.
		View dialogContent = toolbox.buildAlertDialog(this, memberOperationesDialog, R.layout.dialog_member_operation, null);
		operationList = (ListView) dialogContent.findViewById(R.id.operation_list);
		SimpleTextAdapter adapter = new SimpleTextAdapter(this, R.layout.row_text_list);
		String[] operations = new String[] {"更改昵称", "删除成员"};
		adapter.setTexts(operations);
		operationList.setAdapter(adapter);
	}
	
	private void changeMemberNickname(int position, FamilyMemberGridAdapter.FamilyMember member) {
		/*
		 * 执行成员更改昵称操作
		 */
		Bundle bundle = new Bundle();
		// The rename page gets the member's position, mobile and current nickname, and its result
		// comes back under ACTION_CHANGE_MEMBER_NICKNAME.
		bundle.putInt("position", position);
		bundle.putString("mobile", member.getMobile());
		bundle.putString("nickname", member.getNickname());
		toolbox.startActivityForResult(FamilyActivity.this, FamilyMemberChangeNicknameActivity.class, ACTION_CHANGE_MEMBER_NICKNAME, bundle, R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void removeMember(final int position, FamilyMemberGridAdapter.FamilyMember member) {
		String appServiceUrl = toolbox.getAppServiceUrl(FamilyActivity.this);
		String token = toolbox.getSharedPreference(FamilyActivity.this, "token");
		
		// The member to remove is identified to the server by its mobile number.
		HttpRPC.requestRemoveFocusUser(volleyTool, appServiceUrl, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				JSONObject rso = null;
				String errorMessage = null;
				int success = 0;
				
				try {
					rso = toolbox.buildJSONObject(response);	
					success = rso.optInt("status", 0);
					errorMessage = rso.optString("error");
				} catch (JSONException e) {
				}
				
				// A parse failure leaves success at 0, so it counts as a failure; any non-zero
				// status counts as success. The server's error text is shown when present,
				// otherwise a default message.
				if (success == 0) {
					//失败
					if (toolbox.isEmptyString(errorMessage)) {
						displayToast("删除成员失败", Toast.LENGTH_SHORT);
					} else {
						displayToast(errorMessage, Toast.LENGTH_SHORT);
					}
				} else {
					//成功
					displayToast("删除成员成功", Toast.LENGTH_SHORT);
					
					// After a removal the grid is redrawn from cache and a refetch starts; the
					// grid reflects the removal once the refreshed data arrives.
					displayContent(true);
				}
			}
			
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				Context context = FamilyActivity.this;
				if (toolbox.isDebugMode(context)) {
					toolbox.debug(context, "", error);
				} else {
					toolbox.debug(context, error.getMessage());
				}
			}
			
		}, token, member.getMobile(), REQUEST_TAG);
	}

}
