/*
 * Captures one photo for a caller and reports it through the activity result. Once camera
 * permission is granted, the layout is built and CameraX binds a preview and an ImageCapture use
 * case to this activity's lifecycle. Tapping the preview focuses at the touched point. The shutter
 * writes a capture to the EXTRA_OUTPUT_FILE path, and a 5-second timer falls back to grabbing the
 * preview frame if no save has been handled; the saved and capturing flags keep a late reply on
 * one path from running after the other. Either path saves the bytes, sets the result and
 * finishes, while a gallery pick copies the chosen file to that same path instead.
 */
package com.calberio.ai.takepictures;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.utils.Logger;
import com.utils.MsgDialogHelper;
import com.utils.ToastUtils;

import androidx.core.content.ContextCompat;

import com.utils.ScreenUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("deprecation")
public class Camera extends BaseActivity {
    public static final String AUTO_ADJUST_DIRECTION_EXTRA = "EXTRA_AUTO_ADJUST_DIRECTION";
    public static final String EXTRA_OUTPUT_FILE = "extra_output_file";

    /**
     * captureViewBitmap reads this key as the size limit for BitmapCompressor. The default, 2 *
     * 1024 * 1024 = 2,097,152, applies when the key is absent.
     */
    private static final String MAX_CAMERA_SIZE_KEY = "MAX_CAMERA_SIZE";
    private static final int DEFAULT_MAX_CAMERA_SIZE = 2 * 1024 * 1024;
    private static final String TAG = "Camera_Preview";

    private static final String PREFS_NAME = "dog_camera";

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ImageCapture imageCapture;
    private CameraControl cameraControl;
    private SharedPreferences prefs;

    // Flags
    private boolean capturing = false;
    /**
     * Set at the start of savePicture and checked by the 5-second timer, so the preview fallback
     * runs only while no CameraX save has been handled. Its partner capturing is set by the
     * fallback so that a late onImageSaved is ignored.
     */
    private boolean saved = false;
    private boolean enableFlash = false;
    /**
     * Read by bindUseCases: true binds the back lens, false the front.
     */
    private boolean useBackCamera = true;

    // Views
    private TextView focusView;

    // Store
    public String outputPath;
    private int angle;

    public static final int REQUEST_CODE_CAMERA = 123;

    private androidx.camera.view.PreviewView previewView;

