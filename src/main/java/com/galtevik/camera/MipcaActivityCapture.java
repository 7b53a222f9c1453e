/*
 * Runs a camera QR scanner screen whose behaviour is chosen by boolean and integer extras on the
 * launching Intent. onCreate reads those extras, inflates one of three layouts and wires the
 * buttons. The camera is opened through CameraManager once the preview surface exists, either in
 * surfaceCreated or in onResume, and a CaptureActivityHandler is kept for decoding. Decoded text,
 * from the camera or from a gallery image decoded on a background thread, enters
 * handleDecodeResult, which returns a result to the caller, opens another screen, or starts a
 * request whose reply arrives in onResult2. In the book and asset batch modes, onResult2
 * accumulates replies in scannedItems and restarts decoding after a delay, so one screen can scan
 * many codes.
 */
package com.galtevik.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.zxing.Result;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.Payment.coupon.CouponDiscountTermsActivity;
import com.calberio.ai.Payment.coupon.CouponsHubActivity;
import com.calberio.ai.account.BindParentActivity;
import com.calberio.ai.account.LoginVerifyWebActivity;
import com.calberio.ai.assetsmanage.AssetsReceiveReturnListActivity;
import com.calberio.ai.assetsmanage.AssetsStockFlags;
import com.calberio.ai.attendance.AttendanceSuccessActivity;
import com.calberio.ai.attendance.AttendanceTeacherActivity;
import com.calberio.ai.attendance.StudentProfileActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.eshop.MerchantIndexActivity;
import com.calberio.ai.interview.InterViewQrcodeActivity;
import com.calberio.ai.library.BookBorrowListActivity;
import com.calberio.ai.library.BorrowManageActivity;
import com.calberio.ai.library.CycleBookListActivity;
import com.calberio.ai.library.LibraryStringHolder;
import com.calberio.ai.takepictures.CameraHelper;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.calberio.ai.vod.VodProgrammeDetailActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.CommonEventUtil;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.decoding.BitmapLuminanceSource;
import com.galtevik.decoding.CaptureActivityHandler;
import com.galtevik.decoding.InactivityTimer;
import com.galtevik.view.ViewfinderView;
import com.utils.MsgDialogHelper;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.StaticGridView;
import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the camera preview, the decode handler, the beep and vibrate feedback and the
 * per-mode routing of scan results; it also acts as the SurfaceHolder callback so camera start-up
 * waits for the surface.
 */
