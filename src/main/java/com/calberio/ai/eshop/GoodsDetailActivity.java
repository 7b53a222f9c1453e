/*
 * Shows a shop item's page in a WebView and handles buying and image upload around it. onCreate
 * builds the views through initViews, then asks the server for the item's page by its code.
 * onResult2 handles that reply, plus the replies to student switching and file uploads, all sent
 * through the shared RequestParams task runner. The buy button routes by user type and item type
 * to parent registration, a student picker or the address step. A localaccess page link opens a
 * picture dialog; picked photos are decoded on a worker thread, uploaded one at a time, and the
 * joined server names are handed back to the page's setUploadImg function.
 */
package com.calberio.ai.eshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.eshop.adapter.ChangeStudentAdapter;
import com.calberio.ai.photoalbum.FileUtils;
import com.calberio.ai.photoalbum.PhotoAlbumActivity;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.calberio.ai.takepictures.Camera;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utils.widget.ColorProgressBar;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends BaseActivity {

    /**
     * Item type codes read from the "type" extra. All three enable the buy button; ONE and THREE
     * go straight to the address step, while TWO first needs a student of the item's school.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    private ColorProgressBar progressBar;
    protected WebView webView;
    private String url;
    PictureDialog pictureDialog;
    /**
     * User id of the student chosen in the picker; the UserChangeStu reply matches it to mark that
     * student as the default.
     */
    private int selectedUserId;
    private int goodsType;

    /**
     * Calls a public no-argument WebView method by name through reflection. It is only used for
     * onPause and onResume when the SDK is below 11. Any exception, such as a missing method, is
     * swallowed so the lifecycle call still completes.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod(name).invoke(webView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets the shared static photo state in PhotoUtils and the app's background counters, then
     * empties the FileUtils root directory. It runs when the picture dialog is first built, after
     * the last upload and in onDestroy.
     */
    private void clearPhotoCache() {
        // clear caching.
        if (PhotoUtils.selectedPaths.size() != 0) {
            // The list is cleared before it is replaced, so anyone still holding the old list
            // reference also sees it empty.
            PhotoUtils.selectedPaths.clear();
            PhotoUtils.selectedPaths = new ArrayList<>();
        }

        if (PhotoUtils.bitmaps.size() != 0) {
            for (Bitmap map : PhotoUtils.bitmaps) {
                // Each bitmap is recycled to free its pixel memory before the list is dropped; a
                // recycled bitmap must not be drawn again.
                map.recycle();
            }
            PhotoUtils.bitmaps.clear();
            PhotoUtils.bitmaps = new ArrayList<>();
            System.gc();
        }

        if (PhotoUtils.encodedImages.size() != 0) {
            PhotoUtils.encodedImages.clear();
            PhotoUtils.encodedImages = new ArrayList<>();
        }

        ((CalberioApp) getApplication()).isInBackground = false;
        ((CalberioApp) getApplication()).startedCount = 0;
        PhotoUtils.selectedCount = 0;
        // Nine restores the default selection cap; picking an item in the picture dialog lowers it
        // to six.
        PhotoUtils.maxSelection = 9;

        FileUtils.clearRootDir();
    }

    private void initViews() {
        // When "topbar_color" is true, the top bar gets the teal background, a light back icon and
        // a white title; otherwise the layout's defaults stay.
        boolean topbarColor = getIntent().getBooleanExtra("topbar_color", false);
        if (topbarColor) {
            findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#08b8bf"));
            findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
            ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#ffffff"));
        }
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        goodsType = intent.getIntExtra("type", 0);
        // Only item types one to three get a buy handler; for any other type, buy_layout stays
        // without a click listener.
        if (goodsType == TYPE_TWO || goodsType == TYPE_ONE || goodsType == TYPE_THREE) {
            findViewById(R.id.buy_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int userType = RequestParams.getInstance(GoodsDetailActivity.this).getUserType();
                    // User type 5 cannot buy directly. It is sent to register a student when
                    // "has_student_register" is 1 (the default is 2 when the extra is absent);
                    // otherwise it gets the eshop_tip14 message.
                    if (userType == 5) {
                        if (getIntent().getIntExtra("has_student_register", 2) == 1) {
                            gotoParentRegister(intent.getStringExtra("schoolcode"));
                        } else {
                            showMessageDialog(getString(R.string.eshop_tip14), null, null);
                        }
                    } else {
                        if (goodsType == TYPE_ONE || goodsType == TYPE_THREE) {
                            gotoShipSelectAddress(RequestParams.getInstance(GoodsDetailActivity.this).getSchoolCode());
                        } else {
                            // Keeps only the students whose school_code equals the item's
                            // schoolcode. For example, students at schools A, B and A with
                            // schoolcode A give a two-entry list for the picker; an empty list
                            // falls back to registration or the tip.
                            JSONArray mStudentList = RequestParams.getInstance(GoodsDetailActivity.this).loadUserInfo().optJSONArray("students");
                            JSONArray mSchoolList = new JSONArray();
                            String schoolCode = intent.getStringExtra("schoolcode");
                            for (int i = 0; i < mStudentList.length(); i++) {
                                if (mStudentList.optJSONObject(i).optString("school_code").equals(schoolCode)) {
                                    mSchoolList.put(mStudentList.optJSONObject(i));
                                }
                            }
                            if (mSchoolList.length() != 0) {
                                showChangeStudentDialog(mSchoolList);
                            } else {
                                if (getIntent().getIntExtra("has_student_register", 2) == 1) {
                                    gotoParentRegister(intent.getStringExtra("schoolcode"));
                                } else {
                                    showMessageDialog(getString(R.string.eshop_tip14), null, null);
                                }
                            }
                        }
                    }
                }
            });
        }
        progressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
        webView = (WebView) findViewById(R.id.webview_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);// 支持缩放
        // Wide viewport starts off and is switched on 500 ms later by a main-thread Handler, after
        // the first layout pass has already begun.
        webSettings.setUseWideViewPort(false);
        webSettings.setBuiltInZoomControls(true);// 支持缩放
        webSettings.setDisplayZoomControls(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setUseWideViewPort(true);
            }
        }, 500);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        try {
            if (DialogUtils.getSdkVersion() >= 11) {
                // Pages render on a software layer from SDK 11 upward; a failure is only printed
                // and the page still loads.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is made visible on each progress update and is hidden again in
                // onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // On any certificate error a dialog is shown, and both its confirm and cancel
                // paths cancel the request, so a page with a bad certificate never loads.
                showMessageDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                // A link with scheme localaccess, host gotopage and type=appuploadimg opens the
                // picture dialog instead of navigating. Every other URL is loaded in this same
                // WebView, and true is returned, so no other app takes the link.
                if (scheme.equalsIgnoreCase("localaccess") && uri.getQueryParameterNames() != null) {
                    Logger.info("uri=" + uri);
                    if (host.equals("gotopage")) {
                        String type = uri.getQueryParameter("type");
                        if (type.equalsIgnoreCase("appuploadimg")) {
                            showPictureDialog();
                            return true;
                        }
                    }
                }
                view.loadUrl(url);
                return true;
            }
        });
        String textHtml = intent.getStringExtra("textHtml");
        if (url != null && !url.equalsIgnoreCase("")) {
            // A URL ending in .pdf, in any letter case, is loaded through a document viewer prefix
            // with the raw URL appended; any other URL is loaded as given in the extra.
            if (url.toLowerCase().endsWith(".pdf")) {
                webView.loadUrl(com.model.AppConfig.local("http://docs.google.com/gview?embedded=true&url=") + url);
            } else {
                webView.loadUrl(intent.getStringExtra("url"));
            }
        } else if (textHtml != null) {
            // Inline HTML is used only when url is null or empty, and it is loaded with a null
            // base URL.
            webView.loadDataWithBaseURL(null, textHtml, "text/html", "UTF-8", null);
        }
    }

    /**
     * Opens parent registration with type_tag 9 and forwards this screen's noticeId and code
     * extras, so registration can return to the same item.
     */
    private void gotoParentRegister(String schoolCode) {
        Intent registerIntent = new Intent(this, ParentRegisterActivity.class);
        registerIntent.putExtra("type_tag", 9);
        registerIntent.putExtra("schoolcode", schoolCode);
        registerIntent.putExtra("noticeId", getIntent().getStringExtra("noticeId"));
        registerIntent.putExtra("code", getIntent().getStringExtra("code"));
        startActivity(registerIntent);
    }

    /**
     * Besides the school and item identifiers, it forwards the item type, so the address screen
     * receives the same type this screen got.
     */
    private void gotoShipSelectAddress(String schoolCode) {
        Intent registerIntent = new Intent(this, ShipSelectAddressActivity.class);
        registerIntent.putExtra("schoolcode", schoolCode);
        registerIntent.putExtra("noticeId", getIntent().getStringExtra("noticeId"));
        registerIntent.putExtra("code", getIntent().getStringExtra("code"));
        registerIntent.putExtra("type", getIntent().getIntExtra("type", 0));
        startActivity(registerIntent);
    }

    /**
     * The reply comes back to onResult2 as TaskType_Get_Goods_Url, which removes this loading
     * dialog and loads the returned page URL.
     */
    private void requestGoodsUrl(String goodsCode) {
        showLoading(DIALOG_LOADING);
        RequestParams rp = RequestParams.getInstance(GoodsDetailActivity.this);
        HashMap<String, Object> param = RequestParams.goodsUrlParams(goodsCode);
        rp.startTask(param, GoodsDetailActivity.this);
    }

    private void showChangeStudentDialog(final JSONArray users) {
        // Writes isCheck into the passed JSON objects so the adapter shows the first student as
        // checked and the others unchecked. The confirm button works out selectedUserId again from
        // these flags.
        selectedUserId = 0;
        for (int i = 0; i < users.length(); i++) {
            try {
                if (i == 0) {
                    users.optJSONObject(i).put("isCheck", 1);
                    selectedUserId = users.optJSONObject(i).optInt("userid");
                } else {
                    users.optJSONObject(i).put("isCheck", 0);
                    selectedUserId = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final Dialog dialog = new Dialog(GoodsDetailActivity.this, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(GoodsDetailActivity.this);
        View rootView = inflater.inflate(R.layout.dialog_open_change_student, null);
        ListView mChildrenList = (ListView) rootView.findViewById(R.id.listView);
        // The add-student footer appears only when "has_student_register" is 1; tapping it opens
        // registration and closes the picker.
        if (getIntent().getIntExtra("has_student_register", 2) == 1) {
            View addView = inflater.inflate(R.layout.layout_add_student, null);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoParentRegister(getIntent().getStringExtra("schoolcode"));
                    dialog.dismiss();
                }
            });
            mChildrenList.addFooterView(addView);
        }

        final ChangeStudentAdapter adapter = new ChangeStudentAdapter(GoodsDetailActivity.this);
        mChildrenList.setAdapter(adapter);
        TextView submitTv = (TextView) rootView.findViewById(R.id.confirm_tv);
        submitTv.setBackground(DrawableUtils.createRoundedBackground(
                context, Color.parseColor("#169BD4"), 3));
        submitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read back from the adapter's list. If several entries are
                // checked, the last one wins; if none is checked and the id stays 0, a toast asks
                // the user to choose.
                JSONArray mStudentList = adapter.getStudents();
                if (mStudentList != null) {
                    for (int i = 0; i < mStudentList.length(); i++) {
                        if (mStudentList.optJSONObject(i).optInt("isCheck") == 1) {
                            selectedUserId = mStudentList.optJSONObject(i).optInt("userid");
                        }
                    }
                    if (selectedUserId != 0) {
                        showLoading(DIALOG_LOADING);
                        RequestParams rp = RequestParams.getInstance(GoodsDetailActivity.this);
                        // The switch request's reply arrives in onResult2 as
                        // TaskType_UserChangeStu, which stores the new default student and moves
                        // on to the address step.
                        HashMap<String, Object> param = RequestParams.userChangeStuParams(selectedUserId);
                        rp.startTask(param, GoodsDetailActivity.this);
                        dialog.dismiss();
                    } else {
                        ToastUtils.showToast(getString(R.string.eshop_tip7));
                    }
                } else {
                    ToastUtils.showToast(getString(R.string.eshop_tip7));
                }
            }
        });
        adapter.setStudents(users);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The dialog is sized to 300 dp wide and centred only after show, once its window exists.
        DialogUtils.setDialogLayout(dialog, GoodsDetailActivity.this, DensityUtils.dpToPx(this, 300f), Gravity.CENTER);
    }

    private void showPictureDialog() {
        // The dialog is built once and reused, so clearPhotoCache runs only on its first opening,
        // not on later ones.
        if (pictureDialog == null) {
            clearPhotoCache();
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnItemClickListener(new PictureDialog
                    .OnPictureItemClickListener() {
                @Override
                public void onItemClick(int id) {
                    // The six-image cap is set on any item tap, including the cancel item.
                    PhotoUtils.maxSelection = 6;
                    switch (id) {
                        case R.id.dialog_item1:
                            // The camera's output path is kept in photoFilePath. The decoding loop
                            // compares paths against it to tell a captured photo from an album
                            // pick; the result returns with request code 1001.
                            File outputFile = ImageStorage.createCameraFile(GoodsDetailActivity.this);
                            photoFilePath = outputFile.getAbsolutePath();
                            Intent intent = new Intent(GoodsDetailActivity.this, Camera.class);
                            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            intent.putExtra("extra_output_file", photoFilePath);
                            startActivityForResult(intent, 1001);
                            break;
                        case R.id.dialog_item2:
                            Intent intent1 = new Intent(GoodsDetailActivity.this, PhotoAlbumActivity.class);
                            startActivityForResult(intent1, 1002);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismissDialog();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        pictureDialog.showDialog();
    }

    private void uploadFile(String filePath) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("isPost", Boolean.TRUE);
        params.put("params_file", filePath);
        // The upload name is the current time in milliseconds plus ".jpg"; the server's stored
        // name comes back in the reply's "name" field.
        params.put("params_fileName", new Date().getTime() + ".jpg");

        RequestParams rp = RequestParams.getInstance(this);
        rp.startTask(params, this);
    }

    private void uploadPictures() {
        // nothing to upload when no picked image could be loaded
        if (PhotoUtils.encodedImages.size() == 0) {
            removeDialog(DIALOG_LOADING_FINISHABLE);
            return;
        }
        if (uploadedFileNames == null) {
            uploadedFileNames = new ArrayList<>();
        }
        // The name list and index are reset before the first upload, so a second batch does not
        // carry over names or positions from an earlier one.
        uploadedFileNames.clear();
        uploadIndex = 0;
        // upload the first image; the next one starts when its result arrives
        uploadFile(PhotoUtils.encodedImages.get(0));
    }

    //上传服务器
    public void uploadImagesInBackground() {
        // The Handler is created on the calling thread, the main thread when called from
        // onActivityResult, so these steps touch views safely. Message 2 shows the finishable
        // spinner, 3 removes it after a failed image, and 1 starts the uploads once decoding ends.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(GoodsDetailActivity.this, "upload", Toast.LENGTH_LONG).show();

                        uploadPictures();
                        break;
                    case 2:
                        showLoading(DIALOG_LOADING_FINISHABLE);
                        break;
                    case 3:
                        removeDialog(DIALOG_LOADING_FINISHABLE);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
                // Decodes only the paths added since the last run, because selectedCount is reset
                // to 0 only in clearPhotoCache. Both success and failure advance the count, so the
                // loop always reaches the list size.
                while (PhotoUtils.selectedCount != PhotoUtils.selectedPaths.size()) {
                    try {
                        String filePath = PhotoUtils.selectedPaths.get(PhotoUtils.selectedCount);
                        boolean isCapture = filePath.equalsIgnoreCase(photoFilePath);
                        Bitmap bmp = PhotoUtils.loadCompressedBitmap(filePath, isCapture);
                        if (pickedImages == null) {
                            pickedImages = new ArrayList<>();
                        }
                        ArrayList temp = new ArrayList<>();
                        temp.add(bmp);
                        temp.add(filePath);
                        pickedImages.add(temp);
                        PhotoUtils.bitmaps.add(bmp);
                        // save the bitmap to a file named after the source image
                        String filename = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                        FileUtils.saveBitmap(bmp, "" + filename);
                        PhotoUtils.selectedCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The count advances on failure too; without this, the loop would retry
                        // the same path forever.
                        PhotoUtils.selectedCount++;
                        msg = new Message();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    }
                }
                msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }).start();
    }

    public void callJsSetUploadImg(String filenames) {
        // escape the names so they cannot break out of the JavaScript string literal
        String escaped = filenames == null ? null : filenames.replace("\\", "\\\\").replace("'", "\\'");
        // For example, the name O'Neil.jpg becomes javascript:setUploadImg('O\'Neil.jpg').
        String callJavaScript = String.format("javascript:setUploadImg('%s')", escaped);
        webView.loadUrl(callJavaScript);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object res) {
        super.onResult2(type, res);
        removeDialog(DIALOG_LOADING);
        if (res == null) {
            removeDialog(DIALOG_LOADING_FINISHABLE);
            return;
        } else if (res instanceof Error) {
            showMessageDialog(((Error) res).getMessage(), null, null);
            removeDialog(DIALOG_LOADING_FINISHABLE);
            return;
        }
        // Any reply that is not a JSONObject leaves json null. The upload branch tolerates this,
        // but the other two branches dereference it.
        JSONObject json = res instanceof JSONObject ? (JSONObject) res : null;
        String filenames = "";
        int i = 0;
        switch (type) {
            case TaskType_Uploadfile:
                if (json != null) {
                    if (uploadedFileNames == null) {
                        uploadedFileNames = new ArrayList<>();
                    }
                    uploadedFileNames.add(((JSONObject) res).optString("name"));
                }
                // The index advances even when no name was added, so one failed upload is skipped
                // and the chain goes on to the next image.
                uploadIndex++;
                // After the last image, the names are joined with commas and the trailing comma is
                // cut off. For example, a.jpg and b.jpg give "a.jpg,b.jpg," and then
                // "a.jpg,b.jpg". clearPhotoCache runs first, but it does not touch
                // uploadedFileNames.
                if (uploadIndex > PhotoUtils.encodedImages.size() - 1) {
                    removeDialog(DIALOG_LOADING_FINISHABLE);
                    clearPhotoCache();
                    for (i = 0; i < uploadedFileNames.size(); i++) {
                        filenames += uploadedFileNames.get(i) + ",";
                    }
                    callJsSetUploadImg(filenames.substring(0, filenames.length() - 1));

                } else {
                    // Only one upload is in flight at a time; the next one starts from this reply,
                    // and the shared index selects the image.
                    uploadFile(PhotoUtils.encodedImages.get(uploadIndex));
                }
                break;
            case TaskType_Get_Goods_Url:
                // The page URL and title both come from the reply's "data" object, and the buy
                // button becomes visible only after this reply.
                webView.loadUrl(json.optJSONObject("data").optString("url"));
                ((TextView) findViewById(R.id.navbar_top_title)).setText(json.optJSONObject("data").optString("goods_name"));
                findViewById(R.id.buy_layout).setVisibility(View.VISIBLE);
                break;
            case TaskType_UserChangeStu:
                // The selected student is marked default 1 and its school code is saved; every
                // other student is marked 2. The stored user info then takes the reply's students,
                // app_config and school_code, and a config task is sent with no listener.
                JSONObject info = RequestParams.getInstance(this).loadUserInfo();
                try {
                    JSONArray stuArray = json.optJSONArray("students");
                    for (i = 0; i < stuArray.length(); i++) {
                        JSONObject studentItem = stuArray.optJSONObject(i);
                        if (studentItem.optInt("userid") == selectedUserId) {
                            studentItem.put("default", 1);
                            RequestParams.getInstance(this).saveSchoolCode("" + studentItem.optString("school_code"));
                        } else {
                            studentItem.put("default", 2);
                        }
                    }
                    info.putOpt("students", stuArray);
                    info.putOpt("app_config", json.optJSONObject("app_config"));
                    info.putOpt("school_code", json.optString("school_code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams.getInstance(this).setUserInfo(info);
                RequestParams rp = RequestParams.getInstance(context);
                rp.startTask(RequestParams.buildVideoSchoolVodConfigParams(), null);
                // The school code passed on here is the one just saved from the selected student,
                // or the previously stored one if no student matched.
                gotoShipSelectAddress(RequestParams.getInstance(this).getSchoolCode());
                break;
            default:
                break;
        }
    }

    /**
     * Each entry is a two-item list holding the decoded bitmap and its source path.
     */
    ArrayList<Object> pickedImages = null;
    String photoFilePath;
    /**
     * Server-side names of the images uploaded so far, kept in upload order.
     */
    ArrayList<String> uploadedFileNames;
    /**
     * Position in PhotoUtils.encodedImages of the upload currently in flight.
     */
    int uploadIndex;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On back key down, the screen finishes when MainActivity is already in the task;
        // otherwise MainActivity is started and this screen stays in the stack.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                this.finish();
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        }
        // consume the back key's events
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both down and up events of the back key are consumed, so the default back handling
            // never runs, WebView history included.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results that are not RESULT_OK are ignored. Album picks go straight to the decoding
        // loop, which reads PhotoUtils.selectedPaths.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1002:
                    uploadImagesInBackground();
                    break;
                case 1001:
                    if (resultCode != Camera.REQUEST_CODE_CAMERA) {
                        // The captured file's path is appended to the shared selection before
                        // decoding, so the loop picks it up as the next unread entry.
                        PhotoUtils.selectedPaths.add(photoFilePath);
                        uploadImagesInBackground();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBtnBackClick(View view) {
        // The toolbar back button follows the same rule as the back key.
        if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
            this.finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        initViews();
        // The item's page is requested only after initViews, because the reply loads into webView
        // and shows buy_layout.
        requestGoodsUrl(getIntent().getStringExtra("code"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy, and the photo cache is cleared even if the
        // WebView is null.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        clearPhotoCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // Below SDK 11, timers are paused, a finishing screen blanks the page and swaps in an
            // empty layout, and onPause is reached by reflection; newer SDKs call onPause
            // directly.
            if (DialogUtils.getSdkVersion() < 11) {
                webView.pauseTimers();
                if (isFinishing()) {
                    webView.loadUrl("about:blank");
                    setContentView(new FrameLayout(this));
                }
                invokeWebViewMethod("onPause");
            } else {
                webView.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Mirrors onPause: reflection below SDK 11, a direct onResume call otherwise. Paused
            // timers are not resumed here.
            if (DialogUtils.getSdkVersion() < 11) {
                invokeWebViewMethod("onResume");
            } else {
                webView.onResume();
            }
        }
    }
}
