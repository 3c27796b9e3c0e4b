/*
 * Hosts TabHealthFragment in content_container and hands it the activity's launch extras as
 * fragment arguments. A VolleyTool is created in onCreate, stopped and started with pause and
 * resume, and its REQUEST_TAG requests are cancelled on destroy.
 */
package com.talrerio.health.patient;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.fragment.TabHealthFragment;

public class FamilyMemberHealthActivity extends LocalTopBarFragmentActivity {

    private static final String REQUEST_TAG = FamilyMemberAddActivity.class.getName();

    private VolleyTool volleyTool = null;

    private Bundle arguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_family_member_health);

        // 封装网络调用
        volleyTool = new VolleyTool(this);

        // 首先获取传入的数据
        arguments = getIntent().getExtras();

        // 初始化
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

    private void init() {

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment already in the container, so
        // adding another here would stack a second copy.
        if (fm.findFragmentById(R.id.content_container) != null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = Fragment.instantiate(this, TabHealthFragment.class.getName());
        ft.add(R.id.content_container, fragment, null);

        // 传递参数
        if (fragment.getArguments() == null && arguments != null) {
            fragment.setArguments(arguments);
        }

        // 提交
        ft.commit();
    }

}
