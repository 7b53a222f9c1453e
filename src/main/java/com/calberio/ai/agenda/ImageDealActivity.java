/*
 * Shows a picked or cropped image, offers an adjustment bar and a filter bar, and uploads the
 * image as a new homework entry. onCreate decodes the image from a "bitmap" byte extra or else
 * from a "bitmapPath" URI. Submit opens BlankActivity to ask for a count; its result under request
 * 1032 triggers uploadImage, which scales, JPEG-compresses and Base64-encodes the image and sends
 * it with the "groupid" extra. On success onResult2 posts an Event_Update_Agenda message, shows a
 * toast and finishes after 800 ms; onDestroy resets the shared PhotoUtils album state.
 */
package com.calberio.ai.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.photoalbum.FileUtils;
import com.calberio.ai.photoview.PhotoView;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.model.ApiTask.TaskType;
import com.utils.StatusBarUtil;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import com.utils.DensityUtils;

public class ImageDealActivity extends BaseActivity {
	/**
	 * Decoded once in onCreate and both displayed and uploaded; stays null if decoding fails, in
	 * which case uploadImage sends nothing.
	 */
	private Bitmap sourceBitmap;
	/**
	 * The "count" extra returned by the count dialog and sent with the upload.
	 */
	private String countText;
	private PhotoView photoView;
	/**
	 * Number of steps on the adjustment bar, labeled -5 through +5 with index 5 as "0".
	 */
	private int tabCount = 11;
	private TabBarView progressTabBar;
	private TabBarView filterTabBar;
	private int selectedIndex;
	int[] imageIds;

	/**
	 * Shows dialog 1002, which onResult2 removes. When sourceBitmap is null, no request is sent
	 * and the dialog is removed here.
	 */
	private void uploadImage() {
		showLoading(DIALOG_LOADING_FINISHABLE);
		Bitmap bitmap = null;
		String encodeString = null;
		if (sourceBitmap != null) {
			bitmap = sourceBitmap;
			bitmap = DialogUtils.scaleBitmap(bitmap, 500);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 keeps JPEG compression at its highest quality setting; the encoded
			// string is built from these bytes.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] bitmapBytes = baos.toByteArray();
			// Base64.DEFAULT wraps its output in lines, and the result is passed through
			// DialogUtils.encode before sending.
			byte[] data = Base64.encode(bitmapBytes, Base64.DEFAULT);
			encodeString = DialogUtils.encode(new String(data));
		}
		if (encodeString != null && encodeString.length() > 0) {
			String count = countText != null ? countText : null;
			RequestParams.getInstance(this).startTask(RequestParams.homeworkCreateParams(encodeString, getIntent().getStringExtra("groupid"), count), this);
		}
		else {
			removeDialog(DIALOG_LOADING_FINISHABLE);
		}
	}

