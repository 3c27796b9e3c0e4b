/*
 * Shows the current user's family members as a grid in the sliding menu, always ending with an
 * "add family member" tile. displayFamilyMembers rebuilds the members list from the health data
 * cached by UserSpec. On a forced reload it also requests fresh data from the server, writes a
 * successful response back to UserSpec and rebuilds the grid again without sending another
 * request. A forced reload runs in onResume and after a successful return from the add screen.
 * Tapping the last tile opens the add screen, and any other tile toggles the sliding menu and
 * opens that member's health report.
 */
package com.talrerio.health.patient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.talrerio.health.patient.FamilyMemberAddActivity;
import com.talrerio.health.patient.FamilyMemberHealthActivity;
import com.talrerio.health.patient.LocalBaseFragment;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.listener.OnSlidingMenuShowHideListener;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.local.adapter.FamilyMemberGridAdapter;
import com.talrerio.health.patient.local.adapter.FamilyMemberGridAdapter.FamilyMember;
import com.talrerio.health.patient.local.adapter.FamilyMemberGridAdapter.OnFamilyMemberClickedListener;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 侧滑菜单中的家庭成员信息
 */
public class MenuFamilyMembersFragment extends LocalBaseFragment {
	private static final String REQUEST_TAG = MenuFamilyMembersFragment.class.getName();
    
	/**
	 * Request code that onActivityResult matches to the add-member screen.
	 */
	private final static int ACTION_ADD_FAMILY_MEMBER = 1;
	
    private VolleyTool volleyTool = null;
    
    private GridView familyMembers = null;
    private FamilyMemberGridAdapter membersAdapter;
    /**
     * Shared by the grid adapter and the click listener, so listener positions index straight into
     * this list, including the trailing add tile.
     */
    private List<FamilyMember> members = new ArrayList<FamilyMember>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		volleyTool = new VolleyTool(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
		volleyTool.cancelAll(REQUEST_TAG);
		volleyTool.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        
		volleyTool.stop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
		volleyTool.start();
		
        // Each time the fragment resumes, it redraws from the cache and then asks the server for
        // fresh data.
        displayFamilyMembers(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_menu_family_members, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case ACTION_ADD_FAMILY_MEMBER:
    		// A cancelled add leaves the grid unchanged, and only RESULT_OK reloads.
    		if (Activity.RESULT_OK == resultCode) {
    			displayFamilyMembers(true);
    		}
    		
    		break;
    	default:
    		break;
    	}
    }

    private void init() {
    	familyMembers = (GridView) getView().findViewById(R.id.family_members);

    	// onResume runs after onViewCreated, so this adapter already exists when
    	// displayFamilyMembers first uses it.
    	membersAdapter = new FamilyMemberGridAdapter(getActivity());
    	membersAdapter.setOnFamilyMemberClickedListener(new OnFamilyMemberClickedListener() {
			@Override
			public void onClick(View v, int position) {
				// The add tile is always the last element, so the last position means "add" and
				// every other position is a real member.
				if (position == members.size() - 1) {
					addFamilyMemberNow();
				} else {
					// The sliding menu is toggled before the report activity starts.
					showHideSlidingMenu();
					
					final FamilyMember member = members.get(position);
					displayFamilyMemberHealthReport(member.getUserId(), member.getNickname());
				}
			}
		});
    	membersAdapter.setFamilyMembers(members);
    	
    	familyMembers.setAdapter(membersAdapter);
    }
    
