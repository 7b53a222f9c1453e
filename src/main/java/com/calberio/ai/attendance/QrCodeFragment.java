/*
 * Displays a user's code image. onCreate inflates the layout and at once requests the image with
 * the userType and userId that newInstance stored in the arguments, showing a loading dialog.
 * onResult2 removes the dialog, then either shows the error message or passes the response's
 * "data" string to ImageLoader2 for qrImage.
 */
package com.calberio.ai.attendance;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

public class QrCodeFragment extends BaseFragment {

	private ImageView qrImage;
	
	public static QrCodeFragment newInstance(String id, int userType){
		QrCodeFragment f = new QrCodeFragment();
    	Bundle b=new Bundle();
    	b.putString("userId", id);
    	b.putInt("userType", userType);
    	f.setArguments(b);
    	return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_qr_code, null);
		
		qrImage = (ImageView)rootView.findViewById(R.id.qrcode_img);
		
		loadQrCode();
	}
	
	private void loadQrCode(){
		updateActivityState(BaseActivity.DIALOG_LOADING);
		
	    HashMap<String, Object> p = RequestParams.userCodeParams(getArguments().getInt("userType"), getArguments().getString("userId"));
	    
		RequestParams.getInstance(activity).startTask(p, this);
	}

	@Override
	public void onResult2(ApiTask.TaskType taskType, Object jo) {
		super.onResult2(taskType, jo);
		
		// Nothing happens when the result arrives while activity is null, not even removing the
		// dialog.
		if (activity != null) {
			
			// The dialog is removed before branching, so it closes on both errors and success.
			removeDialogById(BaseActivity.DIALOG_LOADING);
			
			if(jo instanceof Error){
		       	Error e = (Error)jo;
		       	
		       	String errorMsg = e.getMessage();
		       	this.showMsgDialog(errorMsg, null, null);
		       	return;
			}

		 	JSONObject result = null;
			if (jo instanceof JSONObject) {
				result = (JSONObject)jo;
			}
			
			if (result != null) {
				switch (taskType) {
				case TaskType_User_Code:{
					// optString yields "" when "data" is missing, and that value still goes to the
					// image loader.
					String image = result.optString("data");
					ImageLoader2.loadImage(image, qrImage);
				}
					break;
	
				default:
					break;
				}
			}
		}
		
	}
}
