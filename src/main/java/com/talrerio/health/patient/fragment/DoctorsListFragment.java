/*
 * Shows a list of doctors passed in as a JSON array string under the "doctors" argument, and opens
 * a doctor's detail screen when a row is tapped. onCreate parses the argument into the doctors
 * list once. onViewCreated then binds the views and calls displayDoctors, which either shows the
 * empty-state layout or gives a copy of the list to a DoctorAdapter. Row positions map straight
 * onto the fragment's list because the adapter copies it in the same order. Each row's avatar is
 * loaded through displayImage, using settings built by the two private helpers at the bottom.
 */
package com.talrerio.health.patient.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.ExpertPrivateDoctorDetailActivity;
import com.talrerio.health.patient.LocalBaseFragment;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.obj.Doctor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生列表页面
 *
 */
public class DoctorsListFragment extends LocalBaseFragment {
	/**
	 * Tag whose pending requests are cancelled in onDestroy.
	 */
	private static final String REQUEST_TAG = DoctorsListFragment.class.getName();
    
    private VolleyTool volleyTool = null;

    private LinearLayout noResultsLayout;
    private FrameLayout resultsLayout;
    private ListView doctorsList;
    private List<Doctor> doctors = new ArrayList<Doctor>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created here so it exists before onResume starts it and before onPause or onDestroy stop
        // it.
        volleyTool = new VolleyTool(getActivity());
        
        // 传入的doctors是JSONArray格式
        String doctorsString = getArguments().getString("doctors", "");
        // An empty or missing argument leaves the list empty, which later shows the no-results
        // layout.
        if (!toolbox.isEmptyString(doctorsString)) {
        	// On a JSONException the doctors parsed before the failure stay in the list. The rest
        	// are dropped and the exception is logged.
        	try {
        		JSONArray array = toolbox.buildJSONArray(doctorsString);
        		
        		for (int i = 0; i < array.length(); i++) {
        			JSONObject json = array.optJSONObject(i);
        			// Entries are added in array order, so list index i is JSON entry i, up to the
        			// first parse failure.
        			Doctor doctor = Doctor.fromJSONObject(json);
        			doctors.add(doctor);
        		}
        	} catch (JSONException e) {
        		Log.e(DoctorsListFragment.class.getSimpleName(), "Failed to parse doctors argument", e);
        	}
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pending requests carrying this tag are cancelled before the queue is stopped.
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // The queue stays stopped while the fragment is paused and is restarted in onResume.
        volleyTool.stop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        volleyTool.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_doctors_list, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // init reads its views through getView(), so it can only run once the layout has been
        // inflated.
        init();
    }

