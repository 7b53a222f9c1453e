/*
 * Base screen with a navigation bar: it installs the navbar layout, then redirects the
 * setContentView calls that subclasses make into its content frame. The title comes from the
 * launch intent's "title" extra or from setNavbarTitle.
 */
package com.calberio.ai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NavbarActivity extends BaseActivity {
	
	public static final String TITLE_KEY = "title";
	
	protected FrameLayout contentLayout;
	protected Intent launchIntent;
	protected TextView titleView, rightTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// contentLayout is still null during this call, so the override passes it through and
		// installs the navbar itself. Later calls from subclasses are added into the frame.
		setContentView(R.layout.activity_navbar);
		contentLayout = (FrameLayout)findViewById(R.id.layout_activity);
		titleView = (TextView)findViewById(R.id.navbar_top_title);
		rightTextView = (TextView)findViewById(R.id.navbar_top_right_text);
		launchIntent = getIntent();
		if(launchIntent != null && titleView != null){
			titleView.setText(launchIntent.getStringExtra(TITLE_KEY));
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		if(contentLayout == null){
			super.setContentView(layoutResID);
		}
		else{
			// Inflated with no parent, so the root's layout_ attributes are dropped and the frame
			// gives the view its default layout parameters.
			View view = View.inflate(this, layoutResID, null);
			contentLayout.addView(view);
		}
	}
	
	@Override
	public void setContentView(View view) {
		if(contentLayout == null){
			super.setContentView(view);
		}
		else{
			contentLayout.addView(view);
		}
	}
	
	/**
	 * An Integer is treated as a string resource id; anything else is shown through string
	 * concatenation, so null shows as "null".
	 */
	protected void setNavbarTitle(Object pTitle){
		if(pTitle instanceof Integer){
			titleView.setText(getString(Integer.parseInt(pTitle + "")));
		}
		else{
			titleView.setText(pTitle  + "");
		}
	} 
}
