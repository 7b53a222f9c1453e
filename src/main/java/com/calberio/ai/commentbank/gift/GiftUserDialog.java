/*
 * Dialog for choosing a class from a picker built from classArray and typing a number, then
 * passing both to a listener. The layout is inflated in the constructor but wired up only in
 * onCreate, which runs on the first show. The dialog cannot be dismissed by touching outside or
 * pressing back, only through its cancel button. Confirm does not dismiss it, so closing after a
 * confirm is left to the listener.
 */
package com.calberio.ai.commentbank.gift;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.R;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GiftUserDialog extends Dialog {
    /**
     * Later cast to Activity for hiding the keyboard, so callers must pass an Activity.
     */
    private Context context;

    private View rootView;
    private TextView classTv;
    private EditText numberEdit;

    private JSONArray classArray;
    /**
     * Stays null until the user picks a class, so a confirm before any pick passes null as
     * classNo.
     */
    private String classValue;
    /**
     * Remembers the last pick so that reopening the picker starts on it; it starts at 0.
     */
    private int selectedIndex = 0;
    private OnConfirmListener listener;

    public GiftUserDialog(@NonNull Context context, JSONArray classArray) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
        this.classArray = classArray;
        rootView = View.inflate(context, R.layout.layout_gift_user_dialog, null);
    }

    private void initViews() {
        classTv = rootView.findViewById(R.id.class_tv);
        numberEdit = rootView.findViewById(R.id.number_edit);
        classTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard from the number field is closed first so it does not cover the
                // picker.
                DialogUtils.hideKeyboard((Activity) context);
                OptionsPickerView pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        // 返回的分别是三个级别的选中位置
                        selectedIndex = options1;
                        classTv.setText(classArray.optJSONObject(options1).optString("name"));
                        classValue = classArray.optJSONObject(options1).optString("value");
                    }
                }).setOutSideCancelable(true).setSelectOptions(selectedIndex).setCancelText(context.getString(R.string.cancel)).setSubmitText(context.getString(R.string.confirm)).build();
                // The picker list is rebuilt from the names on every tap; a null classArray gives
                // an empty list.
                List<String> tableList = new ArrayList<>();
                if (classArray != null) {
                    for (int i = 0; i < classArray.length(); i++) {
                        tableList.add(classArray.optJSONObject(i).optString("name"));
                    }
                }
                pvOptions.setPicker(tableList);
                pvOptions.show();
            }
        });
        rootView.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The number is passed as raw text and may be empty; without a listener,
                    // confirm does nothing.
                    listener.onConfirm(classValue, numberEdit.getText().toString());
                }
            }
        });
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void showCentered() {
        // Showing a dialog on a finishing activity's window is skipped.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
        // Width is 320 dp, applied after show() so that the created window gets the size and
        // centering.
        int width = DensityUtils.dp2px(context, 320.0F);
        DialogUtils.setDialogWindow(this, context, width, Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(rootView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }

    public interface OnConfirmListener {
        void onConfirm(String classNo, String number);
    }
}
