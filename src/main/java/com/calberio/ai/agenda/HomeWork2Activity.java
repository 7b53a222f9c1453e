package com.calberio.ai.agenda;

import android.content.Intent;
import android.os.Bundle;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;

public class HomeWork2Activity extends BaseActivity {
	/**
	 * Created in onCreate; onActivityResult depends on it being set before any result arrives.
	 */
	AgendaFragment agendaFragment;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                	agendaFragment.onActivityResult(requestCode, resultCode, data);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    error.printStackTrace();
                }
        }

		// Checked separately from the CropImage block, so every result is tested against both
		// libraries' request codes.
		if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
			agendaFragment.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == UCrop.RESULT_ERROR) {
			Throwable cropError = UCrop.getError(data);
			cropError.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_work2);
		agendaFragment = new AgendaFragment(AgendaFragment.TAB_TEACHER, true);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, agendaFragment).commit();
	}

}
