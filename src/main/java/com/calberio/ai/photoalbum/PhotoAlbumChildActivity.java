/*
 * Shows the photos of one album in reversed order and lets the user choose several of them. The
 * album is picked by the albumIndex extra from PhotoAlbumActivity's static albumList.
 * PhotoGridAdapter tracks the selection, reports the count so the done button can update, and gets
 * maxPicHandler for the limit toast. Pressing done copies the selection, then on a background
 * thread appends a file path for each photo to PhotoUtils.selectedPaths until that list holds
 * maxSelection entries. It then finishes with RESULT_OK so the parent screen can close too.
 */
package com.calberio.ai.photoalbum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ImageStorage;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumChildActivity extends BaseActivity {
    public static final String IMAGE_LIST_KEY = "imagelist";
    Button doneButton;
    GridView gridView;
    PhotoGridAdapter photoAdapter;
    List<PhotoInfo> photos;
    AlbumManager albumManager;


    /**
     * A message with what 0 shows a toast that names PhotoUtils.maxSelection. Other codes are
     * ignored.
     */
    Handler maxPicHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(PhotoAlbumChildActivity.this, String.format(getResources().getString(R.string.photoalbum_most_pic), PhotoUtils.maxSelection + ""), Toast.LENGTH_SHORT).show();
                    break;
            }
        };

    };

    private void initView() {


        gridView = findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter receives the reversed copy of the album's photos and the handler for the
        // limit message.
        photoAdapter = new PhotoGridAdapter(this, photos,maxPicHandler);
        gridView.setAdapter(photoAdapter);
        photoAdapter.setOnSelectionChangeListener(new PhotoGridAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int count) {
                // A count of 0 disables done and shows the bare label. Otherwise the label is
                // followed by the count, so three selections show the label and then (3).
                if(count == 0){
                    doneButton.setText(getString(R.string.photoalbum_done));
                    doneButton.setEnabled(false);
                }else{
                    doneButton.setText(getString(R.string.photoalbum_done) + "(" + count + ")");
                    doneButton.setEnabled(true);
                }

            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                photoAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoalbum_child);

        albumManager = AlbumManager.getInstance();
        albumManager.attachContext(getApplicationContext());
        // Without the static list, photos stays null and the reversal below is skipped.
        if(PhotoAlbumActivity.albumList != null){
            photos = PhotoAlbumActivity.albumList.get(getIntent().getIntExtra(PhotoAlbumActivity.ALBUM_INDEX_KEY, 0)).photos;
        }

        // Reverse the album's order and clear any earlier selection
        if (photos != null && photos.size() > 0) {
            // Pre-filling with nulls lets set() place each photo at its mirrored index. With 3
            // photos, index 0 goes to 2, index 1 to 1 and index 2 to 0.
            List<PhotoInfo> reversed = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                reversed.add(null);
            }
            for (int i = 0; i < photos.size(); i++) {
                PhotoInfo photo = photos.get(i);
                // The PhotoInfo objects are shared with the album list, so this reset is also seen
                // through PhotoAlbumActivity.albumList.
                photo.selected = false;
                reversed.set(photos.size() - i - 1, photo);
            }
            photos = reversed;
        }



        doneButton = findViewById(R.id.bt);

        doneButton.setText(getString(R.string.photoalbum_done));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<PhotoInfo> selected = new ArrayList<>();
                // The selection is copied here, so the worker thread reads a fixed snapshot rather
                // than the adapter's live map.
                for (PhotoInfo photo : photoAdapter.selectedPhotos.values()) {
                    selected.add(photo);
                }
                if(PhotoUtils.showHint){
                    PhotoUtils.showHint = false;
                }

                showLoading(DIALOG_LOADING);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for(int i=0; i< selected.size(); i++){
                            // Skips every photo once the shared list reaches maxSelection,
                            // counting paths left from earlier visits. With 8 paths already stored
                            // and a maximum of 10, only the first two selected photos are added.
                            if(PhotoUtils.selectedPaths.size() >= PhotoUtils.maxSelection){
                                continue;
                            }
                            PhotoInfo photoInfo = selected.get(i);

                            // On Android 10 (API 29) the photo is decoded from its content Uri and
                            // saved through ImageStorage, and the returned path is stored. On
                            // other versions the MediaStore DATA path is used as it is.
                            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
                                Bitmap bitmap = ImageStorage.loadBitmap(context, photoInfo.uri);
                                String path = ImageStorage.saveImage(context, bitmap, photoInfo.displayName);
                                PhotoUtils.selectedPaths.add(path);
                            }else{
                                PhotoUtils.selectedPaths.add(photoInfo.path);
                            }
                        }
                        removeDialog(DIALOG_LOADING);
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).start();

            }
        });
        View backView = findViewById(R.id.pic_cancel);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initView runs 100 ms after onCreate. doneButton is already assigned above, and the
        // selection listener needs it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initView();
            }
        }, 100);



    }





    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When the reversal ran, this clears the private reversed copy, not the album's list in
        // albumList.
        if (photos != null) {
            photos.clear();
        }
        photos = null;
    }
}
