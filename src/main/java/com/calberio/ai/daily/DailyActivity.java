package com.calberio.ai.daily;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

/**
 * The Daily feed (VisitorDailySocialFragment) as a screen of its own, under a back button that is
 * made visible and closes this activity when tapped.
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
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new VisitorDailySocialFragment()).commit();
		}
		
		
	}
}
