/*
 * Shows three action tiles, for nutrition, sports and a questionnaire, and each opens its own
 * activity with a right-to-left slide. Each tile has a touch listener that recolours its Chinese
 * and English labels when pressed, sets new colours on release and then launches the activity. The
 * top bar title is set only when the host reports a top bar. A VolleyTool is started on resume,
 * stopped on pause, and has its tagged requests cancelled in onDestroy.
 */
package com.talrerio.health.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrerio.health.patient.ActionNutritionActivity;
import com.talrerio.health.patient.ActionQuestionnaireActivity;
import com.talrerio.health.patient.ActionSportsActivity;
import com.talrerio.health.patient.LocalTopBarFragment;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.base.toolbox.VolleyTool;

/**
 * 立即行动页面
 *
 */
public class TabActionNowFragment extends LocalTopBarFragment {
	/**
	 * Tag whose pending requests are cancelled in onDestroy.
	 */
	private static final String REQUEST_TAG = TabActionNowFragment.class.getName();
    
    private VolleyTool volleyTool = null;

    private RelativeLayout actionNutrition;
    private RelativeLayout actionSports;
    private RelativeLayout actionQuestionnaire;
    
    private TextView textNutritionCN; 
    private TextView textNutritionEN;
    private TextView textSportsCN; 
    private TextView textSportEN; 
    private TextView textQuestionnaireCN; 
    private TextView textQuestionnaireEN; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created in onCreate so it exists before onResume first starts it.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_tab_action_now, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The top bar is set up before the tiles, and both run only after the layout has been
        // inflated.
        initTopBar();
        
        init();
    }

    private void initTopBar() {
    	// When isTopBarAwared() returns false, the title text is left untouched.
    	if (isTopBarAwared()) {
	        TextView title = getTitleText();
	        title.setText(R.string.action_now);
	        title.setVisibility(View.VISIBLE);
    	}
    }
    
    private void init() {
    	actionNutrition = (RelativeLayout) getView().findViewById(R.id.action_nutrition);
    	actionSports = (RelativeLayout) getView().findViewById(R.id.action_sports);
    	actionQuestionnaire = (RelativeLayout) getView().findViewById(R.id.action_questionnaire);
    	
    	textNutritionCN = (TextView) getView().findViewById(R.id.nutrition_cn);
    	textNutritionEN = (TextView) getView().findViewById(R.id.nutrition_en);
    	textSportsCN = (TextView) getView().findViewById(R.id.sports_cn);
    	textSportEN = (TextView) getView().findViewById(R.id.sports_en);
    	textQuestionnaireCN = (TextView) getView().findViewById(R.id.questionnaire_cn);
    	textQuestionnaireEN = (TextView) getView().findViewById(R.id.questionnaire_en);
    	
    	actionNutrition.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_DOWN makes the rest of the gesture, including
				// ACTION_UP, come to this listener.
				boolean ret = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The nutrition labels turn light green while pressed and white on release.
					textNutritionCN.setTextColor(getResources().getColor(R.color.light_green));
					textNutritionEN.setTextColor(getResources().getColor(R.color.light_green));
					
					break;
				case MotionEvent.ACTION_UP:
					textNutritionCN.setTextColor(getResources().getColor(R.color.white));
					textNutritionEN.setTextColor(getResources().getColor(R.color.white));
					
					// The activity launches on any ACTION_UP, wherever the finger is lifted.
					displayNutrition();
					
					break;
				default:
					// Any other action, such as a move, returns false and changes no colour.
					ret = false;
				}
				
				return ret;
			}
    	});
    	
    	actionSports.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The sports tile uses the reverse colours: white while pressed and black
					// after release.
					textSportsCN.setTextColor(getResources().getColor(R.color.white));
					textSportEN.setTextColor(getResources().getColor(R.color.white));
					
					break;
				case MotionEvent.ACTION_UP:
					textSportsCN.setTextColor(getResources().getColor(R.color.black));
					textSportEN.setTextColor(getResources().getColor(R.color.black));
					
					displaySports();
					
					break;
				default:
					ret = false;
				}
				
				return ret;
			}
    	});
    	
    	actionQuestionnaire.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The questionnaire labels go black while pressed and white after release.
					textQuestionnaireCN.setTextColor(getResources().getColor(R.color.black));
					textQuestionnaireEN.setTextColor(getResources().getColor(R.color.black));
					
					break;
				case MotionEvent.ACTION_UP:
					textQuestionnaireCN.setTextColor(getResources().getColor(R.color.white));
					textQuestionnaireEN.setTextColor(getResources().getColor(R.color.white));
					
					displayQuestionnaire();
					
					break;
				default:
					ret = false;
				}
				
				return ret;
			}
    	});
    }
    
    private void displayNutrition() {
		// No extras are passed, and the three display methods differ only in their target
		// activity.
		toolbox.startActivity(getActivity(), ActionNutritionActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
    }
    
    private void displaySports() {
		toolbox.startActivity(getActivity(), ActionSportsActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
    }
    
    private void displayQuestionnaire() {
		toolbox.startActivity(getActivity(), ActionQuestionnaireActivity.class, null, R.anim.in_from_right, R.anim.out_to_left);
    }
}
