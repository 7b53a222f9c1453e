/*
 * Shows a centred card with a title, a QR code image loaded from a URL, and a caption chosen by
 * source type. The card can be saved to the device gallery. The content view is inflated in the
 * constructor, but its children are looked up and filled only in onCreate, which runs during
 * show(). Callers should use showDialog, which skips finishing activities and sizes the window
 * after showing.
 */
package com.calberio.ai.vod.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ImageStorage;
import com.utils.MediaSaveUtils;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.io.File;

public class VodQrCodeDialog extends Dialog implements View.OnClickListener {
    private View contentView;

    private Context context;
    private String qrCodeUrl;
    private String title;

    private ImageView closeBtn;
    private ImageView qrCodeImg;
    private TextView titleTv;
    private TextView resumeTv;
    private TextView saveTv;

    /**
     * 1 selects the video caption; any other value selects the programme caption.
     */
    private int sourceType;

    public VodQrCodeDialog(Context context, String qrCodeUrl, String title, int sourceType) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.qrCodeUrl = qrCodeUrl;
        this.title = title;
        this.sourceType = sourceType;
        contentView = View.inflate(context, R.layout.layout_vod_code_dialog, null);
    }

    /**
     * Must run after onCreate has attached contentView, which is why it is called from there and
     * not from the constructor.
     */
    private void initViews() {
        contentView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE, 5));
        closeBtn = contentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        qrCodeImg = contentView.findViewById(R.id.qr_code_img);
        titleTv = contentView.findViewById(R.id.title_tv);
        resumeTv = contentView.findViewById(R.id.resume_tv);
        saveTv = contentView.findViewById(R.id.save_tv);
        saveTv.setOnClickListener(this);

        titleTv.setText(title);
        ImageLoader2.loadImage(qrCodeUrl, qrCodeImg);
        if (sourceType == 1) {
            resumeTv.setText(R.string.vod_qrcode_video);
        } else {
            resumeTv.setText(R.string.vod_qrcode_programme);
        }
    }

    /**
     * Only the qrcode_layout subtree is drawn into the bitmap. The local name shadows the field.
     */
    private void saveQrCode() {
        View contentView = this.contentView.findViewById(R.id.qrcode_layout);
        contentView.setDrawingCacheEnabled(true);
        Bitmap bitmap = contentView.getDrawingCache();
        File image = ImageStorage.saveVodImage(context, bitmap);
        // The drawing-cache bitmap belongs to the view, so it is written to storage before the
        // cache is disabled and destroyed.
        contentView.setDrawingCacheEnabled(false);
        contentView.destroyDrawingCache();
        // ImageStorage returns null when writing fails, which is shown as a toast instead of a
        // gallery insert.
        if (image != null) {
            MediaSaveUtils.saveToGallery(context, image, MediaSaveUtils.TYPE_IMAGE);
        } else {
            ToastUtils.showToast(context.getString(R.string.eshop_tip13));
        }
        // The dialog closes whether or not the save succeeded.
        dismiss();
    }

    public void showDialog() {
        // A finishing activity is skipped, because showing a dialog there would attach a window to
        // a closing activity.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
        // Sizing comes after show(), because window setup and onCreate happen during show(), and
        // earlier layout changes would be applied to a window not yet configured.
        DialogUtils.setDialogLayout(this, context, DensityUtils.dp2px(context, 250f), Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.save_tv:
                saveQrCode();
                break;
            case R.id.close_btn:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set to fill the window; the final size comes from the DialogUtils call in
        // showDialog.
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }
}
