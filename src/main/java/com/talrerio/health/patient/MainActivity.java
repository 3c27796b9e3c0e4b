/*
 * Hosts four tab fragments in one container and a family-members menu fragment. It switches tabs
 * by hiding all but one, and implements the sliding-menu listener by changing the visibility of
 * the sliding_menu view. onCreate starts ChatMessageSendOptimizedService and builds the health
 * tab's arguments from the stored userId and that user's profile. It then reuses any fragments the
 * fragment manager restored under tags tab0 to tab3, wires the tab labels and shows tab 0. Every
 * tab switch also closes the menu.
 */
package com.talrerio.health.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.talrerio.health.patient.fragment.MenuFamilyMembersFragment;
import com.talrerio.health.patient.fragment.TabActionNowFragment;
import com.talrerio.health.patient.fragment.TabConsultFragment;
import com.talrerio.health.patient.fragment.TabHealthFragment;
import com.talrerio.health.patient.fragment.TabSelfFragment;
import com.talrerio.health.patient.listener.OnSlidingMenuShowHideListener;
import com.talrerio.health.patient.local.UserSpec;

import org.json.JSONObject;

/**
 * 主界面：健康、咨询、立即行动、我 四个标签页，以及家庭成员侧滑菜单
 */
public class MainActivity extends LocalBaseFragmentActivity implements OnSlidingMenuShowHideListener {

	/**
	 * The order here fixes the tab indexes: tapping TAB_IDS[i] shows tabs[i], and that fragment is
	 * tagged "tab" + i.
	 */
	private static final int TAB_IDS[] = { R.id.tab_health, R.id.tab_consult, R.id.tab_action_now, R.id.tab_self };

	private final Fragment tabs[] = new Fragment[TAB_IDS.length];

	private View slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 发送失败的聊天消息由该服务稍后重发
		startService(new Intent(this, ChatMessageSendOptimizedService.class));

		slidingMenu = findViewById(R.id.sliding_menu);
		slidingMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSlidingMenu();
			}
		});

		// 健康页显示本人的数据
		String userIdString = toolbox.getSharedPreference(this, "userId");
		// A missing or empty userId preference gives 0; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int userId = toolbox.isEmptyString(userIdString) ? 0 : Integer.parseInt(userIdString);
		JSONObject profile = UserSpec.getUserProfile(this, userId);
		Bundle healthArguments = new Bundle();
		healthArguments.putBoolean("targetSelf", true);
		healthArguments.putInt("targetUserId", userId);
		healthArguments.putString("targetUserName", profile != null ? profile.optString("name", "") : "");

		tabs[0] = Fragment.instantiate(this, TabHealthFragment.class.getName(), healthArguments);
		tabs[1] = Fragment.instantiate(this, TabConsultFragment.class.getName());
		tabs[2] = Fragment.instantiate(this, TabActionNowFragment.class.getName());
		tabs[3] = Fragment.instantiate(this, TabSelfFragment.class.getName());

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			// After recreation the fragment manager already holds the earlier fragments, and
			// adding new ones as well would stack two copies in the container. So the freshly made
			// instance is swapped for the restored one, and only missing tabs are added.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
			if (restored != null) {
				tabs[i] = restored;
			} else {
				ft.add(R.id.content_container, tabs[i], "tab" + i);
			}
		}
		// The same check for the menu, found by its container id because it is added without a
		// tag.
		if (getSupportFragmentManager().findFragmentById(R.id.sliding_menu_container) == null) {
			ft.add(R.id.sliding_menu_container, Fragment.instantiate(this, MenuFamilyMembersFragment.class.getName()));
		}
		ft.commit();

		for (int i = 0; i < TAB_IDS.length; i++) {
			final int index = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		showTab(0);
	}

	/**
	 * 显示第index个标签页，隐藏其余
	 */
	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			TextView tab = (TextView) findViewById(TAB_IDS[i]);
			tab.setTextColor(getResources().getColor(i == index ? R.color.light_green : R.color.black));
			if (i == index) {
				ft.show(tabs[i]);
			} else {
				ft.hide(tabs[i]);
			}
		}
		ft.commit();
		hideSlidingMenu();
	}

	@Override
	public void showSlidingMenu() {
		slidingMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideSlidingMenu() {
		slidingMenu.setVisibility(View.GONE);
	}

	@Override
	public void showHideSlidingMenu() {
		// The toggle reads the view's current visibility, so it stays correct however the menu was
		// last shown or hidden.
		if (slidingMenu.getVisibility() == View.VISIBLE) {
			hideSlidingMenu();
		} else {
			showSlidingMenu();
		}
	}

}
