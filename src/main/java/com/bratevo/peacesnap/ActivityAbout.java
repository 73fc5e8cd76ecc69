/*
 * Shows the OpenCV and Android license texts as an expandable list backed by
 * AdapterExpandableLicenseList; the back key simply finishes the screen.
 */
package com.bratevo.peacesnap;

import android.app.ExpandableListActivity;
import android.os.Bundle;

public class ActivityAbout extends ExpandableListActivity {
	AdapterExpandableLicenseList _adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		_adapter = new AdapterExpandableLicenseList(this);
		setListAdapter(_adapter);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
