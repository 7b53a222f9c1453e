/*
 * Shows one library book's details, fetched by the id passed in the launching Intent, and lets the
 * user favorite, reserve, renew or report the book lost. onCreate builds the views and pager, then
 * loadDetail sends a detail request with this activity as the callback; onResult2 stores the
 * returned JSON in bookDetail, and bindDetail turns it into text, the cover image and boolean
 * flags that choose which buttons show. Each action shows the loading dialog and sends a request
 * whose flag is the inverse of the current state. Once a response arrives, onResult2 reloads the
 * detail so the screen reflects the new state.
 */
package com.calberio.ai.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.library.fragment.BookDataFragment;
import com.calberio.ai.library.widget.LibResonDialog;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import com.utils.DensityUtils;

public class BookDetailActivity extends BaseActivity implements View.OnClickListener {

    private ScrollViewPager viewPager;
    private XTabLayout tabLayout;
    String[] tabNames;
    private List<String> tabTitles;
    private ArrayList<Fragment> fragments;
    /**
     * Comes from the "id" Intent extra and is sent unchanged in the detail, favorite and reserve
     * requests.
     */
    private String bookId;
    /**
     * Shown before every request and dismissed at the top of onResult2, so each request shows it
     * until its result arrives.
     */
    LoadingDialog requestLoadingDialog;
    /**
     * 图书详情model
     */
    private JSONObject bookDetail;
    private ImageView coverImg;
    private TextView bookNameTv, tagTv, introTv, authorTv, publisherTv;
    private LinearLayout borrowLayout;
    private TextView reserveTv, reportLostTv,renewTv,borrowStatusTv;
    /**
     * These flags are written only in bindDetail from the latest detail JSON, and the click
     * handlers read them to decide whether a request applies or cancels.
     */
    private boolean isReserved, isBorrowed, canRenew, canReportLost, isReservable;
    private BookDataFragment bookInfoFragment;
    private ImageView favoriteImg;
    private boolean isFavorite;
    private void readIntentId() {
        bookId = getIntent().getStringExtra("id");
    }

