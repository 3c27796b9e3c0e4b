/*
 * Gives fragments the same toast and message-dialog behaviour as the activity base classes. All
 * views and dialogs are built on getActivity(), so these methods need the fragment to be attached.
 * Toasts come from one custom layout at the bottom centre. A single dialog field means each new
 * dialog dismisses the previous one before it is created, shown and filled through
 * toolbox.buildAlertDialog.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.health.patient.base.fragment.BaseFragment;

public abstract class LocalBaseFragment extends BaseFragment{
	
	private static final int TOAST_LAYOUT_ID=R.layout.toast;
	private static final int MESSAGE_DIALOG_LAYOUT_ID=R.layout.dialog_message;
	
	/**
	 * The fragment's only open dialog, or null when none is open or after dismissal.
	 */
	private AlertDialog messageDialog;
	
	@Override
	protected void displayToast(String msg, int duration){
		// getActivity() supplies the context here, so a detached fragment has none to inflate or
		// toast with.
		View toastView=toolbox.inflate(getActivity(), TOAST_LAYOUT_ID, null);
		TextView textView=(TextView) toastView.findViewById(R.id.text);
		textView.setText(msg);
		// Bottom-centre gravity with offsets 0 and 50 keeps toasts consistent with the activity
		// bases.
		toolbox.toast(getActivity(), toastView, Toast.LENGTH_SHORT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 50);
	}
	
	@Override
	protected void displayToast(int resId, int duration){
		View toastView=toolbox.inflate(getActivity(), TOAST_LAYOUT_ID, null);
		TextView textView=(TextView) toastView.findViewById(R.id.text);
		textView.setText(resId);
		toolbox.toast(getActivity(), toastView, Toast.LENGTH_SHORT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 50);
	}
	
	@Override
	protected void displayMessageNotification(String msg, int duration){
		
	}
	
	@Override
	protected void displayMessageDialog(int resId){
		// Clearing any earlier dialog first keeps at most one open per fragment.
		dismissMessageDialog();
		messageDialog=new AlertDialog.Builder(getActivity()).create();
		// Showing comes before buildAlertDialog, and the text is set on the message view inside
		// the view that call returns.
		messageDialog.show();
		TextView textView=(TextView) toolbox.buildAlertDialog(getActivity(), messageDialog, MESSAGE_DIALOG_LAYOUT_ID, null).findViewById(R.id.message);
		textView.setText(resId);
	}
	
	@Override
	protected void displayMessageDialog(String msg){
		dismissMessageDialog();
		messageDialog=new AlertDialog.Builder(getActivity()).create();
		messageDialog.show();
		TextView textView=(TextView) toolbox.buildAlertDialog(getActivity(), messageDialog, MESSAGE_DIALOG_LAYOUT_ID, null).findViewById(R.id.message);
		textView.setText(msg);
	}
	
	@Override
	protected void dismissMessageNotification(){
		
	}
	
	@Override
	protected void dismissMessageDialog(){
		// With no dialog open the checks skip dismissal, and nulling the field turns later calls
		// into no-ops.
		if(messageDialog!=null&&messageDialog.isShowing())messageDialog.dismiss();
		messageDialog=null;
	}
	
	@Override
	protected void onNetworkError(Object msg) {
		super.onNetworkError(msg);
	}
	
}
