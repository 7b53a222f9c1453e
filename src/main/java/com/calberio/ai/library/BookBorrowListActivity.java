/*
 * Shows a list of scanned books handed in through the intent as a JSON string and submits the
 * checked ones as either a borrow (scanType 0) or a return (scanType 1). onCreate reads the extras
 * before building the views, because initView needs bookArray and scanType for the title count and
 * the button text. Submitting collects the ids of items whose isCheck is true, shows a loading
 * dialog and starts a RequestParams task whose reply comes back through onResult2. The close
 * button, the back key and a confirmed success all leave through finishWithResult, which returns
 * the book array and an isFinish flag to the caller.
 */
package com.calberio.ai.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.library.adapter.BookBorrowListAdapter;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookBorrowListActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleTv;
    private ImageView closeImg;
    private TextView submitTv;
    private ListView listView;
    private BookBorrowListAdapter adapter;
    /**
     * Passed to the adapter as its data; the isCheck flags on its items are read only when the
     * user submits.
     */
    private JSONArray bookArray;
    private String userId;
    /**
     * Defaults to 0 when the extra is absent; a value other than 0 or 1 leaves the title and
     * button text unset and makes submit do nothing.
     */
    private int scanType;

    private void initView() {
        titleTv = (TextView) findViewById(R.id.title_tv);
        closeImg = (ImageView) findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
        submitTv = (TextView) findViewById(R.id.submit_tv);
        submitTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 100));
        submitTv.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new BookBorrowListAdapter(this);
        listView.setAdapter(adapter);

        // Stays 0 when bookArray is null, so the title then ends in "(0)".
        int length = 0;
        if (bookArray != null) {
            length = bookArray.length();
        }
        // With 3 books in borrow mode the title is the borrow-list string followed by "(3)".
        if (scanType == 0) {
            titleTv.setText(getString(R.string.lib_borrow_list) + "(" + length + ")");
            submitTv.setText(R.string.lib_borrow_confirm);
        } else if (scanType == 1) {
            titleTv.setText(getString(R.string.lib_return_list) + "(" + length + ")");
            submitTv.setText(R.string.lib_return_confirm);
        }
        adapter.setData(bookArray);
    }

    private void readIntentExtras() {
        // Any exception, such as a malformed bookArray string, skips the reads after it, leaving
        // userId null and scanType 0.
        try {
            bookArray = new JSONArray(getIntent().getStringExtra("bookArray"));
            userId = getIntent().getStringExtra("userId");
            scanType = getIntent().getIntExtra("scanType", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the borrow request from the stockId of each checked book, together with userId.
     */
    private void submitBorrowBooks() {
        JSONArray dataArray = new JSONArray();
        if (bookArray != null) {
            for (int i = 0; i < bookArray.length(); i++) {
                if (bookArray.optJSONObject(i).optBoolean("isCheck")) {
                    dataArray.put(bookArray.optJSONObject(i).optInt("stockId"));
                }
            }
        }
        // With nothing checked, a notice is shown and no request or loading dialog is started.
        if (dataArray.length() == 0) {
            openNoticeLink(getString(R.string.lib_tips1));
            return;
        }
        // This dialog stays open until onResult2 removes it.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> map = RequestParams.createLibraryBorrowParams(userId, dataArray.toString());
        RequestParams.getInstance(this).startTask(map, this);
    }

    /**
     * The return request takes each checked book's id instead of stockId, and it sends no userId.
     */
    private void submitReturnBooks() {
        JSONArray dataArray = new JSONArray();
        if (bookArray != null) {
            for (int i = 0; i < bookArray.length(); i++) {
                if (bookArray.optJSONObject(i).optBoolean("isCheck")) {
                    dataArray.put(bookArray.optJSONObject(i).optInt("id"));
                }
            }
        }
        if (dataArray.length() == 0) {
            openNoticeLink(getString(R.string.lib_tips2));
            return;
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> map = RequestParams.returnBookParams(dataArray.toString());
        RequestParams.getInstance(this).startTask(map, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // This closes the dialog opened by showLoading in both submit paths.
        removeDialog(DIALOG_LOADING);
        // On an error the message is shown and the screen stays open, so the user can change the
        // selection and submit again.
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        JSONObject resultObj = result instanceof JSONObject ? ((JSONObject) result) : null;
        // Both success types show the same confirmation, and the screen closes with isFinish true
        // only after the user confirms it.
        switch (taskType) {
            case TaskType_Library_Teacher_Borrow:
            case TaskType_Library_Teacher_Return_Book:
                showMessageDialog(getString(R.string.lib_submit_tip), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        finishWithResult(true);
                    }
                }, null);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handling the back key on key-down and consuming it means the caller gets the book array
        // with isFinish false instead of a plain cancelled result.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithResult(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_img:
                finishWithResult(false);
                break;
            case R.id.submit_tv:
                if (scanType == 0) {
                    submitBorrowBooks();
                } else if (scanType == 1) {
                    submitReturnBooks();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_borrow_list);
        readIntentExtras();
        initView();
    }

    /**
     * The result code is RESULT_OK even when the user closes the screen; the caller tells the
     * cases apart by isFinish. The array is returned as a string, with its current isCheck flags,
     * and is left out when bookArray is null.
     */
    public void finishWithResult(boolean isFinish) {
        Intent intent = new Intent();
        if (bookArray != null) {
            intent.putExtra("dataArray", bookArray.toString());
        }
        intent.putExtra("isFinish", isFinish);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