    /**
     * Builds a pager with a single page whose title is the first entry of the string array, so
     * that array must not be empty. tabTitles and fragments are parallel lists that the adapter
     * reads by the same index.
     */
    private void initTabs() {
        tabLayout = (XTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ScrollViewPager) findViewById(R.id.viewPager);
        tabNames = getResources().getStringArray(R.array.lib_tab_book_detail);
        tabTitles = new ArrayList<>();
        tabTitles.add(tabNames[0]);

        bookInfoFragment = new BookDataFragment();
        fragments = new ArrayList<>();
        fragments.add(bookInfoFragment);
        viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the borrow action bar and hides the comment bar; any other page
                // swaps them.
                if (position == 0) {
                    findViewById(R.id.borrow_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.commend_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.borrow_layout).setVisibility(View.GONE);
                    findViewById(R.id.commend_layout).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 申请挂失或者取消挂失
     *
     * @param reason 申请挂失时的理由
     */
    private void borrowBook(String reason) {
        // An empty reason while no loss report is pending means the user submitted the reason
        // dialog blank, so only a tip is shown and no request is sent. When canReportLost is true
        // the empty reason passes this check, because cancelling needs no reason.
        if (TextUtils.isEmpty(reason) && !canReportLost) {//第一次申请丢失提示弹框
            openNoticeLink(getString(R.string.lib_tips6));
            return;
        }
        requestLoadingDialog.show();
        // Sends the id of the current borrow record, or "" when the detail has no userBorrow
        // object. The flag is the inverse of canReportLost: false gives 1 (apply for loss), true
        // gives 0 (cancel the pending report).
        HashMap<String, Object> map = RequestParams.applyLostParams((bookDetail.optJSONObject("userBorrow") != null) ?
                        bookDetail.optJSONObject("userBorrow").optString("id") : "",
                (!canReportLost ? 1 : 0), reason);
        RequestParams.getInstance(this).request(map, this);
    }

    private void renewBook() {
        requestLoadingDialog.show();
        // Same shape as the loss request: the borrow record id (or ""), and 1 to apply for renewal
        // when canRenew is false, 0 to cancel when it is true.
        HashMap<String, Object> map = RequestParams.applyRenewParams((bookDetail.optJSONObject("userBorrow") != null) ?
                bookDetail.optJSONObject("userBorrow").optString("id") : "", (!canRenew ? 1 : 0));
        RequestParams.getInstance(this).request(map, this);
    }

    /**
     * 收藏或者取消收藏图书
     */
    private void toggleFavorite() {
        requestLoadingDialog.show();
        // Sends 1 to add the book to favorites when isFavorite is false and 0 to remove it when
        // true. The icon changes only after the detail reloads in onResult2.
        HashMap<String, Object> map = RequestParams.favoriteParams(bookId, (!isFavorite ? 1 : 0));
        RequestParams.getInstance(this).request(map, this);
    }

    /**
     * 预约或者取消预约
     */
    private void reserveBook() {
        // The confirmation text depends on isReserved. The request is sent only if the user
        // confirms; cancel does nothing.
        showMessageDialog(isReserved ? getString(R.string.lib_tips4) : getString(R.string.lib_tips3), new MsgDialog.ConfirmListener() {
            @Override
            public void onClick() {
                requestLoadingDialog.show();
                // 1 reserves when not yet reserved, 0 cancels an existing reservation.
                HashMap<String, Object> map = RequestParams.reserveParams(bookId, (!isReserved ? 1 : 0));
                RequestParams.getInstance(context).request(map, BookDetailActivity.this);
            }
        }, new MsgDialog.CancelListener() {
            @Override
            public void onClick() {

            }
        });

    }

    /**
     * 加载图书详情数据
     */
    private void loadDetail(){
        // Used for the first load and again after every successful action, so bindDetail always
        // works from fresh server state.
        requestLoadingDialog.show();
        HashMap<String, Object> map = RequestParams.detailParams(bookId);
        RequestParams.getInstance(this).request(map, this);
    }

    private void bindDetail() {
        bookNameTv.setText(bookDetail.optString("name"));
        if (context != null) {
            // Loads the cover cropped with 8dp rounded corners. It shows a grey rounded
            // placeholder while loading and bg_books_null on failure, and caches both source and
            // transformed images on disk. The load is skipped when context is null.
            Glide.with(coverImg).load(bookDetail.optString("coverUrl")).centerCrop().apply(
                    new RequestOptions()
                            .transform(new CenterCrop(),
                                    new RoundedCorners(DensityUtils.dpToPx(context, 8f)))).placeholder(DrawableUtils.roundRectDrawable(context, Color.parseColor("#DEDEDE"), 8))
                    .error(R.drawable.bg_books_null).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImg);
        }
        JSONObject tagDate;
        // Prefers parentClassification whenever that key exists. If the key holds something other
        // than an object, optJSONObject yields null and the tag is hidden without falling back to
        // classification.
        if (bookDetail.has("parentClassification")) {
            tagDate = bookDetail.optJSONObject("parentClassification");
        } else {
            tagDate = bookDetail.optJSONObject("classification");
        }
        if (tagDate != null) {
            tagTv.setVisibility(View.VISIBLE);
            String name = tagDate.optString("name");
            String fontColor = tagDate.optString("fontColor");
            String backgroundColor = tagDate.optString("backgroundColor");
            // Color.parseColor throws IllegalArgumentException for a missing or malformed color
            // string. Because setText runs first, the name still appears when the colors fail, and
            // only the styling is skipped.
            try {
                tagTv.setText(name);
                tagTv.setTextColor(Color.parseColor(fontColor));
                tagTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor(backgroundColor), 50));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tagTv.setVisibility(View.INVISIBLE);
        }
        introTv.setText(bookDetail.optString("intro"));
        // Author and publisher are shown with localized label prefixes; the publisher value goes
        // on a new line below its label.
        authorTv.setText(getString(R.string.lib_author) + bookDetail.optString("author"));
        publisherTv.setText(getString(R.string.lib_publish) + "\n" + bookDetail.optString("publisher"));
        bookInfoFragment.setBookData(bookDetail);

        // optInt returns 0 for a missing or non-numeric key, so any absent flag reads as false
        // here and in the lines below.
        isFavorite = bookDetail.optInt("favorite") == 1;
        updateFavoriteIcon();
        //预约按钮状态
        isReservable = bookDetail.optInt("reservable") == 1;
        isReserved = bookDetail.optInt("isReserve") == 1;
        // The presence of a userBorrow object, not a numeric flag, decides whether the book counts
        // as borrowed by this user.
        isBorrowed = bookDetail.optJSONObject("userBorrow") != null;//UserBorrow有值：已经借阅该图书
        canRenew = bookDetail.optInt("isApplyRenew") == 1;//申请续借状态
        canReportLost = bookDetail.optInt("isApplyLost") == 1;//申请挂失状态
        borrowLayout.setVisibility(View.VISIBLE);
        // A borrowed book hides reserve and shows the status label plus renew and report-lost
        // buttons. A book that is not borrowed shows only the reserve button.
        if (isBorrowed) {
            reserveTv.setVisibility(View.GONE);//没有借阅，才显示预约按钮
            borrowStatusTv.setVisibility(View.VISIBLE);
            borrowStatusTv.setText("• " + getString(R.string.lib_borrow_ing));//借阅中 状态一直显示
            borrowStatusTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.WHITE, 50));
            reportLostTv.setVisibility(View.VISIBLE);
            renewTv.setVisibility(View.VISIBLE);
            // When a renewal application is pending, the button offers cancellation in grey;
            // otherwise it offers applying in blue.
            if (canRenew) {
                renewTv.setText(R.string.lib_cancel_renew);
                renewTv.setTextColor(Color.parseColor("#646464"));
                renewTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor("#EDEDED"), 50));
            } else {
                renewTv.setText(R.string.lib_apply_renew);
                renewTv.setTextColor(Color.parseColor("#FFFFFF"));
                renewTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor("#1C84EC"), 50));
            }
            if (canReportLost) {
                reportLostTv.setText(R.string.lib_cancel_lost);
            } else {
                reportLostTv.setText(R.string.lib_apply_lost);
            }
            reportLostTv.setTextColor(Color.parseColor("#646464"));
            reportLostTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor("#EDEDED"), 50));
        } else {
            reportLostTv.setVisibility(View.GONE);
            renewTv.setVisibility(View.GONE);
            borrowStatusTv.setVisibility(View.GONE);
            reserveTv.setVisibility(View.VISIBLE);
            if (isReserved) {
                reserveTv.setText(R.string.lib_reserve_cancel);
                reserveTv.setTextColor(Color.parseColor("#FFFFFF"));
                reserveTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor("#1C84EC"), 50));
            } else {
                // Only a reservable book keeps a click listener. An unreservable one gets a null
                // listener, so the grey "not reservable" label ignores taps.
                if (isReservable) {
                    reserveTv.setText(R.string.lib_reserve_fast);
                    reserveTv.setTextColor(Color.parseColor("#FFFFFF"));
                    reserveTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor("#1C84EC"), 50));
                    reserveTv.setOnClickListener(this);
                } else {
                    reserveTv.setText(R.string.lib_reserve_not);
                    reserveTv.setTextColor(Color.parseColor("#646464"));
                    reserveTv.setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor("#EDEDED"), 50));
                    reserveTv.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * 更新收藏按钮icon状态
     */
    private void updateFavoriteIcon() {
        // Called from bindDetail, so the star follows the server's favorite value rather than the
        // local tap.
        if (isFavorite) {
            favoriteImg.setImageResource(R.drawable.comment_form_quest_star_on);
        } else {
            favoriteImg.setImageResource(R.drawable.comment_form_quest_star_off);
        }
    }

    /**
     * 申请原因理由弹框
     */
    private void showReasonDialog() {
        // The dialog hands the typed text to borrowBook. If the user leaves it blank, borrowBook
        // shows a tip instead of sending a request.
        final LibResonDialog dialog = new LibResonDialog(this);
        dialog.setConfirmListener(new LibResonDialog.ResonConfirmListener() {
            @Override
            public void onClick(String msg) {
                dialog.dismiss();
                borrowBook(msg);
            }
        });
        dialog.showCentered();
    }

    /**
     * requestLoadingDialog is created here before anything else, because loadDetail and every
     * action method call show() on it.
     */
    private void initView() {
        //for request event
        requestLoadingDialog = new LoadingDialog(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.commend_tv).setOnClickListener(this);
        findViewById(R.id.author_layout).setBackground(DrawableUtils.roundRectDrawable(context, Color.parseColor("#F5FCE8"), 8));
        bookNameTv = (TextView) findViewById(R.id.book_name_tv);
        coverImg = (ImageView) findViewById(R.id.cover_img);
        tagTv = (TextView) findViewById(R.id.tag_tv);
        introTv = (TextView) findViewById(R.id.desc_tv);
        authorTv = (TextView) findViewById(R.id.author_tv);
        publisherTv = (TextView) findViewById(R.id.publish_tv);
        borrowLayout = (LinearLayout) findViewById(R.id.borrow_layout);
        reserveTv = (TextView) findViewById(R.id.reserve_tv);
        // This listener is the default. bindDetail may later clear or reset it depending on
        // whether the book is reservable.
        reserveTv.setOnClickListener(this);
        //挂失
        reportLostTv = (TextView) findViewById(R.id.report_lost_tv);
        reportLostTv.setOnClickListener(this);
        //续借
        renewTv = (TextView) findViewById(R.id.renew_tv);
        renewTv.setOnClickListener(this);
        borrowStatusTv = (TextView) findViewById(R.id.borrow_status_tv);
        favoriteImg = (ImageView) findViewById(R.id.favorite_img);
        favoriteImg.setOnClickListener(this);
        initTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters. bookId must be read and requestLoadingDialog created before loadDetail uses
        // both.
        setContentView(R.layout.activity_book_detail);
        setTopPaddingHeight(Color.parseColor("#E6F3AF"));
        readIntentId();
        initView();
        loadDetail();
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // Dismissed before any branch, so the dialog also closes on errors and on unhandled task
        // types.
        requestLoadingDialog.dismiss();
        // A failed request arrives as an Error object. Its message is shown, and no state is
        // changed or reloaded.
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        // dataObj stays null when the result is not a JSONObject.
        JSONObject dataObj = null;
        if (result instanceof JSONObject) {
            dataObj = (JSONObject) result;
        }
        switch (type) {
            case TaskType_library_Detail:
                bookDetail = dataObj;
                bindDetail();
                break;
            // Reserve and favorite results reload immediately. Renewal and loss results first show
            // a notice, and reload only when the user confirms it.
            case TaskType_Library_Reserve:
                loadDetail();
                break;
            case TaskType_Library_Apply_Renew:
                showMessageDialog(getString(R.string.lib_tips5), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        loadDetail();
                    }
                },null);
                break;
            case TaskType_Library_Apply_Lost:
                showMessageDialog(getString(R.string.lib_tips7), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        loadDetail();
                    }
                },null);
                break;
            case TaskType_Library_Favorite:
                loadDetail();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.commend_tv:
                startActivity(new Intent(context, CommentLibAddActivity.class));
                break;
            case R.id.favorite_img://收藏
                toggleFavorite();
                break;
            case R.id.renew_tv:
                renewBook();
                break;
            case R.id.report_lost_tv:
                // With no pending loss report, the user is first asked for a reason. With one
                // pending, the report is cancelled straight away, using an empty reason.
                if (!canReportLost) {//申请挂失
                    showReasonDialog();
                } else {
                    borrowBook("");
                }
                break;
            case R.id.reserve_tv:
                reserveBook();
                break;
        }
    }

    /**
     * tablayout adapter
     */
    public class DetailPagerAdapter extends FragmentPagerAdapter {

        /**
         * Serves pages from the activity's fragments and tabTitles lists, so the page count and
         * titles always match those lists.
         */
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * This overload takes the legacy View container. It adds the fragment's existing view to
         * the pager and returns the fragment as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

    }
}
