/*
 * Collects one line or block of free text from the user and hands it back to the calling screen as
 * an activity result. The caller supplies the title ("usage"), hint, initial text and line count
 * as intent extras, and onCreate reads them before building the top bar and edit field, which both
 * depend on them. Releasing a touch on the top bar's right-hand text returns the text under
 * "value" with an "updated" flag, while the back button finishes without setting a result. A
 * VolleyTool follows the resume/pause cycle, and requests tagged with this class name are
 * cancelled on destroy.
 */
package com.talrerio.health.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrerio.health.patient.base.toolbox.VolleyTool;

public class SimpleTextInputActivity extends LocalTopBarActivity {

	/**
	 * Tag used to cancel this screen's pending requests in onDestroy.
	 */
	private static final String REQUEST_TAG = SimpleTextInputActivity.class.getName();
	
	private VolleyTool volleyTool = null;

	private String usage;
	private String hint;
	private String defaultValue;
	
	private EditText usageEdit;
	
	/**
	 * Stays 1 unless the "linesCount" extra overrides it, and that read also defaults to 1.
	 */
	private int linesCount = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_text_input);

		volleyTool = new VolleyTool(this);
		
		// A missing extra leaves the field null, so the title, hint or initial text is set to
		// null.
		usage = getIntent().getStringExtra("usage");
		hint = getIntent().getStringExtra("hint");
		defaultValue = getIntent().getStringExtra("defaultValue");
		linesCount = getIntent().getIntExtra("linesCount", 1);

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
	}
	
	private void initTopBar() {
		// Without the top bar there is no confirm control, so the screen can only be left through
		// the system back action.
		if (isTopBarAwared()) {
			
			TextView title = this.getTitleText();
			title.setText(usage);
			title.setVisibility(View.VISIBLE);

			ImageButton backBtn = this.getLeftBtn();
			backBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleTextInputActivity.this.finish();
				}
			});

			final TextView rightText = this.getRightBtnText();
			rightText.setVisibility(View.VISIBLE);
			rightText.setText("确定");
			rightText.setTextColor(getResources().getColor(R.color.light_green));
			// A touch listener lets the text darken on press and turn green again on release.
			// Returning true for ACTION_DOWN is what makes the view receive the later ACTION_UP
			// that confirms.
			rightText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rightText.setTextColor(getResources().getColor(R.color.black));
						handled = true;
						break;
					case MotionEvent.ACTION_UP:
						rightText.setTextColor(getResources().getColor(R.color.light_green));
						handleUsageConfirmed();
						handled = true;
						break;
					default:
						break;
					}
					return handled;
				}
			});
		}
	}
	
	private void init() {
		usageEdit = (EditText) findViewById(R.id.edit_usage);
		usageEdit.setHint(hint);
		usageEdit.setText(defaultValue);
		
		// For example, 3 gives a multi-line box three lines tall, while 1, 0 or a negative count
		// gives a single-line field.
		if (linesCount > 1) {
			usageEdit.setSingleLine(false);
			usageEdit.setLines(linesCount);
		} else {
			usageEdit.setSingleLine(true);
		}
	}
	
	private void handleUsageConfirmed() {
		
		String value = this.toolbox.readText(usageEdit);
		// Blank or whitespace-only input is ignored, so the screen stays open with no result set.
		if (this.toolbox.isEmptyString(value) || this.toolbox.isEmptyString(value.trim())) {
			return;
		}
		
		Intent data = new Intent();
		data.putExtra("value", value);
		// The flag compares the trimmed text with the default. For example, default "abc" and
		// input " abc " give updated=false, while "value" still carries the spaces.
		data.putExtra("updated", !value.trim().equals(defaultValue));
		setResult(RESULT_OK, data);
		finish();
	}
	
}