    /**
     * Assigned in bindUseCases. Its CameraControl drives tap-to-focus.
     */
    private androidx.camera.core.Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, and the activity stays open.
        try {
            super.onCreate(savedInstanceState);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getWindow().setFormat(PixelFormat.TRANSLUCENT);


            //判断是否有拍照权限
            boolean cameraPermission = XXPermissions.isGranted(this, Permission.CAMERA);
            // Without permission, an explanation is shown first: confirm leads to the request,
            // cancel finishes. In both branches the request goes through requestCameraPermission,
            // so layout and camera setup live in onGranted alone.
            if (!cameraPermission) {
                MsgDialogHelper.showConfirmMsgDialog(this, getString(R.string.permission_tips11), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        requestCameraPermission();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
            } else {
                requestCameraPermission();
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate()...", e);
        }
    }


    private void requestCameraPermission() {
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        // The content view must be set before initView, because initView looks up
                        // view_preview in it.
                        setContentView(Camera.this.createContentView());
                        setEdgeToEdge(R.layout.view_custom_camera);
                        setTopViewVisible(false);
                        setBottomViewVisible(false);
                        if (getIntent().getBooleanExtra("showAlbum", false)) {
                            findViewById(R.id.view_photoalbum).setVisibility(View.VISIBLE);
                        }
                        // Pads the bottom bar by the navigation bar height so that the buttons are
                        // not drawn under it.
                        findViewById(R.id.bottom_layout).setPadding(0, 0, 0, ScreenUtils.getNavigationBarHeight(context));
                        initView();
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        showMessageDialog(getString(R.string.permission_tips6), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                // Sends the user to the system permission settings and closes this
                                // screen without setting a result.
                                XXPermissions.startPermissionActivity(Camera.this);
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


    private void setupFocusClick() {
        focusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    /**
     * 点击预览画面触发对焦
     */
    private void setupTapToFocus() {
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // PreviewView's factory turns view touch coordinates into a metering point that
                // matches the displayed preview.
                MeteringPoint point = previewView.getMeteringPointFactory().createPoint(x, y);
                FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                // cameraControl is set in bindUseCases just before this listener is installed, so
                // it is non-null whenever a touch arrives.
                ListenableFuture<FocusMeteringResult> future = cameraControl.startFocusAndMetering(action);
                // The listener runs once the future completes, whatever the outcome, so the log
                // line appears for failed focus as well.
                future.addListener(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("對焦成功");
                    }
                }, ContextCompat.getMainExecutor(context));
                return true; // 返回true表示事件被消耗掉了
            }
        });
    }

    private void cancelCamera() {
        Log.d(TAG, "cancelCamera()...");
        // Hands the caller back its own intent marked RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    private View createContentView() {
        Log.i(TAG, "createContentView()...");

        RelativeLayout topLayout = (RelativeLayout) View
                .inflate(this, R.layout.view_custom_camera, null);

        focusView = topLayout.findViewById(R.id.textview_focus);

        // The same visibility change is applied again in onGranted after the view is attached.
        if (getIntent().getBooleanExtra("showAlbum", false)) {
            topLayout.findViewById(R.id.view_photoalbum).setVisibility(View.VISIBLE);
        }

        return topLayout;
    }


    /*截取预览画面作为照片*/
    private void captureViewBitmap() {
        byte[] data = null;
        // Set before anything else so that an onImageSaved arriving after this point returns early
        // instead of saving a second time.
        capturing = true;
        if (previewView == null) {
            ToastUtils.show("拍照时出错");
            Camera.this.finish();
            return;
        }
        try {
            // Compresses the current preview frame under the size limit from prefs at quality 100.
            // If this throws, the message is toasted and the activity finishes without setting a
            // result, which the caller sees as RESULT_CANCELED.
            data = BitmapCompressor.compress(previewView.getBitmap(), prefs.getInt(MAX_CAMERA_SIZE_KEY, DEFAULT_MAX_CAMERA_SIZE), 100);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(e.getMessage());
            Camera.this.finish();
            return;
        }
        saveCapturedBytes(data);
    }


    public void onPhotoAlbumClick(View view) {
        openGallery();
    }

    private void openGallery() {
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only the first entry is used and later ones are skipped. If the first
                        // entry is not an image, the loop breaks and the camera stays open;
                        // onCancel also leaves it open.
                        for (int i = 0; i < result.size(); i++) {
                            if (i != 0) {
                                continue;
                            }
                            LocalMedia media = result.get(i);
                            if (PictureMimeType.isHasImage(media.getMimeType())) {
                                String outputFile = getIntent().getStringExtra(EXTRA_OUTPUT_FILE);
                                // The pick is copied to the caller's output path, and RESULT_OK is
                                // set only when copyFile reports a full copy.
                                boolean copied = copyFile(media.getRealPath(), outputFile);
                                Camera.this.setResult(copied ? Activity.RESULT_OK : Activity.RESULT_CANCELED, getIntent());
                                Camera.this.finish();
                            } else {
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

    }

    public void onTakeCameraClick(View view) {
        takePhoto();
    }

    private void takePhoto() {
        // Closed by removeDialog in the finally block of savePicture or saveCapturedBytes,
        // whichever one runs.
        showLoading(DIALOG_LOADING);
        // outputPath must be non-null here, because File(String) throws NullPointerException on
        // null.
        File file = new File(outputPath);
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(file)
                .build();
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // capturing is true once the timer fallback has started. A file save arriving
                // after that is dropped so the result is not set twice.
                if (capturing) return;
                savePicture(outputFileResults.getSavedUri());
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // An error is only logged. saved stays false, so the 5-second timer takes over
                // with the preview fallback.
                String errorMsg = exception.getMessage();
                Logger.debug(errorMsg);
            }


            @Override
            public void onCaptureStarted() {
                ImageCapture.OnImageSavedCallback.super.onCaptureStarted();
            }

            @Override
            public void onCaptureProcessProgressed(int progress) {
                ImageCapture.OnImageSavedCallback.super.onCaptureProcessProgressed(progress);
            }

            @Override
            public void onPostviewBitmapAvailable(@NonNull Bitmap bitmap) {
                ImageCapture.OnImageSavedCallback.super.onPostviewBitmapAvailable(bitmap);
            }
        });

        // 拍照延时检查，如果5秒后还没返回结果，则使用截屏
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (saved) {
                    return;
                }
                captureViewBitmap();
            }
        }, 5 * 1000);
    }

    /**
     * Overwrites any existing file at filename. Returns false for a null name or any exception,
     * and always closes the stream in finally.
     */
    private boolean writeBytesToFile(String filename, byte[] bytes) {
        File outputFile;
        OutputStream os;

        if (filename == null) {
            return false;
        }

        BufferedOutputStream bos = null;
        boolean ok = true;

        try {
            outputFile = new File(filename);
            os = new FileOutputStream(outputFile);
            bos = new BufferedOutputStream(os);

            bos.write(bytes);
            bos.flush();
        } catch (Exception e) {
            ok = false;
            Log.e(TAG, "outputDataToFile()...", e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }

    /**
     * Sizes the buffer from File.length(), which is 0 for a missing file, then fills it with one
     * read. Exceptions are printed and whatever array exists is returned, so a missing file yields
     * an empty array.
     */
    private static byte[] readFileBytes(String filename) {
        byte[] bytes = null;
        File inputFile;
        FileInputStream is;

        InputStream in = null;

        try {
            inputFile = new File(filename);
            bytes = new byte[(int) inputFile.length()];
            is = new FileInputStream(inputFile);
            in = is;
            is.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    private void savePicture(Uri uri) {
        // Set first so that the pending timer sees a handled save and skips the fallback.
        saved = true;

        try {
            // Reads back the file CameraX just wrote to outputPath.
            byte[] bytes = readFileBytes(outputPath);
            // Shadows the field; the caller's intent gets an "angle" extra of 1.
            int angle = 1;
            getIntent().putExtra("angle", angle);

            // Tries the gallery first and rewrites outputPath only when that fails. Both success
            // paths return the caller's intent, while failure sets RESULT_CANCELED without data.
            if (ImageSaver.saveToGallery(Camera.this, bytes)) {
                setResult(RESULT_OK, getIntent());
            } else if (writeBytesToFile(outputPath, bytes)) {
                setResult(RESULT_OK, getIntent());
            } else {
                setResult(RESULT_CANCELED);
            }
        } catch (Exception e) {
            Log.e(TAG, "savePicture()...", e);
            setResult(RESULT_CANCELED);
        } finally {
            // Closes the dialog opened by showLoading(DIALOG_LOADING) in takePhoto, on every path.
            removeDialog(DIALOG_LOADING);
            Camera.this.finish();
        }
    }

    private void saveCapturedBytes(byte[] bytes) {
        try {
            angle = 1;
            getIntent().putExtra("angle", angle);

            // Always writes to outputPath when it is set, even if the gallery save then succeeds.
            // This is the only write of the fallback bytes, since CameraX did not produce the
            // file.
            if (outputPath != null)
                writeBytesToFile(outputPath, bytes);
            if (ImageSaver.saveToGallery(Camera.this, bytes)) {
                setResult(RESULT_OK, getIntent());
            } else if (writeBytesToFile(outputPath, bytes)) {
                setResult(RESULT_OK, getIntent());
            } else {
                setResult(RESULT_CANCELED);
            }
        } catch (Exception e) {
            Log.e(TAG, "savePicture()...", e);
            setResult(RESULT_CANCELED);
        } finally {
            removeDialog(DIALOG_LOADING);
            Camera.this.finish();
        }
    }

    /** Returns true only when the source file exists and was copied whole to newPath. */
    public boolean copyFile(String oldPath, String newPath) {
        try {
            // Running byte count, used only for the printout inside the loop.
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    // read returns -1 at end of stream, and only the byteread bytes of each chunk
                    // are written. For example, a 3000-byte file copies as 1444, 1444 and then 112
                    // bytes.
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void initView() {
        // prefs and outputPath must be set before any capture, because takePhoto and
        // captureViewBitmap both read them.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        outputPath = getIntent().getStringExtra(EXTRA_OUTPUT_FILE);
        previewView = findViewById(R.id.view_preview);

        // This same instance is bound in bindUseCases and used by takePhoto.
        imageCapture = new ImageCapture.Builder().build();
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        startCamera();
    }


    private void startCamera() {
        // Binding runs on the main executor once the provider is ready. If the future throws, the
        // exception is dropped and no use cases are bound.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindUseCases(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    public void bindUseCases(@NonNull ProcessCameraProvider cameraProvider) {
        int lensFacing = useBackCamera ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        Preview preview = new Preview.Builder().build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Clears any earlier binding before binding anew. bindToLifecycle then starts and stops
        // the camera with this activity.
        cameraProvider.unbindAll();
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview,imageCapture);


        //相机控制器，可以用来控制缩放聚焦
        cameraControl = camera.getCameraControl();
        // Installed only after cameraControl is assigned, because the touch handler uses it.
        setupTapToFocus();
        setupFocusClick();
    }

    /**
     * 按键分发
     * 主要用于拦截退出按键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // 退出
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Acts on the key-down only: the caller gets RESULT_CANCELED, and returning true stops
            // the default back handling.
            cancelCamera();
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Copies the first of the shared selected paths; RESULT_OK only when it was copied.
        if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            String outputFile = getIntent().getStringExtra(EXTRA_OUTPUT_FILE);
            boolean copied = false;
            if (PhotoUtils.selectedPaths.size() != 0) {
                // PhotoUtils.selectedPaths is a shared list, so only its first path is copied to
                // the output path.
                copied = copyFile(PhotoUtils.selectedPaths.get(0), outputFile);
            }
            Camera.this.setResult(copied ? Activity.RESULT_OK : Activity.RESULT_CANCELED, getIntent());
            Camera.this.finish();
            // Cleared after finish is requested, because finish does not stop this method; the
            // next pick then starts from an empty list.
            PhotoUtils.selectedPaths.clear();
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        // Returns 123 as the result code rather than RESULT_OK or RESULT_CANCELED, so the caller
        // must check for that value.
        setResult(REQUEST_CODE_CAMERA);
        finish();
    }
}
