/*
 * Shows the record-editing screen by adding a UserCenterActivity2 fragment to the container in
 * onCreate, and passes image-crop results on to it. Only the crop request code is forwarded, and
 * only with a success or crop-error result code. Any other request or code stops after the
 * superclass handles it.
 */
package com.calberio.ai.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * Hosts the record editing fragment and forwards crop results to it.
 **/
public class RecordActivity extends BaseActivity
{

    /**
     * Created in onCreate; crop results are forwarded to it.
     */
    UserCenterActivity2 fragment2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        super.onActivityResult(requestCode, resultCode, intent);

        // image crop request
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImageView.CropResult result = CropImage.getActivityResult(intent);

            // Success and crop error are both passed to the fragment unchanged, and the fragment
            // tells them apart.
            if (resultCode == RESULT_OK) {

                fragment2.onActivityResult(requestCode, resultCode, intent);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                fragment2.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);

        TextView title = (TextView) findViewById(R.id.navbar_top_title);
        title.setText(getString(R.string.title_edit_record));

        // 新建一个显示fragment
        fragment2 = new UserCenterActivity2();

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment2).commit();
    }

    /**
     * Returns the Intent that started this activity.
     */
    public Intent getLaunchIntent()
    {
        return getIntent();
    }
}
