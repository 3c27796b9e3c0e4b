/*
 * Shows the screen for adding an expert private doctor: a search box that hands off to a name and
 * ID search screen, a grid of recommended doctors, and a list of search categories. onCreate sets
 * the layout and builds the VolleyTool, which onResume starts and onPause stops, then wires the
 * views. Recommended doctors are drawn at once from the copy cached by UserSpec, then refreshed by
 * one network request whose reply is cached and redrawn. Touching a doctor goes through
 * handleDoctorClicked, which opens the doctor detail screen or, for a lapsed doctor with an unpaid
 * order, first asks whether to continue payment. The nested DoctorsAdapter renders each grid cell
 * and loads avatars with the Universal Image Loader settings built here.
 */
package com.talrerio.health.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.adapter.SimpleCommandListAdapter;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.Doctor;
import com.talrerio.health.patient.rpc.HttpRPC;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加专家私人医生
 */
public class AddExpertPrivateDoctorActivity extends LocalTopBarActivity {

    // 搜索类别图标id
    public final static int[] SEARCH_CATEGORY_ICONS = {
            R.drawable.ic_search_by_disease, R.drawable.ic_search_by_area
    };
    // 搜索类别名称id
    public final static int[] SEARCH_CATEGORY_NAMES = {
            R.string.search_by_disease, R.string.search_by_area
    };
    // 搜索类别是否可用（禁用的不显示）
    public final static boolean[] SEARCH_CATEGORIES_ENABLED = {
            true, true
    };

    /**
     * Tag attached to the recommended-doctor request, so onDestroy can cancel exactly this
     * screen's requests.
     */
    private final static String REQUEST_TAG = AddExpertPrivateDoctorActivity.class.getName();

    private VolleyTool volleyTool = null;

    // 医生ID或名称
    private EditText doctorIdAndName;
    // 推荐的私人医生列表
    private GridView recommendedDoctorList;
    // 搜索类别列表
    private ListView searchCategoryList;

    /**
     * At most one payment prompt is referenced here; a showing one is dismissed before a new one
     * is built, and both of its buttons reset the field to null.
     */
    private AlertDialog operationChooseDialog = null;

