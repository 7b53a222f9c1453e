package com.calberio.ai.daily;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

/**
 * The Daily feed (the layout's VisitorDailySocialFragment) as a screen of its own, with the back
 * button made visible; it closes this activity when tapped.
 */
public class DailyActivity extends BaseActivity {

	
	@SuppressLint("MissingInflatedId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily);
		findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
}
