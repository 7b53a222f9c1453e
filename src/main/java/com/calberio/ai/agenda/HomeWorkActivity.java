/*
 * Displays the activity_homework layout; nothing else is done here.
 */
package com.calberio.ai.agenda;

import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;

public class HomeWorkActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homework);
	}
}