    private void init() {
    	noResultsLayout = (LinearLayout) getView().findViewById(R.id.layout_no_results);
    	resultsLayout = (FrameLayout) getView().findViewById(R.id.layout_results);
    	doctorsList = (ListView) getView().findViewById(R.id.list_doctors);
    	doctorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the fragment's own list, because DoctorAdapter holds a copy
				// in the same order and the list is not changed after onCreate.
				Doctor doctor = doctors.get(position);
				displayDoctorDetail(doctor);
			}
    		
    	});
    	
    	displayDoctors();
    }
    
    public void displayDoctors() {
    	// With no doctors, for example when the argument was empty or its first entry failed to
    	// parse, only the no-results layout is visible.
    	if (doctors == null || doctors.size() == 0) {
    		noResultsLayout.setVisibility(View.VISIBLE);
    		resultsLayout.setVisibility(View.GONE);
    	} else {
    		noResultsLayout.setVisibility(View.GONE);
    		resultsLayout.setVisibility(View.VISIBLE);
    		
    		// A new adapter is built on every call, so calling displayDoctors again resets the
    		// list view to the current contents of doctors.
    		DoctorAdapter adapter = new DoctorAdapter(getActivity());
    		adapter.setDoctors(doctors);
    		
    		doctorsList.setAdapter(adapter);
    	}
    }
    
    public void displayDoctorDetail(Doctor doctor) {
		Bundle bundle = new Bundle();
		// Only the doctor's id is passed, under the key "doctorId".
		bundle.putString("doctorId", doctor.getId());
		toolbox.startActivity(getActivity(), ExpertPrivateDoctorDetailActivity.class, bundle);
    }
    
    /**
     * Adapter behind the ListView. It keeps its own copy of the doctor list, so changes to the
     * caller's list do not show until setDoctors is called again.
     */
    private class DoctorAdapter extends BaseAdapter {
    	private int layoutId = R.layout.row_doctor;
    	private LayoutInflater inflater;
    	/**
    	 * Shadows the fragment's field of the same name, and every method in this adapter uses
    	 * this copy.
    	 */
    	private List<Doctor> doctors = new ArrayList<Doctor>();
    	
	    private class ViewHolder {
			private ImageView headerImage;
			private TextView nameText;
			private TextView titleText;
			private TextView idText;
			private TextView companyText;
			private TextView specialityText;
	    }
	    
		public DoctorAdapter(Context context) {
	    	inflater = LayoutInflater.from(context);
	    }
		
		public void setDoctors(List<Doctor> doctors) {
			// Clearing first makes each call replace the contents rather than append to them, and
			// a null argument leaves the adapter empty.
			this.doctors.clear();
			
			if (doctors != null) {
				this.doctors.addAll(doctors);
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
			// The id is just the row position, the same index the fragment's click listener uses.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Doctor doctor = this.doctors.get(position);
			
			ViewHolder viewHolder;
			
			// Rows are inflated once and then recycled, and the ViewHolder stored in the tag
			// avoids repeating findViewById on each bind.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);

				viewHolder = new ViewHolder();

				viewHolder.headerImage = (ImageView) convertView.findViewById(R.id.image_header);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.text_title);
				viewHolder.idText = (TextView) convertView.findViewById(R.id.text_id);
				viewHolder.companyText = (TextView) convertView.findViewById(R.id.text_company);
				viewHolder.specialityText = (TextView) convertView.findViewById(R.id.text_speciality);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

		    // 头像未设置Tag时先显示默认头像背景
		    if (viewHolder.headerImage.getTag() == null) {
		    	viewHolder.headerImage.setBackgroundResource(R.drawable.ic_outer_doctor_default_header);
		    }
	    	
			// The image is requested only when the header URL is non-empty.
			if (!toolbox.isEmptyString(doctor.getHeader())) {
				// Both configuration objects are built anew on each bind.
				displayImage(doctor.getHeader(), viewHolder.headerImage, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
			}
			
			viewHolder.nameText.setText(doctor.getName());
			viewHolder.titleText.setText(doctor.getTitle());
			// The id and the speciality are shown with fixed prefixes, so id 42 renders as
			// "ID:42".
			viewHolder.idText.setText("ID:" + doctor.getId());
			viewHolder.companyText.setText(doctor.getCompany());
			viewHolder.specialityText.setText("专长:" + doctor.getSpeciality());
			
			return convertView;
		}
    }
    
    /**
     * Images show a loading placeholder and a failure placeholder, are cached on disk but not in
     * memory, and are decoded as RGB_565, which uses 2 bytes per pixel instead of the 4 of
     * ARGB_8888.
     */
    private DisplayImageOptions getDisplayImageOptions() {
    	DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    	
		builder.showImageOnLoading(R.drawable.ic_local_image_loading);
		builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
		
		// resetViewBeforeLoading clears the target view before a load starts, so a recycled row
		// shows the loading placeholder rather than the previous doctor's picture.
		builder
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.considerExifParams(true);
		
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.cacheInMemory(false);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		
		return builder.build();
    }
    
    /**
     * Images decoded for the memory cache are limited to 340 by 320, and three download threads
     * run at priority NORM_PRIORITY - 2, which is 3.
     */
    private ImageLoaderConfiguration getImageLoaderConfiguration() {
    	ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getActivity());
    	
		builder.memoryCacheExtraOptions(340, 320);
	    builder.threadPoolSize(3);
	    builder.threadPriority(Thread.NORM_PRIORITY - 2);
	    // The memory cache is 2 * 1024 * 1024 = 2,097,152 bytes. LIFO order serves the most
	    // recently requested images first, which favours rows just scrolled into view. The
	    // downloader uses a 5,000 ms connect timeout and a 30,000 ms read timeout.
	    builder
	            .denyCacheImageMultipleSizesInMemory()
	            .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
	            .memoryCacheSize(2 * 1024 * 1024)
	            .tasksProcessingOrder(QueueProcessingType.LIFO)
	            .imageDownloader(new BaseImageDownloader(getActivity(), 5 * 1000, 30 * 1000));
	    
	    return builder.build();
    }
}
