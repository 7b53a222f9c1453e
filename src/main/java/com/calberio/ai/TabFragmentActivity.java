/*
 * Hosts a tab bar whose selection swaps fragments into one container. It also offers first-use
 * tips, an exit confirmation, and forwarding of activity results to the tab fragments. Subclasses
 * fill tabBar, fragments and containerId before calling initTabBar, because the listener reads
 * them on every selection. A tab's fragment is switched in with replace only when it isn't already
 * added, and each index adds one back-stack entry the first time it is shown, tracked in
 * loadedIndexes.
 */
package com.calberio.ai;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calberio.ai.agenda.AgendaFragment;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.daily.VisitorDailySocialFragment;
import com.calberio.ai.diary.DiaryFragment;
import com.calberio.ai.widget.TipsDialog;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TabFragmentActivity extends BaseActivity {
    public static final int DEFAULT_TAB_CODE = 1000;

    protected TabBarView tabBar = null;
    protected FrameLayout container;
    protected FragmentTransaction transaction;
    protected FragmentManager fragmentManager2;
    protected int containerId;
    protected String[] tabTitles;
    protected ArrayList<Integer> tabIconIds;
    protected ArrayList<Integer> selectIconIds;
    protected ArrayList<Integer> unselectIconIds;
    protected ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Indexes whose fragment has been committed at least once; they keep each tab to at most one
     * back-stack entry.
     */
    protected ArrayList<Integer> loadedIndexes = new ArrayList<>();
    protected Fragment currentFragment;
    /**
     * The last tab whose fragment was put in place; the tab bar is reset to it when a selection is
     * refused.
     */
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a manager is already held, one back-stack pop is queued for each fragment it lists,
        // and only then is the support manager stored.
        if (this.fragmentManager2 != null) {
            List<Fragment> fragments = this.fragmentManager2.getFragments();
            if (fragments != null) {
                int count = fragments.size();
                for (int i = 0; i < count; i++) {
                    this.fragmentManager2.popBackStack();
                }
            }
        }
        this.fragmentManager2 = getSupportFragmentManager();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshTabs() {}

    protected void initTabBar() {
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // An index at or beyond the fragment count is ignored.
                if (index < fragments.size()) {
                    // The diary tab is refused with a toast when the user type is not 1 and the
                    // current user's school_status is 2. The selection is then cleared and the
                    // previous tab reselected.
                    if (fragments.get(index) instanceof DiaryFragment && RequestParams.getInstance(TabFragmentActivity.this).getUserType() != 1
                            &&  RequestParams.getInstance(TabFragmentActivity.this).getCurrentUser().optInt("school_status")==2){
                        Toast.makeText(TabFragmentActivity.this, getString(R.string.function_stop_tip), Toast.LENGTH_SHORT).show();
                        tabBar.clearSelection();
                        tabBar.setSelectedPosition(selectedIndex);
                        return;
                    }
                    currentFragment = fragments.get(index);
                    transaction = fragmentManager2.beginTransaction();
                    // Only a fragment that isn't yet added is switched in. Selecting a tab whose
                    // fragment is already attached changes nothing else, including selectedIndex,
                    // though currentFragment has already been reassigned.
                    if (!fragments.get(index).isAdded()) {
                        transaction.replace(containerId, fragments.get(index));
                        refreshTabs();
                        // Example: selecting tabs 0, then 1, then 0 again adds back-stack entries
                        // for 0 and 1 only; the second visit to 0 replaces without a new entry.
                        if (!loadedIndexes.contains(index)) {
                            loadedIndexes.add(index);
                            transaction.addToBackStack(null);
                        }
                        // commitAllowingStateLoss lets the switch go through even after the
                        // activity state has been saved, where commit would throw; this
                        // transaction may then be lost on restore.
                        transaction.commitAllowingStateLoss();
                        if (currentFragment instanceof DiaryFragment || currentFragment instanceof AgendaFragment || currentFragment instanceof VisitorDailySocialFragment) {
                            showFirstUseTips(currentFragment);
                        }
                        selectedIndex = index;
                        // The agenda fragment refreshes its current page each time it is switched
                        // in, after the tips check.
                        if (currentFragment instanceof AgendaFragment) {
                            ((AgendaFragment) currentFragment).refreshCurrentPage();
                        }
                    }
                }
            }
        });
        // The fragment intent extra picks the first tab; a missing extra or 0 selects tab 0.
        if (getIntent() != null && getIntent().getIntExtra("fragment", 0) != 0) {
            tabBar.selectTab(getIntent().getIntExtra("fragment", 0));
        } else {
            tabBar.selectTab(0);
        }
    }

    // 选中第几个tab
    public void selectTab(int position) {
        tabBar.selectTab(position);
    }

    private void showDailyStatement(){
        // The dialog is 260dp wide and closes on an outside touch or on its certain button.
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_daily_statement, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        int width = DensityUtils.dp2px(this, 260f);
        DialogUtils.setDialogWidth(dialog, this, width, Gravity.CENTER);
        view.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // First use the tips dialog
    public void showFirstUseTips(Fragment fragment) {
        // Tips apply only to user types other than 1. The FirstUse record is kept per login user
        // id and is saved after every check, changed or not.
        if (RequestParams.getInstance(this).getUserType() != 1) {
            int userId = RequestParams.getInstance(this).getLoginUserId();
            FirstUse firstUse = new AppPreferenceStore().getFirstUse(this, userId);
            // The AgendaFragment branch reads and clears firstDiary and shows tips type 2, while
            // the DiaryFragment branch reads firstAgenda and uses type 1. Once a flag is cleared
            // and saved, that tip shows once per user. VisitorDailySocialFragment matches neither
            // branch.
            if (fragment instanceof AgendaFragment) {
                if (firstUse.firstDiary) {
                    TipsDialog tipsDialog = new TipsDialog(this, 2, null, null);
                    tipsDialog.showTips();
                    firstUse.firstDiary = false;
                }
            } else if (fragment instanceof DiaryFragment) {
                if (firstUse.firstAgenda) {
                    TipsDialog tipsDialog = new TipsDialog(this, 1, null, null);
                    tipsDialog.showTips();
                    firstUse.firstAgenda = false;
                }
            }
            new AppPreferenceStore().saveFirstUse(this, firstUse);
        }
    }

    protected void showExitDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(getResources().getString(R.string.exit))
                .setMessage(getResources().getString(R.string.message_exit))
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {// 取消
                            // Cancel does nothing beyond the dialog's default dismiss.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {// 确认

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // This activity finishes first. The app-wide exitApp runs 500 ms
                                // later on a Handler bound to the current thread's looper.
                                finish();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((CalberioApp) getApplication()).exitApp();
                                    }
                                }, 500);
                            }
                        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-null fragment in the list gets the result, attached or not, so each fragment
        // has to check the request code itself.
        for (Fragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