	private void initView() {

		photoView = (PhotoView) findViewById(R.id.photo_img);
		photoView.setImageBitmap(sourceBitmap);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		resetPhotoAlbum();
	}
	/**
	 * Empties the shared PhotoUtils state so the next picking session starts fresh. Bitmaps
	 * are recycled before their list is replaced, the selection limit goes back to 9, the album
	 * root directory is cleared, and the CalberioApp counters are reset.
	 */
	private void resetPhotoAlbum(){
		if(PhotoUtils.selectedPaths.size() != 0){
			PhotoUtils.selectedPaths.clear();
			PhotoUtils.selectedPaths = new ArrayList<>();
		}
		if(PhotoUtils.bitmaps.size() != 0){
			for(Bitmap bitmap : PhotoUtils.bitmaps){
				bitmap.recycle();
			}
			PhotoUtils.bitmaps.clear();
			PhotoUtils.bitmaps = new ArrayList<>();
			System.gc();
		}
		if(PhotoUtils.encodedImages.size() != 0){
			PhotoUtils.encodedImages.clear();
			PhotoUtils.encodedImages = new ArrayList<>();
		}
		((CalberioApp) getApplication()).isInBackground = false;
		((CalberioApp) getApplication()).startedCount = 0;
		PhotoUtils.selectedCount = 0;
		PhotoUtils.maxSelection = 9;
		FileUtils.clearRootDir();
	}
	/**
	 * Recycles the input, so callers must use only the returned bitmap; a 90 or 270 degree turn
	 * swaps width and height.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bitmap.recycle();
		return rotatedBitmap;
	}

	@Override
	public void onResult2(TaskType code, Object obj) {
		super.onResult2(code, obj);
		// The loading dialog is removed for every result, errors included, before the result is
		// inspected.
		removeDialog(DIALOG_LOADING_FINISHABLE);
		if (obj != null) {
			if (obj instanceof Error) {
				showMessageDialog(((Error) obj).getMessage(), null, null);
			}
			else {
				JSONObject json = null;
				if (obj instanceof JSONObject) {
					json = (JSONObject)obj;
				}
				switch (code) {
					case TaskType_HomeworkCreate:
						// Other screens subscribed to EventBus receive the raw server result with
						// this event type.
						EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Agenda, obj));
						Toast.makeText(this, getResources().getString(R.string.addnew_homework_success), Toast.LENGTH_SHORT).show();
						Handler handler = new Handler();
						Runnable r = new Runnable() {
							public void run() {
								ImageDealActivity.this.finish();
							}

						};
						// The Handler is bound to the calling thread's looper and finishes the
						// activity 800 ms later.
						handler.postDelayed(r, 800);
						break;
				}
			}
		}
	}
	@SuppressLint("MissingSuperCall")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1004 is ignored, and 1032 is handled only when the count dialog returned data.
		if (requestCode == 1004) {
		}
		else if (requestCode == 1032 && data != null) {
			countText = data.getStringExtra("count");
			System.out.println("===count" + countText);
			uploadImage();
		}
	}

	/**
	 * Cancel closes without uploading; submit asks for a count first, and uploading happens only
	 * when that result returns as 1032.
	 */
	public void onBtnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_submit: {
				Intent intent = new Intent(this, BlankActivity.class);
				intent.putExtra("type", BlankActivity.HOMEWORK_COUNT_DIALOG);
				startActivityForResult(intent, 1032);
				break;
			}
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_deal);
		setTopPaddingHeight(Color.BLACK);
		StatusBarUtil.setStatusBarStyle(getWindow(), false);
		String bitmapPath = getIntent().getStringExtra("bitmapPath");
		// AgendaFragment2's crop path hands the JPEG itself as "bitmap".
		byte[] bitmapBytes = getIntent().getByteArrayExtra("bitmap");
		// The byte extra wins over the path; any exception on the path branch, such as a missing
		// or bad URI or an unreadable stream, is logged and leaves sourceBitmap null.
		if (bitmapBytes != null) sourceBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		else try{
			Uri u = Uri.parse(bitmapPath);
			InputStream imageStream = getContentResolver().openInputStream(u);
			try {
				sourceBitmap = BitmapFactory.decodeStream(imageStream);
			} finally {
				// Closes the stream even when decoding throws.
				if (imageStream != null) imageStream.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Runs after decoding so photoView receives the bitmap.
		initView();
		this.initTabBars();
	}

	/**
	 * The adjustment bar has 11 tab points that a SeekBar drives; the filter bar is built from
	 * three resource arrays.
	 */
	protected void initTabBars() {
		progressTabBar = (TabBarView) findViewById(R.id.progress_tabbar);
		progressTabBar.setAdapter(new TabBarView.TabAdapter() {

			@Override
			public View getSelectedView(int position, View convertView) {
				if (convertView == null) {
					convertView = View.inflate(ImageDealActivity.this, R.layout.listcell_img_deal_seekbar, null);
				}
				convertView.findViewById(R.id.filter_count).setVisibility(View.VISIBLE);
				// Labels are offsets from the middle: position 0 reads "-5", 5 reads "0", 7 reads
				// "+2". The selected cell shows its label and line with a 15dp point; the normal
				// cell below hides both and uses an 8dp point.
				if (position < 5) {
					((TextView) convertView.findViewById(R.id.filter_count)).setText("-" + (5 - position));
				} else if (position == 5) {
					((TextView) convertView.findViewById(R.id.filter_count)).setText("0");
				} else {
					((TextView) convertView.findViewById(R.id.filter_count)).setText("+" + (position - 5));
				}
				convertView.findViewById(R.id.filter_line).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.filter_point).setBackgroundResource(R.drawable.img_deal_point_p);
				ViewGroup.LayoutParams layoutParams = convertView.findViewById(R.id.filter_point).getLayoutParams();
				layoutParams.width = DensityUtils.dip2px(ImageDealActivity.this, 15.0F);
				layoutParams.height = DensityUtils.dip2px(ImageDealActivity.this, 15.0F);
				return convertView;
			}

			@Override
			public View getNormalView(int position, View convertView) {
				if (convertView == null) {
					convertView = View.inflate(ImageDealActivity.this, R.layout.listcell_img_deal_seekbar, null);
				}
				convertView.findViewById(R.id.filter_count).setVisibility(View.INVISIBLE);
				if (position < 5) {
					((TextView) convertView.findViewById(R.id.filter_count)).setText("-" + (5 - position));
				} else if (position == 5) {
					((TextView) convertView.findViewById(R.id.filter_count)).setText("0");
				} else {
					((TextView) convertView.findViewById(R.id.filter_count)).setText("+" + (position - 5));
				}
				convertView.findViewById(R.id.filter_line).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.filter_point).setBackgroundResource(R.drawable.img_deal_point_n);
				ViewGroup.LayoutParams layoutParams = convertView.findViewById(R.id.filter_point).getLayoutParams();
				layoutParams.width = DensityUtils.dip2px(ImageDealActivity.this, 8.0F);
				layoutParams.height = DensityUtils.dip2px(ImageDealActivity.this, 8.0F);
				return convertView;
			}

			@Override
			public void onTabStateChanged(View convertView, boolean isCurrent) {
			}

			@Override
			public int getCount() {
				return tabCount;
			}

		});
		progressTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				if (filterTabBar != null && filterTabBar.getCurrentPosition() != 0) {
					filterTabBar.getCurrentPosition();
				}
			}

		});

		// Starts on the middle tab, matching the seek bar's starting progress of 50.
		progressTabBar.selectTab(5);

		SeekBar seekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        seekBar.setProgress(50);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress falls into 11 ten-wide bands around multiples of ten: 5 or less selects
				// tab 0, 50 selects tab 5, 62 selects tab 6, and 95 or more selects tab 10.
				if (progress <= 5) {
					progressTabBar.selectTab(0);
				} else if (progress > 5 && progress <= 15) {
					progressTabBar.selectTab(1);
				} else if (progress > 15 && progress <= 25) {
					progressTabBar.selectTab(2);
				} else if (progress > 25 && progress <= 35) {
					progressTabBar.selectTab(3);
				} else if (progress > 35 && progress <= 45) {
					progressTabBar.selectTab(4);
				} else if (progress > 45 && progress <= 55) {
					progressTabBar.selectTab(5);
				} else if (progress > 55 && progress <= 65) {
					progressTabBar.selectTab(6);
				} else if (progress > 65 && progress <= 75) {
					progressTabBar.selectTab(7);
				} else if (progress > 75 && progress <= 85) {
					progressTabBar.selectTab(8);
				} else if (progress > 85 && progress < 95) {
					progressTabBar.selectTab(9);
				} else if (progress >= 95) {
					progressTabBar.selectTab(10);
				}
			}
		});

		// names, images and imageOns are read at the same index, so the three arrays must be
		// parallel; the TypedArrays are kept by the adapter because each bind reads drawables from
		// them.
		final String[] names = getResources().getStringArray(R.array.filter_tabbar_name);
		final TypedArray images = getResources().obtainTypedArray(R.array.filter_tabbar_image);
		final TypedArray imageOns = getResources().obtainTypedArray(R.array.filter_tabbar_image_on);

		filterTabBar = (TabBarView) findViewById(R.id.filter_tabbar);
		filterTabBar.setAdapter(new TabBarView.TabAdapter() {

			@Override
			public View getSelectedView(int index, View convertView) {
				if (convertView == null) {
					convertView = View.inflate(ImageDealActivity.this, R.layout.listcell_imagedeal_tab_filter, null);
				}
				// A selected filter uses the "on" image, a normal one the plain image.
				convertView.findViewById(R.id.filter_image).setBackgroundDrawable(imageOns.getDrawable(index));
				((TextView) convertView.findViewById(R.id.filter_name)).setText(names[index]);
				return convertView;
			}

			@Override
			public View getNormalView(int index, View convertView) {
				if (convertView == null) {
					convertView = View.inflate(ImageDealActivity.this, R.layout.listcell_imagedeal_tab_filter, null);
				}
				((TextView) convertView.findViewById(R.id.filter_name)).setText(names[index]);
				convertView.findViewById(R.id.filter_image).setBackgroundDrawable(images.getDrawable(index));
				return convertView;
			}

			@Override
			public void onTabStateChanged(View convertView, boolean isCurrent) {
			}

			@Override
			public int getCount() {
				return names == null ? 0 : names.length;
			}

		});

		// The first filter starts selected.
		filterTabBar.selectTab(0);

	}

	/**
	 * Reads the EXIF orientation of the file at pic_path and turns the bitmap 90, 180 or 270
	 * degrees to match, recycling the input; other tag values return bmp unchanged, and an
	 * unreadable file throws IOException.
	 */
	public Bitmap fixOrientation(Bitmap bmp,String pic_path) throws IOException {
		ExifInterface exif;

		exif = new ExifInterface(pic_path);

		// We only recognize a subset of orientation tag values.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return rotateBitmap(bmp, 90);

			case ExifInterface.ORIENTATION_ROTATE_180:
				return rotateBitmap(bmp, 180);

			case ExifInterface.ORIENTATION_ROTATE_270:
				return rotateBitmap(bmp, 270);

			default:
				return bmp;
		}

	}

}
