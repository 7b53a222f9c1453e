/*
 * Shows the device's photo albums in a grid and opens the chosen album in PhotoAlbumChildActivity.
 * onCreate asks for media permissions, explaining the request first when they are not yet granted.
 * Only when every requested permission is granted does init attach the application context to
 * AlbumManager, rescan albums into the static albumList and bind the grid. The index passed on a
 * click is the position in that static list, which the child activity reads directly. A successful
 * child result is passed back as RESULT_OK before this screen closes.
 */
package com.calberio.ai.photoalbum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.utils.MsgDialogHelper;

import java.util.List;

public class PhotoAlbumActivity extends BaseActivity {
    public static final String IMAGE_LIST_KEY = "imagelist";
    public static final String ALBUM_INDEX_KEY = "albumIndex";
    GridView gridView;
    AlbumAdapter albumAdapter;
    AlbumManager albumManager;
    /**
     * Static so PhotoAlbumChildActivity can index into the same list by position. It is cleared in
     * onDestroy.
     */
    public static List<AlbumInfo> albumList;
    public static Bitmap previewBitmap;


    private void init() {
        albumManager = AlbumManager.getInstance();
        albumManager.attachContext(getApplicationContext());
        loadAlbums();
        initView();
    }

    private void initView() {
        gridView = findViewById(R.id.gridview);
        albumAdapter = new AlbumAdapter(this, albumList);
        gridView.setAdapter(albumAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhotoAlbumActivity.this, PhotoAlbumChildActivity.class);
                // The literal key matches ALBUM_INDEX_KEY, which is the key the child reads.
                intent.putExtra("albumIndex", position);
                startActivityForResult(intent, 1002);
            }
        });
    }

    private void loadAlbums() {
        // Always forces a rescan, so photos added since the last visit appear each time the screen
        // opens.
        albumList = albumManager.getAlbums(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
            // Only a successful return from the album screen, request 1002, finishes this screen
            // with RESULT_OK and an empty Intent. The chosen paths travel through
            // PhotoUtils.selectedPaths, not through the Intent.
            if (requestCode == 1002) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoalbum);
        findViewById(R.id.bucket_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When either read permission is missing, a confirm dialog explains why before the request
        // is made, and cancelling closes the screen. When both are already granted, the request
        // still runs, because init is only reached from its granted callback.
        if(!XXPermissions.isGranted(PhotoAlbumActivity.this, Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO)){
            MsgDialogHelper.showConfirmMsgDialog(PhotoAlbumActivity.this, getString(R.string.permission_tips13), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            requestMediaPermissions();
                        }
                    },
                    new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
            return;
        }
        requestMediaPermissions();

    }

    private void requestMediaPermissions(){
        XXPermissions.with(this)
                .permission(Permission.READ_MEDIA_IMAGES)
                .permission(Permission.READ_MEDIA_VIDEO)
                .permission(Permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {

                        // A partial grant leaves the grid unbound, because init only runs when all
                        // requested permissions are granted.
                        if(all){
                            init();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);

                        // On denial the user can open the system permission settings. Either
                        // choice closes this screen.
                        showMessageDialog(getString(R.string.permission_tips6),
                                new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        XXPermissions.startPermissionActivity(PhotoAlbumActivity.this);
                                        finish();
                                    }
                                }, new MsgDialog.CancelListener() {
                                    @Override
                                    public void onClick() {
                                        finish();
                                    }
                                });
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static list, which the child activity also reads through its index.
        if (albumList != null) {
            albumList.clear();
        }
    }
}
