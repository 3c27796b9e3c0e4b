/*
 * Binds a fragment's top bar views, found in its own root view, and resets them to a blank state.
 * A single lookup pass stores the title, four buttons, their labels, backgrounds and two bubbles
 * in fields. It blanks the title and hides the buttons and labels. Subclasses run that pass
 * through isTopBarAwared and read the views through final getters afterward. Any setup therefore
 * belongs after the check, since each call repeats the reset.
 */
package com.talrerio.health.patient;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Every view field is null until isTopBarAwared has run at least once.
 */
public abstract class LocalTopBarFragment extends LocalBaseFragment {
	
	private TextView titleText;
	private TextView rightBtnText;
	private TextView leftBtnText;
	private TextView rightExtraBtnText;
	private TextView leftExtraBtnText;
	private ImageButton rightBtn;
	private ImageButton leftBtn;
	private ImageButton rightExtraBtn;
	private ImageButton leftExtraBtn;
	
	private ImageView rightBtnBackground;
	private ImageView leftBtnBackground;
	private ImageView rightExtraBtnBackground;
	private ImageView leftExtraBtnBackground;
	
	private TextView rightBtnBubble;
	private TextView leftBtnBubble;
	
	/**
	 * Set true at the start of each check and cleared when a checked view is missing.
	 */
	private boolean topBarAwared=true;
	
	/**
	 * Finds the top bar views under getView(), so it needs the fragment's view to exist, from
	 * after onCreateView until onDestroyView. It clears the title and hides the four buttons and
	 * four labels. It returns false when any of those nine is missing, while still resetting the
	 * ones it found.
	 */
	private boolean awareTopBar(){
		topBarAwared=true;
		
		titleText=(TextView) getView().findViewById(R.id.top_bar_title);
		rightBtn=(ImageButton) getView().findViewById(R.id.right_btn);
		leftBtn=(ImageButton) getView().findViewById(R.id.left_btn);
		rightExtraBtn=(ImageButton) getView().findViewById(R.id.right_extra_btn);
		leftExtraBtn=(ImageButton) getView().findViewById(R.id.left_extra_btn);
		
		rightBtnText=(TextView) getView().findViewById(R.id.right_btn_text);
		leftBtnText=(TextView) getView().findViewById(R.id.left_btn_text);
		rightExtraBtnText=(TextView) getView().findViewById(R.id.right_extra_btn_text);
		leftExtraBtnText=(TextView) getView().findViewById(R.id.left_extra_btn_text);
		
		// Backgrounds and bubbles are stored but not checked or reset, so they never affect the
		// returned flag.
		rightBtnBackground=(ImageView) getView().findViewById(R.id.right_btn_background);
		rightExtraBtnBackground=(ImageView) getView().findViewById(R.id.right_extra_btn_background);
		leftBtnBackground=(ImageView) getView().findViewById(R.id.left_btn_background);
		leftExtraBtnBackground=(ImageView) getView().findViewById(R.id.left_extra_btn_background);
		
		rightBtnBubble=(TextView) getView().findViewById(R.id.right_btn_bubble);
		leftBtnBubble=(TextView) getView().findViewById(R.id.left_btn_bubble);
		
		// Missing views only clear the flag, so a layout lacking right_btn still gets its other
		// buttons and labels hidden.
		if(titleText!=null){
			titleText.setText("");
		}else{
			topBarAwared=false;
		}
		if(rightBtn!=null){
			rightBtn.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		if(leftBtn!=null){
			leftBtn.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		if(rightExtraBtn!=null){
			rightExtraBtn.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		if(leftExtraBtn!=null){
			leftExtraBtn.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		if(rightBtnText!=null){
			rightBtnText.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		if(leftBtnText!=null){
			leftBtnText.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		if(rightExtraBtnText!=null){
			rightExtraBtnText.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		if(leftExtraBtnText!=null){
			leftExtraBtnText.setVisibility(View.INVISIBLE);
		}else{
			topBarAwared=false;
		}
		return topBarAwared;
	}
	
	/**
	 * Every call re-runs the lookup and hides the buttons and labels again, so show or label them
	 * only after checking.
	 */
	protected final boolean isTopBarAwared(){
		return awareTopBar();
	}
	
	/**
	 * Returns the view from the latest lookup, which is null when that id is missing under the
	 * fragment's root.
	 */
	protected final TextView getTitleText(){
		return titleText;
	}
	
	protected final TextView getRightBtnText(){
		return rightBtnText;
	}
	
	protected final TextView getLeftBtnText(){
		return leftBtnText;
	}
	
	protected final TextView getRightExtraBtnText(){
		return rightExtraBtnText;
	}
	
	protected final TextView getLeftExtraBtnText(){
		return leftExtraBtnText;
	}
	
	protected final ImageButton getRightBtn(){
		return rightBtn;
	}
	
	protected final ImageButton getLeftBtn(){
		return leftBtn;
	}
	
	protected final ImageButton getRightExtraBtn(){
		return rightExtraBtn;
	}
	
	protected final ImageButton getLeftExtraBtn(){
		return leftExtraBtn;
	}
	
	protected final ImageView getRightBtnBackground(){
		return rightBtnBackground;
	}
	
	protected final ImageView getLeftBtnBackground(){
		return leftBtnBackground;
	}
	
	protected final ImageView getRightExtraBtnBackground(){
		return rightExtraBtnBackground;
	}
	
	protected final ImageView getLeftExtraBtnBackground(){
		return leftExtraBtnBackground;
	}
	
	/**
	 * The bubbles are left at their layout visibility, because the lookup pass does not change
	 * them.
	 */
	protected final TextView getRightBtnBubble(){
		return rightBtnBubble;
	}
	
	protected final TextView getLeftBtnBubble(){
		return leftBtnBubble;
	}

}
