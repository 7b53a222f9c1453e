/*
 * Shows a statement page in a WebView, picking the Chinese or English URL by locale, and gates
 * moving on behind a checkbox. The "isAgree" intent extra sets agreed, which hides the bottom
 * layout, skips the tips dialog and lets the back key close the screen. Ticking the box recolours
 * the next button. Pressing next while ticked builds a DailyConfig and opens either interest
 * selection or the main screen, then finishes.
 */
package com.calberio.ai.account;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.DailyConfig;
import com.calberio.ai.daily.DailyInterestSelectActivity;
import com.calberio.ai.widget.TipsDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.RequestParams;

public class LimitedActivity extends BaseActivity {
    WebView webView;
    boolean agreed = false;

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // 点击的是返回键
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP ) {
            // Back first walks the web history; with none left it closes only when already agreed,
            // so a user who has not agreed cannot leave with the back key.
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                if(agreed) finish();
            }
        }
        // Back key events are consumed, so the system back action never runs here.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) return true;
        return super.dispatchKeyEvent( event );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_confirm_tnc);
        // Read before initView, which checks agreed when deciding on the dialog.
        agreed = getIntent().getBooleanExtra("isAgree", false);
        if (agreed) findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        initView();
    }

    protected void initView() {
        // The dialog appears only for user type 2 when the statement has not been agreed yet.
        if (RequestParams.getInstance(this).getUserType() == 2 && !agreed) {
            TipsDialog tipsDialog = new TipsDialog(LimitedActivity.this, 4, null, null);
            tipsDialog.showDialog();
        }
        findViewById(R.id.btn_left).setVisibility(View.GONE);
        TextView title = (TextView)findViewById(R.id.navbar_top_title);
        title.setText(getString(R.string.calberio_report_statement));
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
       if (RequestParams.isChineseLocale(this))
           webView.loadUrl(AppConfig.stateUrl);
       else
           webView.loadUrl(AppConfig.stateEnUrl);
        CheckBox bottomBox = (CheckBox)findViewById(R.id.bottom_check);
        bottomBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The colour is only visual; the next handler checks the box state again before
                // going on.
                if (b) findViewById(R.id.next_btn).setBackgroundResource(R.drawable.btn_green_selector);
                else findViewById(R.id.next_btn).setBackgroundColor(Color.parseColor("#cccccc"));
            }
        });
    }

    /**
     * Handles the check row and the next button; other view ids do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggling here fires the checked listener, so tapping the row also restyles the next
            // button.
            case R.id.check_layout:
                CheckBox bottomBox = (CheckBox)findViewById(R.id.bottom_check);
                bottomBox.setChecked(!bottomBox.isChecked());
                break;
            case R.id.next_btn:
                if (((CheckBox)findViewById(R.id.bottom_check)).isChecked()) {
                    DailyConfig config = RequestParams.getInstance(LimitedActivity.this).buildDailyConfig();
                    // Interest selection opens only when there is a daily or daily-interest entry
                    // but no tags, e.g. hasDaily true and hasTags false; with hasTags true it
                    // falls through to the main screen.
                    if (config.isHasDaily() || config.isHasDailyInterested()) {
                        if (!config.isHasTags()) {
                            startActivity(DailyInterestSelectActivity.createLimitedIntent(context, true));
                            finish();
                            // Leaves the switch so the main-screen start below is skipped.
                            break;
                        }
                    }
                    startActivity(new Intent(LimitedActivity.this, MainActivity.class));
                    finish();
                }
                break;
        }
    }
}