    /**
     * Refilled from the cached recommended doctors on each display pass, cleared first so a reload
     * replaces the list rather than appending to it.
     */
    private List<Doctor> doctors = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expert_private_doctor);
        // 创建 VolleyTool
        volleyTool = new VolleyTool(this);
        // 初始化顶部工具栏
        initTopBar();
        // init runs after setContentView so its findViewById calls find the views, and after the
        // VolleyTool exists because it sends the first recommended-doctor request.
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
        // Tagged requests are cancelled before stopping, so Volley does not call their listeners
        // after the screen is gone.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
    }

    //
    // 初始化顶部工具栏
    private void initTopBar() {
        // The bar is configured only when the base activity reports one; otherwise the title and
        // back button are left untouched.
        if (isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText(R.string.add_expert_doctor);
            title.setVisibility(View.VISIBLE);
            //
            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    //
    private void init() {
        //
        this.doctorIdAndName = (EditText) findViewById(R.id.doctor_id_name);
        this.recommendedDoctorList = (GridView) findViewById(R.id.recommended_doctor_list);
        this.searchCategoryList = (ListView) findViewById(R.id.search_category_list);

        //
        this.doctorIdAndName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The field is never typed into here: a touch-down opens the name and ID search
                // screen sliding in from the right. Returning true for every event consumes the
                // touch, so the view's own touch handling does not run.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        toolbox.startActivity(AddExpertPrivateDoctorActivity.this, SearchByNameAndIdActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
                        break;
                    default:
                        break;
                }
                // 本应用中，只要接受ACTION_DOWN，所以要返回true。
                return true;
            }
        });

        //
        this.searchCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position is used as an index into SEARCH_CATEGORY_NAMES, which matches the shown
            // rows while no category is disabled, because displaySearchCategories leaves disabled
            // ones out.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position对应于SEARCH_CATEGORY_NAMES中的数组索引
                handleSearchCategoryClicked(position);
            }
        });

        // 显示推荐医生
        this.displayRecommendedDoctors(true);
        // 显示搜索类别
        this.displaySearchCategories();
    }

    //
    // 处理搜索间类被点击
    private void handleSearchCategoryClicked(int position) {
        // The switch keys on the string resource id rather than the position, so reordering the
        // parallel arrays keeps each row opening its own screen; an id with no case does nothing.
        int nameId = SEARCH_CATEGORY_NAMES[position];

        // 执行搜索
        switch (nameId) {
            case R.string.search_by_disease:
                toolbox.startActivity(this, SearchByDiseaseActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.string.search_by_area:
                toolbox.startActivity(this, SearchByAreaActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
                break;
            default:
                break;
        }
    }

    //
    // 显示推荐的医生
    private void displayRecommendedDoctors(boolean forceReload) {
        // A missing or empty stored userId falls back to 0, which is still used as the cache key;
        // a non-numeric value makes parseInt throw NumberFormatException.
        String userIdString = toolbox.getSharedPreference(this, "userId");
        int userId = 0;
        if (!toolbox.isEmptyString(userIdString)) {
            userId = Integer.parseInt(userIdString);
        }
        // The cached list is shown first so the grid fills without waiting for the network; null
        // means nothing is cached and gives an empty grid.
        JSONArray doctorsIn = UserSpec.getRecommendedDoctors(this, userId);

        this.doctors.clear();

        if (doctorsIn != null) {
            this.doctors.addAll(Doctor.fromJSONObjects(doctorsIn));
        }

        // 显示医生
        DoctorsAdapter doctorsAdapter = new DoctorsAdapter(this);
        doctorsAdapter.setDoctors(doctors);
        // A fresh adapter is set on each pass, so a redraw after the network reply replaces the
        // whole grid.
        this.recommendedDoctorList.setAdapter(doctorsAdapter);

        // 重新拉取推荐的医生
        if (forceReload) {
            String token = toolbox.getSharedPreference(this, "token");
            // 最可能成为私人医生
            final String flag = "RECOMMENDED";
            // 用于保存在数据仓库中的用户ID
            final int finalUserId = userId;
            // The reply arrives asynchronously: the response listener caches and redraws, while
            // the error listener only logs, leaving the grid drawn from the cache.
            HttpRPC.requestDoctorSearch(volleyTool, toolbox.getAppServiceUrl(this), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // An empty body is ignored without any message.
                    if (!toolbox.isEmptyString(s)) {
                        try {
                            JSONObject result = toolbox.buildJSONObject(s);
                            // optBoolean gives false when status is missing, so such a reply is
                            // treated as a failure and shows the server message or the default
                            // text.
                            boolean status = result.optBoolean("status");
                            // 错误
                            if (!status) {
                                String message = result.optString("message", "操作失败");
                                displayToast(message, Toast.LENGTH_SHORT);
                            }
                            // 请求处理成功
                            else {
                                JSONArray recommendedDoctors = result.optJSONArray("doctors");
                                if (recommendedDoctors != null) {
                                    // 保存到数据仓库
                                    UserSpec.setRecommendedDoctors(AddExpertPrivateDoctorActivity.this, finalUserId, recommendedDoctors);
                                    // Redraws from the just-saved cache with forceReload false,
                                    // which keeps the refresh from sending another request and
                                    // looping.
                                    displayRecommendedDoctors(false);
                                }
                            }
                        } catch (JSONException je) {
                            displayToast("操作失败", Toast.LENGTH_SHORT);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network errors are only logged; no toast is shown.
                    toolbox.debug(AddExpertPrivateDoctorActivity.this, "", volleyError);
                }
            }, token, flag, "", REQUEST_TAG);
        }
    }

    //
    // 显示搜索类别
    private void displaySearchCategories() {
        // SEARCH_CATEGORY_ICONS, SEARCH_CATEGORY_NAMES and SEARCH_CATEGORIES_ENABLED are parallel
        // arrays read by the same index, so they must keep the same length and order.
        List<SimpleCommandListAdapter.SimpleCommandItem> data = new ArrayList<>();
        int counts = SEARCH_CATEGORY_NAMES.length;
        for (int ndx = 0; ndx < counts; ndx++) {
            // 类别启用时显示
            if (SEARCH_CATEGORIES_ENABLED[ndx]) {
                SimpleCommandListAdapter.SimpleCommandItem item = new SimpleCommandListAdapter.SimpleCommandItem();
                item.setCommandIconId(SEARCH_CATEGORY_ICONS[ndx]);
                // The name is resolved to text here because the item stores a string, not a
                // resource id.
                item.setCommandName(getResources().getString(SEARCH_CATEGORY_NAMES[ndx]));
                // 箭头
                item.setNaviIconId(R.drawable.ic_arrow_forward_min);
                data.add(item);
            }
        }
        SimpleCommandListAdapter adapter = new SimpleCommandListAdapter(this);
        // Each row gets its icon, label and a forward arrow, laid out in the adapter's ModeB
        // variant.
        adapter.setLayoutMode(SimpleCommandListAdapter.LayoutMode.ModeB);
        adapter.setCommandItemes(data);
        this.searchCategoryList.setAdapter(adapter);
    }

    //
    // 点击医生之后的事件处理
    private void handleDoctorClicked(final Doctor doctor) {
        // A doctor counts as lapsed only when expired is zero or more and already before now, in
        // milliseconds: with now 1,000 and expired 500 the order check runs, while expired -1 or
        // 2,000 goes straight to the detail screen.
        long now = System.currentTimeMillis();
        long expired = doctor.getExpired();

        // 已过期的情况下，检查是否有未完成的订单
        if (expired >= 0L && expired < now) {
            // Only a non-empty order id brings up the payment prompt; without one the detail
            // screen opens as for a current doctor.
            final String orderId = doctor.getOrderId();
            // 如果有未完成的订单数据
            if (!toolbox.isEmptyString(orderId)) {
                if (operationChooseDialog != null && operationChooseDialog.isShowing()) {
                    operationChooseDialog.dismiss();
                }
                //
                operationChooseDialog = new AlertDialog.Builder(this).create();

                Window window = operationChooseDialog.getWindow();
                window.setGravity(Gravity.CENTER);
                // The dialog is shown before its window attributes are read and changed; the width
                // is then set to 85% of the display, e.g. 918 px on a 1080 px wide screen.
                operationChooseDialog.show();

                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int) (toolbox.getDisplayWidth(this) * 0.85);
                window.setAttributes(lp);

                final Activity activity = this;
                // toolbox.buildAlertDialog supplies the content from dialog_confirm; the message,
                // both labels and both buttons are looked up in the view it returns.
                View layout = toolbox.buildAlertDialog(this, operationChooseDialog, R.layout.dialog_confirm, null);
                TextView message = (TextView) layout.findViewById(R.id.message);
                TextView confirmText = (TextView) layout.findViewById(R.id.text_confirm);
                TextView cancelText = (TextView) layout.findViewById(R.id.text_cancel);
                ImageButton confirmBtn = (ImageButton) layout.findViewById(R.id.confirm_btn);
                ImageButton cancelBtn = (ImageButton) layout.findViewById(R.id.cancel_btn);
                message.setText("您曾尝试聘请当前私人医生，但未完成支付，是否继续支付？");
                confirmText.setText("立即支付");
                cancelText.setText("暂不支付");

                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both buttons dismiss and clear the field before navigating, so a later
                        // click builds a new dialog instead of reusing this one.
                        operationChooseDialog.dismiss();
                        operationChooseDialog = null;

                        // 打开确认支付界面
                        Bundle extras = new Bundle();
                        extras.putString("orderId", orderId);
                        // The unpaid order id is handed to the confirmation screen; this start
                        // passes no transition animations, unlike the other screens opened here.
                        toolbox.startActivity(activity, OrderConfirmActivity.class, extras);
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        operationChooseDialog.dismiss();
                        operationChooseDialog = null;

                        // 取消操作，打开聘请医生界面
                        displayDoctorDetail(doctor);
                    }
                });
            }
            // 如果没有待支付的订单
            else {
                // 打开聘请医生界面
                displayDoctorDetail(doctor);
            }
        }
        // 有效性范围内，直接显示医生信息
        else {
            // 打开聘请医生界面
            displayDoctorDetail(doctor);
        }
    }

    // 显示某个医生的信息
    private void displayDoctorDetail(Doctor doctor) {
        Bundle extras = new Bundle();
        // Only the doctor's id is passed on to the detail screen.
        extras.putString("doctorId", doctor.getId());
        toolbox.startActivity(this, ExpertPrivateDoctorDetailActivity.class, extras, R.anim.in_from_right, R.anim.out_to_left);
    }

    //
    // 创建图像加载参数
    private DisplayImageOptions getDisplayImageOptions() {
        // Options for each avatar load: placeholder while loading, error image on failure, view
        // reset before loading, disk cache and EXIF orientation used, image stretched to the view.
        // Memory caching is off, and RGB_565 decodes at 2 bytes per pixel instead of the 4 of
        // ARGB_8888.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_local_image_loading);     // 设置图片下载期间显示的图片
        builder.showImageOnFail(R.drawable.ic_local_image_load_failed);    // 设置图片加载或解码过程中发生错误显示的图片
        builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        builder.cacheInMemory(false);                // 不在内存中缓存
        builder.bitmapConfig(Bitmap.Config.RGB_565); // 设置图片的解码类型
        return builder.build();                                           // 构建完成
    }

    //
    // 获取加载配置参数
    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        //
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        // 内存缓存图片的最大宽高
        builder.memoryCacheExtraOptions(340, 320);
        // 线程池内加载的数量
        builder.threadPoolSize(3);
        // 线程优先级
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        // 同一URL的图像在内存中只缓存一种尺寸
        builder.denyCacheImageMultipleSizesInMemory()
                // 设置缓存
                .memoryCache(
                    new UsingFreqLimitedMemoryCache(4)
                )
                . // 2M
                memoryCacheSize(2 * 1024 * 1024)
                // 加载图片顺序（FIFO、LIFO）(注：并不是顺序，而是线程问题)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                // 覆盖ImageDownloader类
                .imageDownloader(new BaseImageDownloader(this, 5000, 30000));

        // A new configuration is built on each call: cached images at most 340 by 320, three
        // threads at priority NORM_PRIORITY - 2 = 3, newest tasks first, a 2 * 1024 * 1024 =
        // 2,097,152-byte cache size and a downloader with 5,000 ms connect and 30,000 ms read
        // timeouts.
        return builder.build();
    }

    //
    // 医生数据显示适配器
    private class DoctorsAdapter extends BaseAdapter {

        private int layoutId = R.layout.grid_doctor;

        /**
         * The adapter's own copy, refilled by setDoctors, so the activity clearing its list does
         * not change what an attached grid shows.
         */
        private List<Doctor> doctors = new ArrayList<>();

        private LayoutInflater inflater;

        public DoctorsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the contents, and null leaves the adapter empty; it is called before
         * setAdapter, so the grid reads the new contents when attached.
         */
        public void setDoctors(List<Doctor> data) {
            this.doctors.clear();
            if (data != null) {
                this.doctors.addAll(data);
            }
        }

        @Override
        public int getCount() {
            return this.doctors.size();
        }

        @Override
        public Object getItem(int position) {
            return this.doctors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the rows carry no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Captured final so the touch listener set below acts on the doctor of this exact
            // binding.
            final Doctor doctor = this.doctors.get(position);

            ViewHolder viewHolder = null;
            // Recycled views reuse the ViewHolder stored in their tag, so findViewById runs once
            // per inflated cell.
            if (convertView == null) {
                convertView = this.inflater.inflate(this.layoutId, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.grid = (FrameLayout) convertView.findViewById(R.id.grid);
                viewHolder.headerImage = (ImageView) convertView.findViewById(R.id.header);
                viewHolder.tagImage = (ImageView) convertView.findViewById(R.id.tag);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
                viewHolder.skillText = (TextView) convertView.findViewById(R.id.skill);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // 设置头像
            if (viewHolder.headerImage.getTag() == null) {
                viewHolder.headerImage.setImageResource(R.drawable.ic_header_default);
            }
            if (!toolbox.isEmptyString(doctor.getHeader())) {
                // The URL is recorded before loading starts, with both builders from this class
                // and no listeners.
                viewHolder.headerImage.setTag(doctor.getHeader());

                // 显示图片
                displayImage(doctor.getHeader(), viewHolder.headerImage, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
            } else {
                // With no avatar URL the tag is cleared and the default picture restored, so a
                // recycled cell never keeps the previous doctor's photo.
                viewHolder.headerImage.setTag(null);
                viewHolder.headerImage.setImageResource(R.drawable.ic_header_default);
            }

            //
            if (position == 0) {
                // Only the first doctor in the list carries the most-recommended badge.
                viewHolder.tagImage.setVisibility(View.VISIBLE);
                viewHolder.tagImage.setBackgroundResource(R.drawable.ic_most_recommended);
            } else {
                // 不加这句会闪烁，滚动时
                viewHolder.tagImage.setVisibility(View.GONE);
            }

            String name = doctor.getName();
            String depart = doctor.getDepartment();

            // Empty names and departments blank the text but leave visibility as the layout or an
            // earlier bind set it.
            if (!toolbox.isEmptyString(name)) {
                viewHolder.nameText.setText(name);
                viewHolder.nameText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameText.setText("");
            }
            if (!toolbox.isEmptyString(depart)) {
                viewHolder.skillText.setText(depart);
                viewHolder.skillText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.skillText.setText("");
            }

            //
            final FrameLayout targetGrid = viewHolder.grid;
            // A new listener replaces the old one on each bind, so a recycled cell opens the
            // doctor it currently shows.
            targetGrid.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    switch (event.getAction()) {
                        // Returning true for ACTION_DOWN is what lets this listener receive the
                        // later UP or CANCEL; the cell dims to 80% opacity while pressed.
                        case MotionEvent.ACTION_DOWN:
                            targetGrid.setAlpha(0.8f);
                            handled = true;
                            break;
                        // Lifting the finger restores full opacity and runs the click logic; a
                        // cancelled gesture only restores opacity.
                        case MotionEvent.ACTION_UP:
                            targetGrid.setAlpha(1.0f);
                            handleDoctorClicked(doctor);
                            handled = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            targetGrid.setAlpha(1.0f);
                            handled = true;
                            break;
                        default:
                            break;
                    }

                    return handled;
                }
            });

            //
            return convertView;
        }

        /**
         * Holds one cell's views so each bind only sets their values.
         */
        private class ViewHolder {
            private FrameLayout grid;
            private ImageView headerImage;
            private ImageView tagImage;
            private TextView nameText;
            private TextView skillText;
        }
    }
}