    private void displayFamilyMembers(final boolean forceReload) {
    	// Cleared first so each call rebuilds the list from scratch instead of appending to it.
    	members.clear();
    	
    	final String userIdString = toolbox.getSharedPreference(getActivity(), "userId");
    	// The stored userId must be a decimal integer string, or parseInt throws
    	// NumberFormatException.
    	final int userId = Integer.parseInt(userIdString);
    	
    	JSONArray familyMembersData = UserSpec.getUserFamilyMembersHealthData(getActivity(), userId);
    	if (familyMembersData != null) {
    		for (int i = 0; i < familyMembersData.length(); i++) {
    			final JSONObject fmd = familyMembersData.optJSONObject(i);
    			
    			// Missing fields fall back to defaults: id 0, empty strings, not self, score 0.
    			final int targetUserId = fmd.optInt("userId", 0);
    			
    			final String chineseName = fmd.optString("chineseName", "");
    			final String nickname = fmd.optString("nickName", "");
    			final String headerImageUrl = fmd.optString("headImg", "");
    			final String mobile = fmd.optString("fphone", "");
    			
    			final boolean self = fmd.optBoolean("self", false);
    			final int score = fmd.optInt("hScore", 0);
    			
    			// The user's own entry is skipped, so the grid shows only the other members.
    			if (!self) {
	    			final FamilyMember member = new FamilyMember();
	    			member.setUserId(targetUserId);
	    			// Sort is the index in the JSON array and counts skipped entries, so for
	    			// [self, A, B] A gets 1 and B gets 2.
	    			member.setSort(i);
	    			member.setScore(score);
	    			member.setChineseName(chineseName);
	    			member.setNickname(nickname);
	    			member.setMobile(mobile);
	    			
	    			if (!toolbox.isEmptyString(headerImageUrl)) {
	    				member.setHeaderImageUrl(headerImageUrl);
	    			} else {
	    				// A member without a header URL shows the bundled default avatar instead.
	    				member.setHeaderImageResourceId(R.drawable.ic_header_default);
	    			}
	    			
	    			member.setSelf(self);
	    			
	    			members.add(member);
    			}
    		}
    	}
    	
    	final FamilyMember last = new FamilyMember();
    	// The add tile's sort is the count of real members, so for [self, A, B] it gets 2, the
    	// same as B.
    	last.setSort(members.size());
    	last.setNickname(getResources().getString(R.string.add_family_member));
    	last.setHeaderActionImageResourceId(R.drawable.ic_add_family_member);
    	members.add(last);
    	
    	membersAdapter.setFamilyMembers(members);
    	membersAdapter.notifyDataSetChanged();
    	
        // The response handler passes false, so the rebuild it triggers sends no further request
        // and the calls cannot repeat without end.
        if (forceReload) {
        	// 在后台请求该用户的家庭成员信息，返回后刷新显示
    		
        	final String appServiceUrl = toolbox.getAppServiceUrl(getActivity());
    		final String token = toolbox.getSharedPreference(getActivity(), "token");
    		
    		// The tag lets onDestroy cancel this request if it is still pending.
    		HttpRPC.requestFocusedUserHealthStatusQuery(volleyTool, appServiceUrl, 
    		new Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (!toolbox.isEmptyString(response)) {
						try {
							JSONObject responseJson = toolbox.buildJSONObject(response);
							JSONArray familyMembersData = responseJson.optJSONArray("data");
							
							// A response without a "data" array leaves both the cache and the grid
							// untouched.
							if (familyMembersData != null) {
								UserSpec.setUserFamilyMembersHealthData(getActivity(), userId, familyMembersData);
								displayFamilyMembers(false);
							}
						} catch (JSONException e) {
							toolbox.debug(getActivity(), "", e);
						}
					}
				}
    		}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Activity context = getActivity();
	    	    	// In debug mode the whole error is logged, and otherwise only its message.
	    	    	if (toolbox.isDebugMode(context)) {
	    		        toolbox.debug(context, "", error);
	    	    	} else {
	    	    		toolbox.debug(context, error.getMessage());
	    	    	}
				}
    		}, token, System.currentTimeMillis(), REQUEST_TAG);
    	}
    }
    
    private void displayFamilyMemberHealthReport(int targetUserId, String targetUserName) {
 		Bundle bundle = new Bundle();
 		// Tells the report screen that the target is another member, not the user, and passes that
 		// member's id and nickname.
 		bundle.putBoolean("targetSelf", false);
 		bundle.putInt("targetUserId", targetUserId);
 		bundle.putString("targetUserName", targetUserName);
    	toolbox.startActivity(getActivity(), FamilyMemberHealthActivity.class, bundle, R.anim.in_from_right, R.anim.out_to_left);
    }
    
    private void addFamilyMemberNow() {
    	toolbox.startActivityForResult(this, FamilyMemberAddActivity.class, ACTION_ADD_FAMILY_MEMBER, null, R.anim.in_from_right, R.anim.out_to_left);
    }
    
    private void showHideSlidingMenu() {
		Activity activity = getActivity();
		try {
			// The host activity must implement OnSlidingMenuShowHideListener. If it does not, the
			// exception is caught and logged, and the tap still goes on to open the report.
			OnSlidingMenuShowHideListener listener = (OnSlidingMenuShowHideListener) activity;
			listener.showHideSlidingMenu();
		} catch (Exception e) {
			toolbox.debug(getActivity(), "所在的Activity必须实现OnSlidingMenuShowHideListener接口", e);
		}
    }
}
