/*
 * Hosts the payment screen: a tab bar over a pager of fragments whose set depends on the user type
 * and the isGoods extra. It also relays results of activities started from here or by its pages.
 * onCreate builds the fragment list, then initView wires the title, buttons, tabs and pager, with
 * tab clicks and page changes each updating the other. Payment, passcode and new-intent outcomes
 * go to whichever listener was last set through the setters. The back key and the left button
 * share a one-time first-payment dialog tracked in the stored FirstUse flags.
 */
package com.calberio.ai.Payment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.Payment.coupon.CouponGroupFragment;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.biometrics.VerifyLockActivity;
import com.qualevia.tapngosdk.b_2;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import com.utils.Logger;
import com.utils.DensityUtils;

import java.util.ArrayList;

public class PaymentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes matched in onActivityResult; REQUEST_MANAGE also doubles as the result code
     * the manage screen must return, and REQUEST_VERIFY pairs with the lock screen started from
     * onNewIntent.
     */
    private static final int REQUEST_PAYMENT = 100;
    private static final int REQUEST_MANAGE = 101;
    private static final int REQUEST_VERIFY = 102;
    private static final int REQUEST_PASSCODE = 104;

    ScrollViewPager viewPager;
    TabBarView tabBar;
    /**
     * Each listener slot holds one listener: a later setter call replaces the earlier one, and
     * while a slot is null the matching result is dropped.
     */
    private PaymentResultListener paymentListener;
    private VerifyResultListener verifyListener;
    /**
     * Last intent received by onNewIntent without a currentItem extra, held while the lock screen
     * may run so deliverPendingIntent can pass it on afterwards.
     */
    private Intent pendingIntent;
    private IntentListener intentListener;
    /**
     * Read from the isGoods extra in onCreate before the fragments and titles are built; false
     * when the extra is absent.
     */
    private boolean isGoods;


    /**
     * Receives the REQUEST_PAYMENT outcome: success when the b_2 wrapper's e() is "0", failure
     * otherwise or when the result code was not RESULT_OK.
     */
    interface PaymentResultListener {
        void onPaymentSuccess(b_2 result);

        void onPaymentFail(b_2 result);
    }

    /**
     * Called for REQUEST_PASSCODE results; only RESULT_OK and RESULT_CANCELED reach it.
     */
    interface VerifyResultListener {
        void onVerifySuccess();

        void onVerifyCancel();
    }

    /**
     * Receives intents that arrive through onNewIntent once any lock check is done.
     */
    interface IntentListener {
        void deliver(Intent intent);
    }

    /**
     * Pager pages in order, either four (pending, coupons, records, service) or two (pending,
     * records) when userType is 1 and isGoods is false; every fragments.size() == 4 check uses
     * this to map page positions.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Must run after onCreate has filled fragments, because the adapter and the starting page both
     * read the list. Title: user type 3 or an isGoods launch gets payment_title, any other user
     * gets the teacher title.
     */
    private void initView() {
        int iUserType = RequestParams.getInstance(this).getUserType();
        if (iUserType == 3) {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_title));
        } else {
            if (isGoods) {
                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.payment_title));
            } else {
                ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.payment_teacher_title);
            }
        }

        findViewById(R.id.img_card).setOnClickListener(this);
        findViewById(R.id.img_menu).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        initTabs();

        viewPager = (ScrollViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PaymentPagerAdapter(getSupportFragmentManager()));
        // Keeps the tab bar in step when the page changes; tab clicks drive the pager from
        // initTabs.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabBar.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The currentItem extra is honoured only in the four-page layout, e.g. currentItem 3 opens
        // the service page; the two-page layout always starts at page 0.
        if (fragments.size() == 4) {
            viewPager.setCurrentItem(getIntent().getIntExtra("currentItem", 0));
        } else {
            viewPager.setCurrentItem(0);
        }
        viewPager.setScrollble(false);
    }

    /**
     * Passes the held intent to the listener if there is one, then makes it the activity's current
     * intent so later getIntent calls see it; with no listener the intent is still stored.
     */
    private void deliverPendingIntent() {
        if (intentListener != null) {
            intentListener.deliver(pendingIntent);
        }
        setIntent(pendingIntent);
    }



    /**
     * Uses the same userType and isGoods test as onCreate: the teacher_pay labels only for
     * userType 1 without isGoods, payment_tab_names otherwise.
     */
    private void initTabs() {
        String[] tabNames;
        if (userType == 1) {
            if (isGoods) {
                tabNames = getResources().getStringArray(R.array.payment_tab_names);
            } else {
                tabNames = getResources().getStringArray(R.array.teacher_pay_tab_names);
            }
        } else {
            tabNames = getResources().getStringArray(R.array.payment_tab_names);
        }

        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        // Copied to a final local so the anonymous adapter can read it.
        final String[] finalTabNames = tabNames;
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int position, View v) {
                return createTabView(position, v, false);
            }

            @Override
            public View getSelectedView(int position, View v) {
                return createTabView(position, v, true);
            }

            // Reuses the passed view when there is one; selected shows the underline and
            // payment_item_color text, normal hides the underline while keeping its space and uses
            // a fixed text colour.
            public View createTabView(int position, View v, boolean selected) {
                if (v == null) {
                    v = View.inflate(PaymentActivity.this, R.layout.tabcell_daily_main, null);
                }
                TextView tvName = (TextView) ViewHolderUtil.get(v, R.id.tv_name);
                tvName.setText(finalTabNames[position]);
                View lineView = ViewHolderUtil.get(v, R.id.view_line);
                if (selected) {
                    lineView.setVisibility(View.VISIBLE);
                    tvName.setTextColor(getResources().getColor(R.color.payment_item_color));

                } else {
                    lineView.setVisibility(View.INVISIBLE);
                    tvName.setTextColor(Color.parseColor("#262626"));
                }
                return v;
            }

            @Override
            public void onTabStateChanged(View v, boolean selected) {
            }

            @Override
            public int getCount() {
                return finalTabNames.length;
            }
        });
        // Tab clicks move the pager, whose page listener then calls selectTab in turn.
        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });

        // Highlights the first tab to start; initView may then move the pager to another page.
        tabBar.selectTab(0);
    }

    /**
     * Clears the loading dialog after each API task result and shows the message when the result
     * is an Error.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
        }

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The stored first-use flags for the logged-in user are read on every key event, not only
        // on back.
        FirstUse firstUse = new AppPreferenceStore().getFirstUse(this, RequestParams.getInstance(this).getLoginUserId());
        // Only the back key's down event is handled; other events, including back's up event, go
        // to the base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // On the first back press, shows the dialog, clears and saves the flag and consumes
            // the event, so the dialog's button does the finishing; later presses finish at once
            // and still pass the event on.
            if (firstUse.firstPayment) {
                showFirstPaymentDialog();
                firstUse.firstPayment = false;
                new AppPreferenceStore().saveFirstUse(this, firstUse);
                return true;
            }else {
                finish();
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK result is wrapped from its data and judged by e(): "0" is success, anything
        // else or null is failure. Any other result code becomes a failure built from a fixed code
        // string, without the data.
        if (requestCode == REQUEST_PAYMENT) {
            if (resultCode == RESULT_OK) {
                b_2 payMentResult = new b_2(data, this);
                if (payMentResult.e() != null && payMentResult.e().equals("0")) {
                    Logger.debug("onPaymentSuccess, result code:" + payMentResult.e());
                    if (paymentListener != null) {
                        paymentListener.onPaymentSuccess(payMentResult);
                    }
                } else {
                    Logger.debug("onPaymentFail, result code:" + payMentResult.e());
                    if (paymentListener != null) {
                        paymentListener.onPaymentFail(payMentResult);
                    }
                }
            } else {
                b_2 payMentResult = new b_2("SA998", this);
                if (paymentListener != null) {
                    paymentListener.onPaymentFail(payMentResult);
                }
            }
        } else if (requestCode == REQUEST_MANAGE && resultCode == REQUEST_MANAGE) {
            if (data.getBooleanExtra("giveCoupon", false)) {
                if (viewPager != null) {
                    if (fragments.size() == 4) {
                        viewPager.setCurrentItem(1);
                    } else {
                        return;
                    }
                }
            }
        } else if (requestCode == REQUEST_VERIFY) {
            deliverPendingIntent();

        } else if (requestCode == REQUEST_PASSCODE) {
            // Result codes other than OK and CANCELED are ignored.
            if (resultCode == RESULT_OK) {
                if (verifyListener != null) {
                    verifyListener.onVerifySuccess();
                }
            }
            if (resultCode == RESULT_CANCELED) {
                if (verifyListener != null) {
                    verifyListener.onVerifyCancel();
                }
            }
        }

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_card:
                startActivity(new Intent(this, BankCardActivity.class));
                break;
            // Started for a result so a coupon hand-out can switch the pager; see
            // onActivityResult.
            case R.id.img_menu:
                startActivityForResult(new Intent(this, PaymentManageActivity.class), REQUEST_MANAGE);

                break;
            // Same first-use logic as a back press: the first time shows the dialog instead of
            // leaving.
            case R.id.btn_left:
                FirstUse firstUse = new AppPreferenceStore().getFirstUse(this, RequestParams.getInstance(this).getLoginUserId());
                if (firstUse.firstPayment) {
                    showFirstPaymentDialog();
                    firstUse.firstPayment = false;
                    new AppPreferenceStore().saveFirstUse(this, firstUse);
                } else {
                    finish();
                }
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans instead of resizing for the keyboard and keeps it hidden on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.acivity_payment);
        int color = Color.parseColor("#64A5F4");
        setTopPaddingHeight(color);
        trackEvent("", "", "enter_calberio_pay", "");
        isGoods = getIntent().getBooleanExtra("isGoods", false);
        PaymentFragment fragment1 = new PaymentFragment();
        fragment1.setPaymentType(PaymentFragment.PaymentType.Type_Pending);
        fragments.add(fragment1);
        // Coupons and service pages are added for users other than type 1, or for type 1 with
        // isGoods set; e.g. userType 1 without isGoods yields [pending, records].
        if (userType != 1) {
            CouponGroupFragment fragment2 = new CouponGroupFragment();
            fragments.add(fragment2);
        } else if (isGoods) {
            CouponGroupFragment fragment2 = new CouponGroupFragment();
            fragments.add(fragment2);
        }
        PaymentFragment fragment3 = new PaymentFragment();
        fragment3.setPaymentType(PaymentFragment.PaymentType.Type_Record);
        fragments.add(fragment3);
        if (userType != 1) {
            RequestParams.getInstance(this).loadUserInfo();
            PaymentFragment fragment4 = new PaymentFragment();
            fragment4.setPaymentType(PaymentFragment.PaymentType.Type_Service);
            fragments.add(fragment4);
        } else if (isGoods) {
            RequestParams.getInstance(this).loadUserInfo();
            PaymentFragment fragment4 = new PaymentFragment();
            fragment4.setPaymentType(PaymentFragment.PaymentType.Type_Service);
            fragments.add(fragment4);
        }

        // Runs last because it needs the complete fragment list.
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A nonzero currentItem only switches pages and is not delivered to the listener; zero or
        // a missing extra takes the delivery path.
        if (intent.getIntExtra("currentItem", 0) != 0) {
            if (viewPager != null) {
                if (fragments.size() == 4) {
                    viewPager.setCurrentItem(intent.getIntExtra("currentItem", 0));
                } else {
                    viewPager.setCurrentItem(0);
                }
            }
            return;
        } else {
            pendingIntent = intent;
            AppPreferenceStore store = new AppPreferenceStore();
            if (store.getCurrentVerifyBean(this).isStartUp()) {
                // && binds tighter than ||, so the lock screen runs when an ad was shown, or when
                // a last active time is recorded and the session has expired; otherwise the intent
                // is delivered at once.
                if (CalberioApp.isAdvertiseShown || CalberioApp.lastActiveTime != 0 && CalberioApp.isSessionExpired()) {
                    startActivityForResult(new Intent(context, VerifyLockActivity.class), REQUEST_VERIFY);
                } else {
                    deliverPendingIntent();
                }
                // Reset in both cases so the next check starts with no recorded active time.
                CalberioApp.lastActiveTime = 0L;
            } else {
                deliverPendingIntent();
            }
        }
    }

    /**
     * The record page index depends on the layout: 2 with four pages, 1 with the two-page layout;
     * nothing happens before initView has set the pager.
     */
    public void selectRecordTab() {
        if (viewPager != null) {
            if (fragments.size() == 4) {
                viewPager.setCurrentItem(2);
            } else {
                viewPager.setCurrentItem(1);
            }
        }
    }


    public void setPaymentListener(PaymentResultListener listener) {
        this.paymentListener = listener;
    }

    public void setVerifyListener(VerifyResultListener listener) {
        verifyListener = listener;
    }

    public void setIntentListener(IntentListener listener) {
        this.intentListener = listener;
    }

    /**
     * Serves the activity's fragments list by position, so page count and order follow onCreate.
     */
    public class PaymentPagerAdapter extends FragmentPagerAdapter {
        public PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position > fragments.size()) {
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Pages carry no titles; labels come from the tab bar.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());

            return fragments.get(position);
        }
    }



    /**
     * Shows the one-time notice about where order details can be found, with Chinese or English
     * text chosen by locale on a white rounded background. Tapping outside only dismisses it and
     * leaves the activity open; the submit button dismisses it and finishes.
     */
    public void showFirstPaymentDialog() {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_first_payment, null);
        TextView content_tv = view.findViewById(R.id.content_tv);
        if (RequestParams.isChineseLocale(this)) {
            content_tv.setText(Html.fromHtml("所有訂單詳情可在<br><font color='#f7598f'> 『個人』>『Calberio Pay』 </font>中查看"));
        } else {
            content_tv.setText(Html.fromHtml("All order details can be viewed in<br><font color='#f7598f'> \"Me\" - \"CALBERIO Pay\" </font>"));
        }
        LinearLayout light_layout = view.findViewById(R.id.content_layout);
        Drawable background = DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFFFFF"), 2);
        light_layout.setBackground(background);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Positioned only after show(), passing 280 dp converted to pixels.
        DialogUtils.setDialogPosition(dialog, this, DensityUtils.dpToPx(this, 280.0F), Gravity.CENTER);

        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
    }
}
