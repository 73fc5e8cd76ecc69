package com.bratevo.peacesnap;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class AdapterExpandableLicenseList extends BaseExpandableListAdapter {
	private Context _context;
    /**
     * Headers and children are parallel by index: the children of group i are _children[i].
     */
    private String[] _headers = new String[] {" OpenCV License ", " Android Source Code License"};
    private String[][] _children = new String[][] { { "BSD" }, {"APACHE"} };
    private static final String TAG = "AdapterExpandableLicenseList";

    public AdapterExpandableLicenseList(Context context) {
    	_context = context;
    	// The placeholder child strings are overwritten with the raw license files, so each child
    	// shows a whole file's text.
    	_children[0][0] = TextFileUtils.readRawTextFile(context, R.raw.bsdlicense);
    	_children[1][0] = TextFileUtils.readRawTextFile(context, R.raw.apachelicense);
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Log.i(TAG, "getChild arg0:" + groupPosition + " arg1:" + childPosition);
		return _children[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Builds a new row view on every call; align is OR-ed with vertical centering, and height is a
	 * layout height such as FILL_PARENT or a pixel count, with a fixed 36 px left padding.
	 */
	public TextView genTextView(int align, int height) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height); 
		TextView textView = new TextView(_context); 
		textView.setLayoutParams(lp);
		textView.setGravity(align | Gravity.CENTER_VERTICAL);
		textView.setPadding(36, 0, 0, 0);
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// Children are left-aligned with FILL_PARENT height.
		TextView textView = genTextView(Gravity.LEFT, ViewGroup.LayoutParams.FILL_PARENT);
		textView.setText(getChild(groupPosition, childPosition).toString());
		return textView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _children[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _headers[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return _headers.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Headers are right-aligned in 64-pixel rows.
		TextView textView = genTextView(Gravity.RIGHT, 64);
		textView.setText(getGroup(groupPosition).toString());
		return textView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
