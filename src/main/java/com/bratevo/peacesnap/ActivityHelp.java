package com.bratevo.peacesnap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityHelp extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		TextView mainTextView = (TextView)findViewById(R.id.help_text);
		// The whole raw file is read into one string each time the activity is created.
		mainTextView.setText(TextFileUtils.readRawTextFile(this, R.raw.help));
		Button dismissBtn = (Button)findViewById(R.id.help_dismiss_btn);
		dismissBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