@SuppressLint("InflateParams")
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Decode loop controller; null while paused or before the camera opens, and every
     * restartPreviewAndDecode call below checks it first.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
     * opening the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Passed to CaptureActivityHandler on creation; onResume resets it to null, so the handler
     * gets null formats and character set.
     */
    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Camera index handed to openDriver; it starts at 0 and switchCamera toggles it between 0 and
     * 1.
     */
    private int cameraFacing;
    /**
     * Linear volume applied to both channels of the beep player, a tenth of full volume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds for each successful decode.
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Mode flags copied from Intent extras in onCreate; handleDecodeResult tests them in a fixed
     * order, so the earlier-checked flag wins if a caller sets more than one.
     */
    boolean aboutAccount;
    boolean returnLoginName;
    boolean bindStudent;
    boolean noticeMode;
    boolean couponCodeMode;
    boolean checkinMode;
    boolean booksMode;
    boolean assetsMode;
    boolean libLoginMode;
    boolean assetsLoginMode;
    boolean giftUserMode;
    /**
     * 0, 1 or 2 in the book and asset modes; 2 selects cycle-count handling and the other two
     * values pick which list and request type are used.
     */
    int scanType;
    /**
     * Code query parameter from a scanned DiscountArea link, kept until the coupon setting reply
     * in onResult2 compares it with the server code.
     */
    String couponCode;
    /**
     * Set while parsing a shop QR code and read later in onResult2 when opening the merchant page,
     * so it must survive between the request and its reply.
     */
    String schoolCode;
    /**
     * Cycle-count item id from the Intent; sent with each cycle-count scan and passed to the cycle
     * list screen.
     */
    String cycleCountItemId;
    private int checkType = 0; // 0:签到，1：记录
    /**
     * Grade list from the school classes request; each entry holds a short_name and a claz array
     * whose items carry qrcode, groups_id and short_name.
     */
    private JSONArray grades;
    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    private ListView listView;
    private BaseListAdapter listAdapter;
    private TextView scanCountText, listButton;
    private ImageView coverImage;
    private TextView bookNameText;
    /**
     * Items accepted in book or asset borrow and return modes; null until the first accepted
     * reply, and replaced wholesale by the list screen's returned dataArray.
     */
    private JSONArray scannedItems;
    /**
     * Request codes for startActivityForResult; onActivityResult only acts on REQUEST_ATTENDANCE
     * and REQUEST_BOOK_LIST.
     */
    private static final int REQUEST_CODE_100 = 100;
    private static final int REQUEST_ATTENDANCE = 101;
    private static final int REQUEST_BOOK_LIST = 102;

    /**
     * Decodes the first picked gallery image off the UI thread and feeds the result into
     * handleDecodeResult with a null bitmap, which later tells the error dialogs not to finish the
     * screen.
     */
    private void decodeGalleryImage(ArrayList<LocalMedia> mSelectList) {
        // Only index 0 is used because the picker is opened in single selection mode.
        final File file = new File(mSelectList.get(0).getRealPath());
        // The loading dialog covers the background decode and is removed in the UI-thread runnable
        // on both success and failure.
        showLoading(DIALOG_LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File reading and QR decoding can be slow, so they run on a plain thread;
                // decodeQrFromFile returns null rather than throwing.
                final Result result = decodeQrFromFile(file.getAbsolutePath());
                // Dialogs and the result handling touch views, so they are posted back to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_LOADING);
                        if (result != null){
                            handleDecodeResult(result, null);
                        }else {
                            // The empty confirm listener means the dialog only closes; the screen
                            // and camera stay as they were.
                            showMessageDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {

                                }
                            }, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads every mode extra first, because the layout, the top bar and which controls are
        // visible all depend on the combination of flags.
        super.onCreate(savedInstanceState);

        aboutAccount = getIntent().getBooleanExtra("aboutAccount", false);
        returnLoginName = getIntent().getBooleanExtra("getLoginName", false);
        bindStudent = getIntent().getBooleanExtra("getBindStudent", false);
        noticeMode = getIntent().getBooleanExtra("getNotice", false);
        couponCodeMode = getIntent().getBooleanExtra("getCouponCode", false);
        checkinMode = getIntent().getBooleanExtra("getCheckin", false);
        libLoginMode = getIntent().getBooleanExtra("getLibLogin", false);
        assetsLoginMode = getIntent().getBooleanExtra("getAssetsLogin", false);
        booksMode = getIntent().getBooleanExtra("getIsQrBooks", false);
        assetsMode = getIntent().getBooleanExtra("getIsQrAssets", false);
        giftUserMode = getIntent().getBooleanExtra("getIsGiftUser", false);
        // checkType chooses between the clock-in request (0) and the detail request (any other
        // value) in checkin mode; it defaults to 0.
        checkType = getIntent().getIntExtra("checkType", 0);
        // All account, login, coupon, notice, check-in and gift modes share the account-style
        // layout; the branches below only restyle its title, tip and buttons.
        if (aboutAccount ||
                returnLoginName ||
                bindStudent ||
                noticeMode ||
                couponCodeMode ||
                checkinMode ||
                libLoginMode ||
                assetsLoginMode ||
                giftUserMode) {
            setContentView(R.layout.activity_qr_account);
            // Sets the top padding colour for the account layout; the library and asset login
            // branch below overrides it with a lighter colour.
            setTopPaddingHeight(Color.parseColor("#C779C0"));
            setBottomViewVisible(false);
            // Account mode shows the top bar and the bottom button area, and hides the second
            // bottom layout; its tip text is set but left invisible.
            if (aboutAccount) {
                TextView title = findViewById(R.id.text_title);
                title.setText(getString(R.string.login_parent_register_hint2));
                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                TextView tipText = (TextView) findViewById(R.id.scan_tip_text);
                tipText.setVisibility(View.INVISIBLE);
                tipText.setText(getString(R.string.login_parent_register_hint5));

                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
                findViewById(R.id.or).setVisibility(View.VISIBLE);
            }
            // Binding a student uses the same bottom area as account mode but with a visible tip
            // and a different background on the first account button.
            if (bindStudent) {
                TextView title = findViewById(R.id.text_title);
                title.setText(getString(R.string.bind_title2));
                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                TextView tipText = (TextView) findViewById(R.id.scan_tip_text);
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(getString(R.string.login_parent_register_hint5));

                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_layout2).setVisibility(View.GONE);
                findViewById(R.id.or).setVisibility(View.VISIBLE);

                findViewById(R.id.account_btn1).setBackgroundResource(R.drawable.loginbtn_teacher_selector);
            }
            // Title and tip depend on the userType extra; 1 selects one pair of strings and any
            // other value, including the default 2, selects the other.
            if (returnLoginName) {
                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                TextView tipText = (TextView) findViewById(R.id.scan_tip_text);
                tipText.setVisibility(View.VISIBLE);
                int userType = getIntent().getIntExtra("userType", 2);
                if (userType == 1) {
                    TextView title = findViewById(R.id.text_title);
                    title.setText(getString(R.string.login_parent_register_hint3_2));
                    tipText.setText(getString(R.string.login_parent_register_hint6));
                } else {
                    TextView title = findViewById(R.id.text_title);
                    title.setText(getString(R.string.login_parent_register_hint3_1));
                    tipText.setText(getString(R.string.login_parent_register_hint7));
                }
            }

            // Library and asset login modes use a light top bar with black title and album button
            // text, and add the gallery picker so a code image can be chosen instead of scanned.
            if (libLoginMode || assetsLoginMode) {
                setTopPaddingHeight(Color.parseColor("#F5F9FC"));
                TextView title = findViewById(R.id.text_title);
                title.setText(getString(R.string.eshop_scan_qr));
                title.setTextColor(Color.BLACK);
                findViewById(R.id.topbar).setVisibility(View.VISIBLE);
                findViewById(R.id.topbar).setBackgroundColor(Color.parseColor("#F5F9FC"));
                TextView tipText = (TextView) findViewById(R.id.scan_tip_text);
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(getString(R.string.eshop_scan_tip1));

                TextView albumBtn = (TextView)findViewById(R.id.album_btn);
                albumBtn.setVisibility(View.VISIBLE);
                albumBtn.setTextColor(Color.BLACK);
                albumBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGalleryPicker();
                    }
                });
            }

            // Notice, coupon, check-in and gift modes get the same title, tip and gallery button,
            // but keep the default top bar colours.
            if (noticeMode || couponCodeMode || checkinMode || giftUserMode) {
                TextView title = findViewById(R.id.text_title);
                title.setText(getString(R.string.eshop_scan_qr));
                findViewById(R.id.topbar).setVisibility(View.VISIBLE);

                TextView tipText = (TextView) findViewById(R.id.scan_tip_text);
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(getString(R.string.eshop_scan_tip1));

                TextView albumBtn = (TextView)findViewById(R.id.album_btn);
                albumBtn.setVisibility(View.VISIBLE);
                albumBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGalleryPicker();
                    }
                });
            }
        } else if (booksMode) {
            // Book mode uses the batch layout with a cover image, a name line, a running count and
            // a list button.
            setContentView(R.layout.activity_lib_book_captrue);
            setTopPaddingHeight(0);
            findViewById(R.id.topnavbar_refreshlayout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 32));
            findViewById(R.id.book_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#90ffffff"), 4));
            coverImage = findViewById(R.id.book_img);
            bookNameText = findViewById(R.id.book_name_tv);

            scanCountText = findViewById(R.id.scan_count_tv);
            // The count label starts at 0 and is updated by handleBookScanResult or by the list
            // screen's returned data.
            scanCountText.setText(getString(R.string.lib_sacned_book, "0"));

            listButton = findViewById(R.id.book_list_tv);
            // scanType and cycleCountItemId are only read in the two batch modes; in other modes
            // scanType stays 0.
            scanType = getIntent().getIntExtra("scanType", 0);
            cycleCountItemId = getIntent().getStringExtra("cycleCountItemId");
            // The list button label follows scanType; a value outside 0 to 2 leaves the layout's
            // default text.
            if (scanType == 0) {
                listButton.setText(R.string.lib_borrow_list);
            } else if (scanType == 1) {
                listButton.setText(R.string.lib_return_list);
            } else if (scanType == 2) {
                listButton.setText(R.string.lib_cycle_list);
            }
            listButton.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1C84EC"), 50));
            // In cycle mode the button opens the cycle list by item id; otherwise it opens the
            // borrow or return list only after at least one item has been accepted, because
            // scannedItems is still null before that.
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanType == 2) {
                        Intent intent = new Intent(context, CycleBookListActivity.class);
                        intent.putExtra("cycleCountItemId", cycleCountItemId);
                        startActivity(intent);
                    } else {
                        if (scannedItems != null) {
                            Intent intent = new Intent(context, BookBorrowListActivity.class);
                            intent.putExtra("bookArray", scannedItems.toString());
                            intent.putExtra("userId", getIntent().getStringExtra("userId"));
                            intent.putExtra("scanType", scanType);
                            // Started for a result so the list screen can send back an edited
                            // dataArray or ask this screen to finish.
                            startActivityForResult(intent, REQUEST_BOOK_LIST);
                        }
                    }
                }
            });

            // Tapping the transient result banner opens the same list as the button.
            findViewById(R.id.result_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanType == 2) {
                        Intent intent = new Intent(context, CycleBookListActivity.class);
                        intent.putExtra("cycleCountItemId", cycleCountItemId);
                        startActivity(intent);
                    } else {
                        if (scannedItems != null) {
                            Intent intent = new Intent(context, BookBorrowListActivity.class);
                            intent.putExtra("bookArray", scannedItems.toString());
                            intent.putExtra("userId", getIntent().getStringExtra("userId"));
                            intent.putExtra("scanType", scanType);
                            startActivityForResult(intent, REQUEST_BOOK_LIST);
                        }
                    }
                }
            });
        } else if (assetsMode) {
            // Asset mode reuses the book batch layout and logic but uses asset strings and the
            // asset list screen.
            setContentView(R.layout.activity_lib_book_captrue);
            setTopPaddingHeight(0);
            findViewById(R.id.topnavbar_refreshlayout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 32));
            findViewById(R.id.book_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#90ffffff"), 4));
            coverImage = findViewById(R.id.book_img);
            bookNameText = findViewById(R.id.book_name_tv);

            scanCountText = findViewById(R.id.scan_count_tv);
            scanCountText.setText(getString(R.string.assets_sacned_count, "0"));

            listButton = findViewById(R.id.book_list_tv);
            scanType = getIntent().getIntExtra("scanType", 0);
            cycleCountItemId = getIntent().getStringExtra("cycleCountItemId");
            if (scanType == 0) {
                listButton.setText(R.string.assets_receive_list);
            } else if (scanType == 1) {
                listButton.setText(R.string.assets_return_list);
            } else if (scanType == 2) {
                listButton.setText(R.string.lib_cycle_list);
            }
            listButton.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1C84EC"), 50));
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanType == 2) {
                        Intent intent = new Intent(context, CycleBookListActivity.class);
                        intent.putExtra("cycleCountItemId", cycleCountItemId);
                        intent.putExtra("isAsset", true);
                        startActivity(intent);
                    } else {
                        if (scannedItems != null) {
                            Intent intent = new Intent(context, AssetsReceiveReturnListActivity.class);
                            intent.putExtra("bookArray", scannedItems.toString());
                            intent.putExtra("id", getIntent().getStringExtra("applicationId"));
                            // The user id for asset lists comes from AssetsStockFlags.label, which
                            // is set by a scan in asset login mode.
                            intent.putExtra("userId", AssetsStockFlags.label);
                            intent.putExtra("scanType", scanType);
                            startActivityForResult(intent, REQUEST_BOOK_LIST);
                        }
                    }
                }
            });

            // Unlike book mode, the banner in asset mode does nothing during cycle counting and
            // only opens the receive or return list.
            findViewById(R.id.result_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanType != 2 && scannedItems != null) {
                        Intent intent = new Intent(context, AssetsReceiveReturnListActivity.class);
                        intent.putExtra("bookArray", scannedItems.toString());
                        intent.putExtra("id", getIntent().getStringExtra("applicationId"));
                        intent.putExtra("userId", AssetsStockFlags.label);
                        intent.putExtra("scanType", scanType);
                        startActivityForResult(intent, REQUEST_BOOK_LIST);
                    }
                }
            });
        } else {
            // Without any mode flag the screen is the class picker: a list of grades and classes
            // loaded from the server, where a class can be tapped or its QR code scanned.
            setContentView(R.layout.activity_capture);
            setTopPaddingHeight(Color.parseColor("#f4f5f5"));
            loadClassList();
        }

        // Preview views are looked up after setContentView, so every layout used above must
        // contain preview_view and viewfinder_view.
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        // The surface does not exist yet; onResume registers the callback and surfaceCreated opens
        // the camera.
        hasSurface = false;

        inactivityTimer = new InactivityTimer(this);

        // The scan labels are placed by margins measured from the screen width, which matches a
        // square viewfinder as wide as the screen.
        int padding = DensityUtils.dpToPx(this, 16);
        int top = 0;
        int wid = getWindowManager().getDefaultDisplay().getWidth();
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL
            );
            // The first label sits 9 dp above the bottom of a width-sized square; on a 1080 px
            // wide screen at 3x density its top margin is 1080 - 27 = 1053 px.
            top = wid - DensityUtils.dpToPx(this, 9);
            layoutParams.topMargin = top;
            layoutParams.leftMargin = padding;
            layoutParams.rightMargin = padding;
            findViewById(R.id.scan_text).setLayoutParams(layoutParams);

            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL
            );

            // Subtracting a negative dp value pushes the tip 19 dp below the square: 1080 + 57 =
            // 1136 px on the same screen.
            layoutParams2.topMargin = wid - DensityUtils.dpToPx(this, -19);
            layoutParams2.leftMargin = padding;
            layoutParams2.rightMargin = padding;
            findViewById(R.id.scan_tip_text).setLayoutParams(layoutParams2);

            // Check-in mode adds a 60 dp camera switch button 79 dp below the square, which
            // toggles front and back cameras.
            if (checkinMode) {
                int size = DensityUtils.dpToPx(this, 60);
                FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                        size,
                        size,
                        Gravity.CENTER_HORIZONTAL
                );
                layoutParams3.topMargin = wid - DensityUtils.dpToPx(this, -79);
                layoutParams3.leftMargin = padding;
                layoutParams3.rightMargin = padding;
                findViewById(R.id.switch_camera).setLayoutParams(layoutParams3);
                findViewById(R.id.switch_camera).setVisibility(View.VISIBLE);

                findViewById(R.id.switch_camera).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchCamera();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!aboutAccount &&
                !returnLoginName &&
                !bindStudent &&
                !noticeMode &&
                !couponCodeMode &&
                !checkinMode &&
                !libLoginMode &&
                !booksMode &&
                !assetsLoginMode &&
                !assetsMode &&
                !giftUserMode
        ) {
            loadClassList();
        }

        // CameraManager is set up before the permission check; initCamera later relies on
        // getInstance being usable.
        CameraManager.init(getApplication());
        // Without camera permission a confirm dialog explains why; accepting requests the
        // permission and cancelling closes the screen.
        if (!XXPermissions.isGranted(this, "android.permission.CAMERA")) {
            MsgDialogHelper.showConfirmMsgDialog(context,
                    getString(R.string.permission_tips10),
                    new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            requestCameraPermission();
                        }
                    },
                    new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
        }
    }

    /**
     * Builds the two-level class list and requests the school's classes; the adapter reads grades
     * lazily, so it stays empty until the reply arrives.
     */
    private void loadClassList() {
        listView = (ListView) findViewById(R.id.listview);
        // Outer adapter with one row per grade; each row holds a grid of that grade's classes.
        listAdapter = new BaseListAdapter() {

            public int getCount() {
                // Returns 0 when grades is null or empty, so the list can be shown before the
                // request completes.
                if (grades != null && grades.length() > 0) {
                    return grades.length();
                }
                return 0;
            }

            ;

            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are recycled, but the grid adapter and click listener are rebuilt on
                    // every call so they always match the row's current grade.
                    convertView = View.inflate(MipcaActivityCapture.this, R.layout.listcell_class_cell, null);
                }

                StaticGridView gridView = (StaticGridView) convertView.findViewById(R.id.gridView);
                ClassNameAdapter classNameAdapter = new ClassNameAdapter();
                gridView.setAdapter(classNameAdapter);

                // A missing grade object leaves the recycled row's old title in place, but the
                // grid still gets a new empty adapter.
                JSONObject group = grades.optJSONObject(position);
                if (group != null ){
                    TextView pname = convertView.findViewById(R.id.textview_name);
                    pname.setText(group.optString("short_name"));
                    // The claz array is shared by the grid adapter and the click listener, so a
                    // tapped cell's position indexes the same list it was drawn from.
                    JSONArray groups_lists = group.optJSONArray("claz");
                    classNameAdapter.setClassList(groups_lists);
                    gridView.setOnItemClickListener(new GroupItemClickListener(groups_lists));
                }
                classNameAdapter.notifyDataSetChanged();
                return convertView;
            }
        };

        listView.setAdapter(listAdapter);

        // The loading dialog is removed in onResult2, which also stores grades and refreshes this
        // adapter in the TaskType_SchoolClzs case.
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.schoolClassesParams(), this);
    }

    /**
     * Returns the tapped class's groups_id to the caller under the result key and closes the
     * scanner, the same result shape as a scanned class code.
     */
    class GroupItemClickListener implements AdapterView.OnItemClickListener {
        JSONArray classList;

        public GroupItemClickListener(JSONArray list) {
            super();
            classList = list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A position with no JSON object is ignored, leaving the screen open.
            JSONObject groups_lists = classList.optJSONObject(position);
            if (groups_lists != null) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                /** 把结果封装到Bundle **/
                bundle.putString("result", groups_lists.optString("groups_id"));
                resultIntent.putExtras(bundle);
                MipcaActivityCapture.this.setResult(RESULT_OK, resultIntent);
                finish();
            }

        }
    }

    /**
     * Grid adapter for one grade's classes; it shows each class's short_name and treats a null or
     * empty list as zero cells.
     */
    class ClassNameAdapter extends BaseListAdapter {
        JSONArray classList;

        public void setClassList(JSONArray list) {
            classList = list;
        }

        public int getCount() {
            if (classList != null && classList.length() > 0) {
                return classList.length();
            }
            return 0;
        }

        /**
         * Recycled cells keep their previous text when the item at this position is not a JSON
         * object.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MipcaActivityCapture.this);
                convertView = inflater.inflate(R.layout.class_bgcell, null);
            }

            JSONObject item = classList.optJSONObject(position);
            if (item != null) {
                TextView pname = convertView.findViewById(R.id.textview_name);
                pname.setText(item.optString("short_name"));
            }
            return convertView;
        }
    }

    ;


    /**
     * Restarts the camera and feedback each time the screen returns to the foreground; onPause
     * releases the camera, so this must run after every pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Chooses the camera start path by whether the surface already exists.
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // Push-buffer type is required by older Android camera previews and ignored on newer
            // versions.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Reset so each new CaptureActivityHandler gets null formats and character set.
        decodeFormats = null;
        characterSet = null;

        // The beep is off whenever the ringer is silent or vibrate-only; vibration stays on
        // regardless.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Creates the beep player only if playBeep is true and none exists yet.
        initBeepSound();
        vibrate = true;
    }

    /**
     * Stops decoding and releases the camera so other apps can use it; handler is cleared so
     * initCamera builds a fresh one on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // quitSynchronously is called before the camera driver closes, and handler is then
            // nulled so posted callbacks see null and skip restartPreviewAndDecode.
            handler.quitSynchronously();
            handler = null;
        }
        if (CameraManager.getInstance() != null) {
            CameraManager.getInstance().closeDriver();
        }
    }

    /**
     * Stops the inactivity timer and frees the beep player; the camera itself was already closed
     * in onPause.
     */
    @Override
    public void onDestroy() {
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Handler scan result
     *
     * @param result
     * @param barcode
     */
    public void handleDecodeResult(Result result,
                                   Bitmap barcode) {
        // Central dispatcher for decoded text; the order of the branches decides the priority
        // between the DiscountArea check and each mode flag, and each mode branch ends with
        // return.
        inactivityTimer.onActivity();
        // Feedback plays before any validation, so an unrecognised code still beeps and vibrates.
        playBeepAndVibrate();
        String resultString = result.getText();
        // Only spaces are removed before the emptiness test; a code of only spaces falls to the
        // Scan failed toast at the end.
        if (null != resultString && resultString.replaceAll(" ", "").length() != 0) {
            Logger.debug(resultString);
            // A DiscountArea link is handled in every mode, ahead of any mode flag.
            if (resultString.contains("action=DiscountArea")) {
                Uri uri = Uri.parse(resultString);
                couponCode = uri.getQueryParameter("code");
                // userType is the inherited field; value 2 gets a notice instead of the coupon
                // setting request.
                if (userType == 2) {
                    openNoticeLink(getString(R.string.community_tip2));
                } else {
                    showLoading(DIALOG_LOADING);
                    HashMap<String, Object> params = RequestParams.couponSystemQrcodeSettingParams();
                    RequestParams.getInstance(this).startTask(params, this);
                }
                return;
            } else if (checkinMode) {
                try {
                    Uri uri = Uri.parse(resultString);
                    String action = uri.getQueryParameter("action");
                    if ("gotoQRCodeInfo".equals(action)) {
                        String userId = uri.getQueryParameter("userId");
                        // checkType 0 clocks in and any other value fetches the user's attendance
                        // detail; both replies are handled in onResult2.
                        if (checkType == 0) {
                            submitAttendanceClockin(userId);
                        } else {
                            submitAttendanceDetail(userId);
                        }
                    } else {
                        showMessageDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                if (handler != null) {
                                    handler.restartPreviewAndDecode();
                                }
                            }
                        }, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else if (giftUserMode) {
                Logger.debug(resultString);
                if (resultString.contains("action=gotoQRCodeInfo")) {
                    Uri uri = Uri.parse(resultString);
                    String userId = uri.getQueryParameter("userId");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("userId", userId);
                    setResult(RESULT_OK, resultIntent);
                } else {
                    ToastUtils.show(getString(R.string.login_error_qr_code));
                }
                // finish is posted with zero delay, so it runs after the current call returns
                // rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 0);
                return;
            } else if (libLoginMode || assetsLoginMode) {
                if (resultString.contains("action=gotoQRCodeInfo")) {
                    Uri uri = Uri.parse(resultString);
                    String userType = uri.getQueryParameter("userType");
                    String userId = uri.getQueryParameter("userId");
                    if (libLoginMode){
                        // Library login accepts userType 1 or 2; asset login below accepts only 1.
                        // Any other value shows a toast and stores nothing.
                        if ("2".equals(userType) || "1".equals(userType)) {
                            LibraryStringHolder.sharedText = userId;
                        } else {
                            ToastUtils.show("用戶類型不符");
                        }
                    }else {
                        if ("1".equals(userType)) {
                            AssetsStockFlags.label = userId;
                        } else {
                            ToastUtils.show("用戶類型不符");
                        }
                    }
                } else {
                    ToastUtils.show(getString(R.string.login_error_qr_code));
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 0);
                return;
            } else if (booksMode) {
                //handle books qrcode
                Logger.debug(resultString);
                if (scanType == 2) {
                    //cycle count
                    submitCycleCountScan(resultString);
                } else if (getIntent().getBooleanExtra("isReturn", false)) {
                    submitBindParent(resultString);
                } else {
                    //handle borrow/return
                    submitUserScan(resultString);
                }
                return;
            } else if (assetsMode) {
                if (scanType == 2) {
                    submitCycleAssetScan(resultString);
                } else {
                    submitClassScan(resultString);
                }
                return;
            } else if (bindStudent) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                /** 把结果封装到Bundle **/
                bundle.putString("result", resultString);
                resultIntent.putExtras(bundle);
                MipcaActivityCapture.this.setResult(RESULT_OK, resultIntent);
                finish();
                return;
            } else if (returnLoginName) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", resultString);
                resultIntent.putExtras(bundle);
                MipcaActivityCapture.this.setResult(RESULT_OK, resultIntent);
                finish();
                return;
            } else if (aboutAccount) {
                Intent i = new Intent(this, BindParentActivity.class);
                int qrCodeIndex = resultString.indexOf(":");
                String qrCode = resultString.substring(qrCodeIndex + 1, resultString.length());

                System.out.println("===result cod" + " " + resultString);
                System.out.println("===qrCode" + " " + qrCode);

                i.putExtra("qr_code", qrCode);
                startActivity(i);
                finish();
                return;
            } else if (couponCodeMode) {
                Uri uri = Uri.parse(resultString);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("couponCode", uri.getQueryParameter("code"));
                setResult(RESULT_OK, resultIntent);
                finish();
                return;
            } else if (noticeMode) {
                try {
                    // Any text containing coupon_code triggers a give-coupon request with its code
                    // parameter.
                    if (resultString.contains("coupon_code")) {
                        Uri uri = Uri.parse(resultString);
                        String code = uri.getQueryParameter("code");
                        showLoading(DIALOG_LOADING);
                        HashMap<String, Object> params = RequestParams.giveCouponParams(code);
                        RequestParams.getInstance(this).startTask(params, this);
                    } else if (resultString.contains("action=vod_programme")) {

                        Uri uri = Uri.parse(resultString);
                        // Video links open their screen only when the whole text matches the web
                        // URL pattern; otherwise nothing happens and the screen stays open.
                        if(Patterns.WEB_URL.matcher(resultString).matches()){
                            Intent intent = new Intent(MipcaActivityCapture.this, VodProgrammeDetailActivity.class);
                            String id = uri.getQueryParameter("id");
                            intent.putExtra("id", id);
                            startActivity(intent);
                            finish();
                        }
                    } else if (resultString.contains("action=vod_video")) {

                        Uri uri = Uri.parse(resultString);
                        if (Patterns.WEB_URL.matcher(resultString).matches()){
                            Intent intent = new Intent(MipcaActivityCapture.this, SuperPlayerActivity.class);
                            // The player expects its id wrapped in a JSON object passed as the
                            // data extra.
                            JSONObject object = new JSONObject();
                            try {
                                object.put("id", uri.getQueryParameter("id"));
                                intent.putExtra("data",  object.toString());
                                startActivity(intent);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }else if (resultString.contains("action=gotoQRCodeInfo")) {
                        Uri uri = Uri.parse(resultString);
                        String type = uri.getQueryParameter("type");
                        // A non-empty subAction extra overrides the type parameter in the scanned
                        // link.
                        if(!TextUtils.isEmpty(getIntent().getStringExtra("subAction"))){
                            type = getIntent().getStringExtra("subAction");
                        }
                        // The first type opens a web verification screen with the uuid, username
                        // and full link, sliding up from the bottom.
                        if ("CalberioLoginVerify".equals(type)) {
                            Intent openWebIntent = new Intent(this, LoginVerifyWebActivity.class);
                            openWebIntent.putExtra("uuid", uri.getQueryParameter("uuid"));
                            openWebIntent.putExtra("username", uri.getQueryParameter("username"));
                            openWebIntent.putExtra("url", resultString);
                            startActivity(openWebIntent);
                            overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                            finish();
                        } else if ("attendanceClockin".equals(type)) {
                            submitAttendanceClockin(uri.getQueryParameter("userId"));
                        } else if ("attendanceDetail".equals(type)) {
                            submitAttendanceDetail(uri.getQueryParameter("userId"));
                        } else if ("interviewSignin".equals(type)){
                            Intent openWebIntent = new Intent(this, InterViewQrcodeActivity.class);
                            openWebIntent.putExtra("id", uri.getQueryParameter("admissionsUserId"));
                            startActivity(openWebIntent);
                        }else if("libraryBorrowing".equals(type)){
                            String userType = uri.getQueryParameter("userType");
                            if ("2".equals(userType) || "1".equals(userType)) {
                                LibraryStringHolder.sharedText = uri.getQueryParameter("userId");
                            }
                            Intent openWebIntent = new Intent(this, BorrowManageActivity.class);
                            startActivity(openWebIntent);
                        }else {
                            // Unrecognised types are sent to the server, which replies with a link
                            // or a result object, handled in onResult2.
                            submitGeneralQrCode(type);
                        }
                    }
                    else {
                        String goods_code = null, type = null, merchants_code = null, channel_id = null;
                        if (Patterns.WEB_URL.matcher(resultString).matches()){
                            Uri uri = Uri.parse(resultString);
                            goods_code = uri.getQueryParameter("goods_code");
                            schoolCode = uri.getQueryParameter("school_code");
                            type = uri.getQueryParameter("type");
                            merchants_code = uri.getQueryParameter("merchants_code");
                            channel_id = uri.getQueryParameter("channel_id");
                        }else {
                            try {
                                // The JSON form has no channel_id, so the shop centre branch below
                                // cannot start a request for JSON codes.
                                JSONObject object = new JSONObject(resultString);
                                goods_code = object.optString("goods_code");
                                schoolCode = object.optString("school_code");
                                type = object.optString("type");
                                merchants_code = object.optString("merchants_code");
                                if(schoolCode.equals("100002")) {
                                    schoolCode = "513598";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showMessageDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        if (barcode != null) {
                                            finish();
                                        }
                                    }
                                }, null);
                                return;
                            }
                        }

                        // Shop centre links load channel data only when channel_id is present;
                        // without it nothing happens.
                        if (resultString.contains("shop_center.html")){
                            if(!TextUtils.isEmpty(channel_id)){
                                showLoading(DIALOG_LOADING);
                                RequestParams.getInstance(MipcaActivityCapture.this).startTask(RequestParams.buildEShopChannelDataParams(channel_id), MipcaActivityCapture.this);
                            }
                        }else{
                            // Type 1 is a merchant code and needs both merchant and school codes;
                            // any other type is a goods code and needs goods and school codes.
                            if (!TextUtils.isEmpty(type) && type.equals("1")){
                                if (TextUtils.isEmpty(merchants_code) || TextUtils.isEmpty(schoolCode)) {

                                    showMessageDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            if (barcode != null) {
                                                finish();
                                            }
                                        }
                                    }, null);

                                } else {
                                    showLoading(DIALOG_LOADING);
                                    RequestParams.getInstance(this).startTask(RequestParams.merchantInfoParams(merchants_code, schoolCode), this);
                                }
                            }else if(TextUtils.isEmpty(goods_code) || TextUtils.isEmpty(schoolCode)) {

                                showMessageDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        if (barcode != null) {
                                            finish();
                                        }
                                    }
                                }, null);

                            } else {
                                // The goods request carries only the goods code; schoolCode stays
                                // in the field for the reply.
                                showLoading(DIALOG_LOADING);
                                RequestParams.getInstance(this).startTask(RequestParams.goodsInfoParams(goods_code), this);
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            if (handler != null) {
                                handler.restartPreviewAndDecode();
                            }
                        }
                    }, null);
                    return;
                }
            }

            // Class-picker fallback, reached only when no mode flag is set; without loaded grades
            // no code can match, so a toast is shown.
            if (grades == null || grades.length() == 0) {
                Toast.makeText(this, getResources().getString(R.string.scan_homework_forbiden), Toast.LENGTH_SHORT).show();
                return;
            }
            // The class-code prefix is removed; text without it is compared unchanged.
            String classCode = resultString.replace("calberio_classcode:", "");
            // Searches every class of every grade for a qrcode equal to the code, ignoring case;
            // the first match returns its groups_id and closes the screen.
            for (int p = 0; p < grades.length(); p++) {
                JSONObject group = grades.optJSONObject(p);
                if (group != null && group.has("claz")) {
                    JSONArray groups_lists = group.optJSONArray("claz");
                    if (groups_lists != null && groups_lists.length() > 0) {
                        for (int i = 0; i < groups_lists.length(); i++) {
                            JSONObject groups_list = groups_lists.optJSONObject(i);
                            if (groups_list != null && groups_list.has("qrcode")) {
                                if (groups_list.optString("qrcode").equalsIgnoreCase(classCode)) {
                                    Intent resultIntent = new Intent();
                                    Bundle bundle = new Bundle();
                                    /** 把结果封装到Bundle **/
                                    bundle.putString("result", groups_list.optString("groups_id"));
                                    resultIntent.putExtras(bundle);
                                    MipcaActivityCapture.this.setResult(RESULT_OK, resultIntent);
                                    finish();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // No class matched, so the same toast is shown and scanning stops, since the decode
            // loop is not restarted here.
            Toast.makeText(this, getResources().getString(R.string.scan_homework_forbiden), Toast.LENGTH_SHORT).show();
            return;
        } else {
            Toast.makeText(MipcaActivityCapture.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Maps the asset scanType to the request type: 0 becomes 1, 1 becomes 2, and anything else
     * stays 0. Cycle scans never reach here.
     */
    private void submitClassScan(String resultString) {
        int type = 0;
        if (scanType == 0) {
            //receive
            type = 1;
        } else if (scanType == 1) {
            //return
            type = 2;
        }
        String stockQrcode = resultString;
        // The reply is handled in onResult2, which adds the stock item to scannedItems and
        // restarts decoding.
        HashMap<String, Object> params = RequestParams.assetQueryApplicationStockParams(type, getIntent().getStringExtra("applicationId"), AssetsStockFlags.label, stockQrcode);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sends one code for the current cycle-count item; the loading dialog is removed when
     * onResult2 runs.
     */
    private void submitCycleCountScan(String resultString) {
        showLoading(DIALOG_LOADING);
        String stockQrcode = resultString;
        HashMap<String, Object> params = RequestParams.libraryUpdateSingleCycleParams(cycleCountItemId, stockQrcode);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Requests the attendance detail for a scanned user; the reply opens a student or teacher
     * profile in onResult2.
     */
    private void submitAttendanceDetail(String userId) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.attendanceDetailParams(4, userId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Submits a clock-in for the scanned user; the reply opens the success screen, whose return
     * restarts decoding.
     */
    private void submitAttendanceClockin(String userId) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.attendanceClockinParams(4, userId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Checks a book for borrowing by the Intent's userId and scanType; no loading dialog is shown
     * for this request.
     */
    private void submitUserScan(String resultString) {
        String stockQrcode = resultString;
        HashMap<String, Object> params = RequestParams.createLibraryCheckBorrowParams(getIntent().getStringExtra("userId"), stockQrcode, scanType);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Checks a scanned book for return using only the code.
     */
    private void submitBindParent(String resultString) {
        String nfc_id = resultString;
        HashMap<String, Object> params = RequestParams.createLibraryCheckReturnParams(nfc_id);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sends one asset code for the current cycle-count item.
     */
    private void submitCycleAssetScan(String resultString) {
        showLoading(DIALOG_LOADING);
        String stockQrcode = resultString;
        HashMap<String, Object> params = RequestParams.assetUpdateSingleCycleParams(cycleCountItemId, stockQrcode);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Asks the server to interpret a QR type that this screen does not handle itself.
     */
    private void submitGeneralQrCode(String link) {
        showLoading(DIALOG_LOADING);
        String stockQrcode = link;
        HashMap<String, Object> params = RequestParams.userParseQrcodeInfoParams(stockQrcode);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Opens the camera on the given surface and creates the decode handler once; if opening fails,
     * handler stays null and nothing is decoded.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder, cameraFacing);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // An existing handler is kept, so the decode loop is not duplicated if initCamera runs
        // again without a pause.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet);
        }
    }

    /**
     * The camera is opened only on the first creation; the flag guards against a second call while
     * the surface already exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Clearing the flag makes the next onResume wait for a new surface instead of opening the
     * camera on a dead one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    /**
     * Accessors used by the decode components, which live outside this class.
     */
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Redraws the scan frame overlay.
     */
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }

    /**
     * Prepares a looping-free beep from the raw resource; done once per player because onDestroy
     * is the only place that releases it.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // Volume keys then control the music stream the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed after setDataSource because the player keeps its
                // own reference.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                // Synchronous prepare is acceptable for a short bundled sound and makes the player
                // ready for start.
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the player is dropped so playBeepAndVibrate skips the beep.
                mediaPlayer = null;
            }
        }
    }

    /**
     * Gives audible and haptic feedback for each decode, subject to the ringer check in onResume.
     */
    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        // Rewinds after each play so the next start plays from the beginning.
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Back and account buttons in the layouts all just close the screen.
     */
    public void onLeftClick(View v) {
        finish();
    }

    public void onAccountClick(View v) {
        switch (v.getId()) {
            case R.id.account_btn1:
                finish();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Restarts the camera preview with a fixed preview size.
     */
    public void restartPreview() {
        // Does nothing when no camera is open.
        if (CameraManager.getInstance() != null && CameraManager.getInstance().getCamera() != null) {
            Camera camera = CameraManager.getInstance().getCamera();
            try {
                // A stop failure is printed and ignored so the parameters can still be changed.
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Camera.Parameters parameter = CameraManager.getInstance().getCamera().getParameters();
            CameraHelper.getInstance().chooseClosestSize(previewView.getWidth(), previewView.getHeight(), parameter.getSupportedPreviewSizes(), true);
            parameter.setPreviewSize(360, 480);
            camera.setParameters(parameter);
            try {
                // The preview is bound to this screen's holder again before restarting, because
                // the parameters change required stopping it.
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();       // start preview again
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * decode the qrcode
     *
     * @param path the path for the qr file
     * @return the decoded result, or null if it cannot be decoded
     */
    public Result decodeQrFromFile(String path) {
        // Returns null for a null or empty path instead of trying to read it.
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        try {
            Hashtable<com.google.zxing.DecodeHintType, String> hintTypeStringHashtable = new Hashtable<com.google.zxing.DecodeHintType, String>();
            // The UTF8 hint is applied to the text of the code.
            hintTypeStringHashtable.put(com.google.zxing.DecodeHintType.CHARACTER_SET, "UTF8");
            // BitmapFactory.decodeFile returns null for unreadable files; any exception from that
            // or from decoding is caught below and turned into null.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            BitmapLuminanceSource bitmapLuminanceSource = new BitmapLuminanceSource(bitmap);
            com.google.zxing.BinaryBitmap binaryBitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(bitmapLuminanceSource));
            // Only QR codes are read here, unlike the camera path, which uses the handler's format
            // settings.
            return new com.google.zxing.qrcode.QRCodeReader().decode(binaryBitmap, hintTypeStringHashtable);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled list screen leaves the scan
        // state unchanged.
        if (resultCode == RESULT_OK){
            // Returning from the attendance success screen resumes scanning for the next person.
            if (requestCode == REQUEST_ATTENDANCE){
                if (handler != null) {
                    handler.restartPreviewAndDecode();
                }
            }else if (requestCode == REQUEST_BOOK_LIST){
                // The list screen can ask this screen to finish, for example after the batch was
                // submitted.
                if (data.getBooleanExtra("isFinish", false)){
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 0);
                }else{
                    try {
                        // The list screen's edited array replaces scannedItems, so items removed
                        // there no longer count as duplicates here.
                        scannedItems = new JSONArray(data.getStringExtra("dataArray"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    scanCountText.setText(getString(assetsMode ? R.string.assets_sacned_count : R.string.lib_sacned_book, "" + scannedItems.length()));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * the function to open the gallery
     */
    private void openGalleryPicker() {
        // Opens the system gallery for one image; the picked file is decoded by decodeGalleryImage
        // and cancelling does nothing.
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        decodeGalleryImage(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Running totals for cycle-count mode, where each accepted reply counts even if the same code
     * is scanned twice.
     */
    int bookScanCount = 0;
    int assetScanCount = 0;

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result != null){
            // For errors, a failed merchant lookup closes the screen on confirm; all other errors
            // resume decoding instead.
            if (result instanceof Error){
                if (taskType == ApiTask.TaskType.TaskType_Get_Merchants) {
                    showMessageDialog(((Error) result).getMessage(), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    }, null);
                } else {
                    showMessageDialog(((Error) result).getMessage(), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            if (handler != null) {
                                handler.restartPreviewAndDecode();
                            }
                        }
                    }, null);
                }
            } else {
                JSONObject object = null;
                if (result instanceof JSONObject){
                    object = (JSONObject) result;
                }
                if (object != null){
                    switch (taskType){
                        // Stores the grade list and refreshes the class list; the adapter is null
                        // in modes that never called loadClassList.
                        case TaskType_SchoolClzs:
                            if (object.has("grades")) {
                                grades = object.optJSONArray("grades");
                            }
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                            break;
                        case TaskType_Get_Merchants:
                        case TaskType_Get_Merchants_Info:
                            // A reply without a merchants object is treated as an invalid code and
                            // the screen closes on confirm.
                            if (object.optJSONObject("merchants") == null) {
                                showMessageDialog(getString(R.string.login_error_qr_code), new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        finish();
                                    }
                                }, null);
                            } else {
                                Intent intent = new Intent(this, MerchantIndexActivity.class);
                                intent.putExtra("isQrNotice", true);
                                intent.putExtra("name", object.optJSONObject("merchants").optString("name"));
                                intent.putExtra("merchants_code", object.optJSONObject("merchants").optString("merchants_code"));
                                intent.putExtra("schoolcode", schoolCode);
                                // has_student_register defaults to 2 when the reply lacks it.
                                intent.putExtra("has_student_register", object.optInt("has_student_register", 2));

                                startActivity(intent);
                                finish();
                            }
                            break;
                        case TaskType_Atte_V2_GetUserId:
                            // userType 2 opens a student profile built from selected fields; any
                            // other value opens the teacher view with the whole reply.
                            if (object.optInt("userType") == 2) {
                                JSONObject object1 = new JSONObject();
                                try {
                                    object1.put("head_img", object.optString("head_img"));
                                    object1.put("name", object.optString("name"));
                                    object1.put("classno", object.optString("classno"));
                                    object1.put("userId", object.optString("userId"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(StudentProfileActivity.createIntent(this, object1.toString(), object1.optString("userId"), 0));
                            }else{
                                Intent intent = new Intent(this, AttendanceTeacherActivity.class);
                                intent.putExtra("isOrder", true);
                                intent.putExtra("userInfo", object.toString());
                                intent.putExtra("userId", object.optString("userId"));
                                intent.putExtra("isAtte", true);
                                startActivity(intent);
                            }
                            break;
                        case TaskType_Atte_V2_Sign:
                            Intent intent = new Intent(this, AttendanceSuccessActivity.class);
                            intent.putExtra("data", object.toString());
                            // Started for a result so onActivityResult can restart decoding when
                            // the success screen returns OK.
                            startActivityForResult(intent, REQUEST_ATTENDANCE);
                            overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
                            break;

                        case TaskType_V3_EShop_Channel_Data:
                            if(object.optJSONObject("channel") != null){
                                Intent intent1 = new Intent(context, CommunityMerchantsActivity.class);
                                intent1.putExtra("name", object.optJSONObject("channel").optString("name"));
                                intent1.putExtra("id", object.optJSONObject("channel").optString("id"));
                                startActivity(intent1);
                            }
                            break;
                        // If the campaign needs a code, the scanned code must equal the server's
                        // code; a stored local code skips the terms screen and goes straight to
                        // the coupon hub.
                        case TaskType_CouponSystem_Qrcode_Setting:
                            int isNeedCode = object.optInt("isNeedCode");
                            if (isNeedCode == 1) {
                                String code = object.optString("code");
                                if (code.equals(couponCode)) {
                                    String local_code = RequestParams.getInstance(this).getCouponDiscountCode();
                                    if (TextUtils.isEmpty(local_code)) {
                                        Intent intent1 = new Intent(MipcaActivityCapture.this, CouponDiscountTermsActivity.class);
                                        intent1.putExtra("code", code);
                                        intent1.putExtra("url", object.optString("url"));
                                        startActivity(intent1);
                                        finish();
                                    }else{
                                        // The stored code is replaced when it differs from the
                                        // current campaign code.
                                        if (!local_code.equals(code)) {
                                            RequestParams.getInstance(this).saveCouponCode(code);
                                        }
                                        openCouponsHub();
                                    }
                                } else {
                                    openNoticeLink("活動已過期");
                                }
                            } else {
                                openCouponsHub();
                            }
                            break;
                        case TaskType_CouponSystem_GiveCoupon:
                            Intent intent1 = new Intent(MipcaActivityCapture.this, PaymentActivity.class);
                            intent1.putExtra("isGoods", true);
                            intent1.putExtra("currentItem", 1);
                            intent1.putExtra("notshow", true);
                            startActivity(intent1);
                            finish();
                            break;
                        // The server either returns a link to open or a result object posted on
                        // the event bus; the screen closes in both cases.
                        case TaskType_User_ParseQrcodeInfo:
                            if(!TextUtils.isEmpty(object.optString("link"))){
                                CommonEventUtil.openLink(this, object.optString("link"));
                            }else{
                                EventBus.getDefault().post(new EventMessage(EventType.Event_Web_Result, object.optJSONObject("result")));
                            }finish();
                            break;
                        // Batch replies update the banner and list, then decoding restarts after
                        // 1000 ms so the same code is not read again at once.
                        case TaskType_Library_Teacher_Check_Borrow:
                        case TaskType_Library_Teacher_Check_Return:
                        case TaskType_Library_Update_Single_Cycle:
                            handleBookScanResult(object);
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    if (handler != null){
                                        handler.restartPreviewAndDecode();
                                    }
                                }
                            }, 1000);
                            break;
                        case TaskType_Asset_Query_Application_Stock:
                        case TaskType_Asset_Update_Single_Cycle:
                            handleAssetScanResult(object);
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    if (handler != null){
                                        handler.restartPreviewAndDecode();
                                    }
                                }
                            }, 1000);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows an asset reply in the banner; cycle mode only counts, while receive and return modes
     * add new items to scannedItems.
     */
    private void handleAssetScanResult(JSONObject data) {
        if (scannedItems == null){
            scannedItems = new JSONArray();
        }

        // Cycle mode does not check for duplicates and counts every reply in assetScanCount.
        if (scanType == 2) {
            //cycle count
            bookNameText.setText(getString(R.string.lib_scan_success) + " 《" + data.optString("assetName") + "》");
            com.bumptech.glide.Glide.with(coverImage).load(data.optString("assetCoverUrl")).centerCrop()
                    .apply(new com.bumptech.glide.request.RequestOptions().transform(new CenterCrop(),
                            new RoundedCorners(DensityUtils.dpToPx(context, 4))))
                    .placeholder(DrawableUtils.createRoundedBackground(context, Color.parseColor("#DEDEDE"), 4))
                    .error(DrawableUtils.createRoundedBackground(context, Color.parseColor("#DEDEDE"), 4))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImage);
            findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
            assetScanCount ++;
            scanCountText.setText(getString(R.string.assets_sacned_count, "" + assetScanCount));

            // The banner hides 1000 ms later in cycle mode, at the same time decoding restarts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.result_layout).setVisibility(View.GONE);
                }
            }, 1000);
        } else {
            // An item whose stockId is already in the list is ignored silently, without banner or
            // count change.
            String stockId = data.optString("stockId");
            boolean isAdd = false;
            for (int i = 0; i < scannedItems.length(); i++){
                if (scannedItems.optJSONObject(i).optString("stockId").equals(stockId)){
                    isAdd = true;
                }
            }

            if (isAdd){
                return;
            }
            bookNameText.setText(getString(R.string.lib_scan_success) + " 《" + data.optString("assetName") + "》");
            com.bumptech.glide.Glide.with(coverImage).load(data.optString("assetCoverUrl")).centerCrop()
                    .apply(new com.bumptech.glide.request.RequestOptions().transform(new CenterCrop(),
                            new RoundedCorners(DensityUtils.dpToPx(context, 4))))
                    .placeholder(DrawableUtils.createRoundedBackground(context, Color.parseColor("#DEDEDE"), 4))
                    .error(DrawableUtils.createRoundedBackground(context, Color.parseColor("#DEDEDE"), 4))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImage);
            findViewById(R.id.result_layout).setVisibility(View.VISIBLE);

            // In receive and return modes the banner stays 2000 ms, so it is still visible when
            // the next decode starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.result_layout).setVisibility(View.GONE);
                }
            }, 2000);
            try {
                // Each added item is marked isCheck true before it joins the list passed to the
                // list screen.
                data.put("isCheck", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            scannedItems.put(data);
            // The count shown is the list length, so it drops if the list screen returns fewer
            // items.
            scanCountText.setText(getString(R.string.assets_sacned_count, scannedItems.length() + ""));
        }
    }

    /**
     * Same flow as handleAssetScanResult for books, keyed by libraryBookId, with a book
     * placeholder on load failure and a 1000 ms banner in both modes.
     */
    private void handleBookScanResult(JSONObject data) {
        if (scannedItems == null){
            scannedItems = new JSONArray();
        }

        if (scanType == 2) {
            //cycle count
            bookNameText.setText(getString(R.string.lib_scan_success) + " 《" + data.optString("libraryBookName") + "》");
            com.bumptech.glide.Glide.with(coverImage).load(data.optString("libraryBookCoverUrl")).centerCrop()
                    .apply(new com.bumptech.glide.request.RequestOptions().transform(new CenterCrop(),
                            new RoundedCorners(DensityUtils.dpToPx(context, 4))))
                    .placeholder(DrawableUtils.createRoundedBackground(context, Color.parseColor("#DEDEDE"), 4))
                    .error(R.drawable.bg_books_null)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImage);
            findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
            bookScanCount++;
            scanCountText.setText(getString(R.string.lib_sacned_book, "" + bookScanCount));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.result_layout).setVisibility(View.GONE);
                }
            }, 1000);
        }else {
            String bookId = data.optString("libraryBookId");
            boolean isAdd = false;
            for (int i = 0; i < scannedItems.length(); i++){
                if (scannedItems.optJSONObject(i).optString("libraryBookId").equals(bookId)){
                    isAdd = true;
                }
            }

            if (isAdd){
                return;
            }
            bookNameText.setText(getString(R.string.lib_scan_success) + " 《" + data.optString("libraryBookName") + "》");
            com.bumptech.glide.Glide.with(coverImage).load(data.optString("libraryBookCoverUrl")).centerCrop()
                    .apply(new com.bumptech.glide.request.RequestOptions().transform(new CenterCrop(),
                            new RoundedCorners(DensityUtils.dpToPx(context, 4))))
                    .placeholder(DrawableUtils.createRoundedBackground(context, Color.parseColor("#DEDEDE"), 4))
                    .error(R.drawable.bg_books_null)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImage);
            findViewById(R.id.result_layout).setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.result_layout).setVisibility(View.GONE);
                }
            }, 1000);
            try {
                data.put("isCheck", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            scannedItems.put(data);
            scanCountText.setText(getString(R.string.lib_sacned_book, scannedItems.length() + ""));
        }
    }

    /**
     * switch the camera of the phone from front to
     * back and back to front
     */
    private void switchCamera() {
        if (CameraManager.getInstance() == null) {
            return;
        }
        // Toggles between camera indices 0 and 1.
        cameraFacing = cameraFacing == 0 ? 1 : 0;
        // Stopping, closing, reopening and restarting the preview happen as one block so the
        // camera is not used half-switched.
        synchronized (this) {
            // reset camera
            CameraManager.getInstance().stopPreview();
            CameraManager.getInstance().closeDriver();
            try {
                // A failed reopen is only printed; startPreview below then runs on whatever state
                // CameraManager is in.
                CameraManager.getInstance().openDriver(surfaceHolder, cameraFacing);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The existing decode handler is reused; a new one is built only if none exists.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
            }
            decodeFormats = null;
            characterSet = null;

            CameraManager.getInstance().startPreview();
        }
    }

    /**
     * Opens the coupon hub web page with the user's school code, token, id, language and app
     * version as query parameters, then closes the scanner.
     */
    public void openCouponsHub() {
        RequestParams params = RequestParams.getInstance(this);
        String studentId = params.getUserId();
        String token = params.getToken();
        String schoolCode = params.getSchoolCode();
        String language = params.getLanguage();

        Intent intent = new Intent(this, CouponsHubActivity.class);
        intent.putExtra("url",
                AppConfig.couponsHubUrl
                + "?schoolCode=" + schoolCode
                + "&token=" + token
                + "&studentid=" + studentId
                + "&Accept-Language=" + language
                + "&version=" + DialogUtils.getVersionName(context));
        startActivity(intent);
        finish();

    }

    /**
     * Requests camera permission through XXPermissions; on denial a dialog offers the settings
     * page, and both choices close the screen.
     */
    private void requestCameraPermission() {
        XXPermissions.with(this)
                .permission("android.permission.CAMERA")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                        // Initialises CameraManager again after the grant, before the preview
                        // starts.
                        CameraManager.init(getApplication());
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        showMessageDialog(getString(R.string.permission_tips6), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                // Opens the app's permission settings and closes the scanner, so
                                // it starts again when reopened.
                                XXPermissions.startPermissionActivity(context);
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

}
