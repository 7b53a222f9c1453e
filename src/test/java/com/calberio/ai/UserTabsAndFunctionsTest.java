/*
 * Each test signs one user type in with Finger.start and turns what the UI shows into strings that
 * are compared with expected literals. tabs() clicks every tab of the bar in order. For each title
 * it records the fragment shown, a switch between the school and community tab sets, or "button".
 * functions() opens the Functions tab and rebuilds the grid's cells from their adapters before
 * each tap. It records the activity started (with its activityType), the intent action, or the
 * community tab reached. next() skips queued TipsDetailPopUpActivity intents, and tapSlide taps a
 * banner slide only once it has settled.
 */
package com.calberio.ai;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.Payment.coupon.PaymentCouponMastercardActivity;
import com.calberio.ai.commentbank.student.CommentBankStuIndexActivity;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.tim.IMUserListActivity;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.utils.widget.banner.Banner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each user type of the school server's stand-in, signed in from the app's start: the tabs the
 * stand-in's sign-in reply gives it, each opened, and every cell of its function grid tapped, with
 * the screen (or the community tab) each one opens. The general user gets the community tabs,
 * with the community advert and the home's banners.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTabsAndFunctionsTest {

    private final SchoolServerSession server;

    public UserTabsAndFunctionsTest() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Each tab's title and what tapping it shows: its page, or the other tab bar for the button. */
    private static String tabs(MainActivity main) {
        // LinkedHashMap keeps bar order, so toString yields "{title=result, ...}" in the same
        // order as the expected literals.
        Map<String, String> shown = new LinkedHashMap<>();
        for (int i = 0; i < main.tabBar.getChildCount(); i++) {
            View tab = main.tabBar.getTabView(i);
            // the button between the pages has its title under its icon
            boolean button = tab.findViewById(R.id.textView) == null;
            TextView title = button ? tab.findViewById(R.id.imageView) : tab.findViewById(R.id.textView);
            // The mode is read before the click, so a changed communityMode afterwards shows that
            // this tab swapped to the other tab set.
            boolean community = main.communityMode;
            tab.performClick();
            if (main.communityMode != community) {
                shown.put(title.getText().toString(), main.communityMode ? "community tabs" : "school tabs");
                // This clicks the same index on the bar now shown, to get back to the starting tab
                // set before the loop reads the next index.
                main.tabBar.getTabView(i).performClick();
            } else if (button) {
                // A button that leaves the mode unchanged has no page of its own, so only "button"
                // is recorded for it.
                shown.put(title.getText().toString(), "button");
            } else {
                // The fragment's view may not exist yet right after the click, so this waits for
                // it before naming the fragment's class.
                waitUntil(() -> main.currentFragment.getView() != null);
                shown.put(title.getText().toString(), main.currentFragment.getClass().getSimpleName());
            }
        }
        return shown.toString();
    }

    /** The cells of the function grid, by the name each shows, as the grid's adapters make them. */
    private static Map<String, View> cells(MainActivity main) {
        // It waits until the Functions fragment is current and has its view, because the section
        // list is read from that view.
        waitUntil(() -> main.currentFragment instanceof FunctionFragment && main.currentFragment.getView() != null);
        ListView sections = main.currentFragment.getView().findViewById(R.id.listView);
        // A ListView with headers or footers returns a HeaderViewListAdapter from getAdapter.
        // Unwrapping it makes positions 0..getCount()-1 the sections themselves, with no header
        // rows.
        ListAdapter adapter = sections.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) sections.getAdapter()).getWrappedAdapter() : sections.getAdapter();
        Map<String, View> cells = new LinkedHashMap<>();
        for (int s = 0; s < adapter.getCount(); s++) {
            // Each section row is inflated fresh with a null convertView, so the cells come from
            // the adapters and are not the views on screen.
            GridView grid = adapter.getView(s, null, sections).findViewById(R.id.gridView);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                // Cells are keyed by their shown name. If a name appears in two sections, the
                // later cell replaces the value but keeps the first position in the order.
                cells.put(((TextView) cell.findViewById(R.id.function_name)).getText().toString(), cell);
            }
        }
        return cells;
    }

    /**
     * Taps every cell of the Functions tab and names what each opens: the screen started (with
     * AddFragActivity's page type), or the community tab shown, from which the button leads back.
     */
    private static String functions(MainActivity main) {
        // Index 3 is Functions in every school tab list asserted below, for example the fourth
        // entry for teacher, student and parent.
        main.tabBar.getTabView(3).performClick();
        Map<String, String> opened = new LinkedHashMap<>();
        ShadowActivity shadow = shadowOf(main);
        // cells(main) is called again before each tap. The clicked view then comes from the grid's
        // current adapter, and the wait for FunctionFragment runs again after a return from the
        // community tabs.
        for (String name : cells(main).keySet()) {
            // This drains intents left from earlier taps, so the wait below reacts only to what
            // this tap starts.
            while (next(shadow) != null) {
                shadow.getNextStartedActivity();
            }
            // Keeping the latest dialog lets the wait notice a new one, which the code below
            // confirms as a tip.
            Dialog before = ShadowDialog.getLatestDialog();
            cells(main).get(name).performClick();
            // The wait stops at the first of three things: a started screen, a switch to community
            // mode, or a new dialog.
            waitUntil(() -> next(shadow) != null || main.communityMode || ShadowDialog.getLatestDialog() != before);
            if (main.communityMode) {
                // getCurrentPosition says which community tab opened; for example Service plaza
                // records "community tab 1".
                opened.put(name, "community tab " + main.tabBar.getCurrentPosition());
                // Index 2 of the community bar is the button, as the general user's test shows
                // with names[2]=button.
                main.tabBar.getTabView(2).performClick();
                continue;
            }
            if (next(shadow) == null) {
                // a first-use tip comes before the screen
                ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
            }
            Intent intent = shadow.getNextStartedActivity();
            // An intent with no component is recorded by its action, for example
            // "android.intent.action.VIEW" for School website. Otherwise the greedy ".*\\." strips
            // everything up to the last dot of the short class name, and activityType is appended
            // when present, as in "AddFragActivity 2".
            opened.put(name, intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName()
                    .replaceFirst(".*\\.", "") + (intent.hasExtra("activityType") ? " " + intent.getIntExtra("activityType", 0) : ""));
        }
        return opened.toString();
    }

    /** The next screen started, past the tips that the pages opened earlier pop up when their reply comes. */
    private static Intent next(ShadowActivity shadow) {
        // getComponent is checked for null first because implicit intents have none. Such an
        // intent ends the skipping and is returned.
        while (shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity().getComponent() != null
                && TipsDetailPopUpActivity.class.getName().equals(shadow.peekNextStartedActivity().getComponent().getClassName())) {
            shadow.getNextStartedActivity();
        }
        // It peeks rather than takes, so callers can test for null and still read the intent
        // afterwards with getNextStartedActivity.
        return shadow.peekNextStartedActivity();
    }

    /** Taps the banner's slide once the one with the title has come round and stopped, as drawn frames scroll it in. */
    private static void tapSlide(Banner banner, String title) {
        ViewPager slides = ScreenText.find(banner, ViewPager.class);
        // at[0] holds the last scrolled position and at[1] its pixel offset. An array is used
        // because the anonymous listener cannot assign local variables.
        int[] at = {slides.getCurrentItem(), 0};
        ViewPager.OnPageChangeListener scrolled = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int pixels) {
                at[0] = position;
                at[1] = pixels;
            }
        };
        slides.addOnPageChangeListener(scrolled);
        waitUntil(() -> {
            // computeScroll steps the pager's running scroll on each poll, which fires
            // onPageScrolled and updates at.
            slides.computeScroll();
            // A slide counts as settled when the last scrolled position equals the current item
            // with a zero pixel offset and the title is shown. A slide still moving fails this.
            return at[0] == slides.getCurrentItem() && at[1] == 0 && Finger.shown(banner, title) != null;
        });
        // The listener is removed so it stops writing into at after this method returns.
        slides.removeOnPageChangeListener(scrolled);
        for (int i = 0; i < slides.getChildCount(); i++) {
            // The child whose left edge equals the pager's scrollX is the one fully in view, and
            // only that child is tapped.
            if (slides.getChildAt(i).getLeft() == slides.getScrollX()) {
                Finger.tap(slides.getChildAt(i));
            }
        }
    }

    @Test
    public void theTeacherGetsItsTabsAndEachFunctionOpensItsScreen() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);

        // The string follows bar order. Community reads "community tabs" because clicking it
        // changed communityMode.
        assertEquals("{Agenda=AgendaFragment, Notices=NoticeMainFragment, Community=community tabs, Functions=FunctionFragment,"
                + " Classes=GroupClassFragment, Activities=TeachRoomActivity2}", tabs(main));
        // Several cells open AddFragActivity, and they are told apart by activityType 1, 2 or 5.
        assertEquals("{Attendance=AttendanceClassesActivity, Homework=HomeWork2Activity, Notices=AddFragActivity 1,"
                + " Calendar=CalendarIndexActivity, Messages=AddFragActivity 2, Classes and groups=AdminProfileActivity,"
                + " Activities=TeachRoomActivity, Growth diary=AddFragActivity 5, Staff attendance=AttendanceTeacherActivity,"
                + " Grade analysis=WebViewActivity, Videos=VodIndexActivity, Tips=TipsActivity, Scan=MipcaActivityCapture,"
                + " Chats=IMUserListActivity, Interview check-in=InterViewActivity, Library=LibraryIndexActivity,"
                + " Assets=AssetsIndexActivity, Supervision=SuperviseIndexActivity, Student attendance=AtteStuIndexActivity,"
                + " Check-in desk=AttendacceCheckInActivity, Scan check-in=MipcaActivityCapture,"
                + " Comment bank=CommentBankTeaIndexActivity, AI albums=AiPhotoIndexActivity, Staff forms=BaseWebViewActivity}",
                functions(main));
    }

    @Test
    public void theStudentGetsItsTabsAndEachFunctionOpensItsScreen() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);

        // Agenda and Homework both read AgendaFragment, since only the fragment's class name is
        // recorded.
        assertEquals("{Agenda=AgendaFragment, Homework=AgendaFragment, Community=community tabs, Functions=FunctionFragment,"
                + " Portfolio=ProfileFragment, Dream Starter=DreamStarterFragment}", tabs(main));
        assertEquals("{Attendance=AttendanceActivity 1, Homework=HomeWorkActivity, Notices=AddFragActivity 1,"
                + " Calendar=CalendarIndexActivity, Messages=AddFragActivity 2, Growth diary=AddFragActivity 5,"
                + " Activities=StudentCampaignListActivity, Portfolio=ProfileActivity, My records=RecordActivity,"
                + " Family=PairAccountActivity, Grade analysis=WebViewActivity, Videos=VodIndexActivity,"
                + " Dream Starter=DreamStarterActivity, Daily=DailyActivity, Tips=TipsActivity,"
                + " Library=LibraryIndexActivity, PMI=PmiIndexActivity, FutureBot=VMStartupActivity,"
                + " Comment bank=CommentBankStuIndexActivity, My attendance=AtteStuUserActivity,"
                + " School website=android.intent.action.VIEW}", functions(main));
    }

    @Test
    public void theParentGetsItsTabsAndEachFunctionOpensItsScreen() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");

        assertEquals("{Agenda=AgendaFragment, Messages=ImMessageFragment, Community=community tabs, Functions=FunctionFragment,"
                + " Diary=DiaryFragment, Help=WebViewActivity2}", tabs(main));
        // Cells that lead into the community tab set are recorded by tab position, for example
        // Community home 0, Service plaza 1, Daily feed 3 and My community 4.
        assertEquals("{Attendance=AttendanceActivity 1, Homework=HomeWorkActivity, Notices=AddFragActivity 1,"
                + " Calendar=CalendarIndexActivity, Messages=AddFragActivity 2, Growth diary=AddFragActivity 5,"
                + " Activities=StudentCampaignListActivity, Portfolio=ProfileActivity, My records=RecordActivity,"
                + " Family=PairAccountActivity, Payments=PaymentActivity, E-shop=EShopIndexActivity, Daily=DailyInterestSubmitActivity,"
                + " Scan=MipcaActivityCapture, Tips=TipsActivity,"
                + " Packing a school bag=DailyArticleDetailActivity, Healthy lunch boxes=DailyTopicDetailActivity,"
                + " Open day=android.intent.action.VIEW, Football camp=ActivityClassDetailActivity,"
                + " Watercolour course=ActivityClassDetailActivity, Art set=EShopGoodsDetailActivity,"
                + " Art studio=CommunityMerchantsActivity, Service plaza=community tab 1,"
                + " Mastercard coupons=PaymentCouponMastercardActivity, Courses nearby=community tab 1,"
                + " Community home=community tab 0, Daily feed=community tab 3, Activities nearby=community tab 1,"
                + " Pay centre=PaymentActivity, Coupon centre=CouponsHubActivity, Coupon campaign=BaseWebViewActivity,"
                + " Bind Mastercard=PaymentCouponMastercardActivity, Goods of the week=EShopGoodsDetailActivity,"
                + " Article of the week=DailyArticleDetailActivity, Topic of the week=DailyTopicDetailActivity,"
                + " Activity of the week=ActivityClassDetailActivity, Course of the week=ActivityClassDetailActivity,"
                + " Channel of the week=CommunityMerchantsActivity, Sponsor=SponsorDetailActivity,"
                + " Go to community=community tab 0, Go to plaza=community tab 1, Plaza goods=community tab 1,"
                + " Plaza courses=community tab 1, Plaza activities=community tab 1, Daily posts=community tab 3,"
                + " My community=community tab 4, Fees guide=BaseWebViewActivity, Parents' corner=BaseWebViewActivity,"
                + " Chats=IMUserListActivity, Comment bank=CommentBankStuIndexActivity}", functions(main));
    }

    /**
     * The parent's last Services cells, whose names wrap to two lines under a device's text
     * measuring, tapped on the Functions tab from the app's start (Chats explains itself first).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theParentTapsCommentBankAndChatsUnderRealTextMeasuring() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        CommentBankStuIndexActivity bank = Finger.function(main, "Comment bank");
        bank.finish();
        // Finishing the screen and then calling Finger.back returns the test to main before the
        // next tap.
        Finger.back(main, bank);
        Finger.tap(main, "Chats");
        // The confirm button belongs to the dialog that Chats raises. Only after it is tapped does
        // Finger.next find IMUserListActivity.
        Finger.tap(Finger.view(main, R.id.confirm_btn));
        IMUserListActivity chats = Finger.next(main);
        Finger.shown(chats, "Chan Tai Man");
    }

    @Test
    public void theGeneralUserGetsTheCommunityTabsWithTheCommunityAdvertAndBanners() throws Exception {
        MainActivity main = Finger.start(server, "92345678", "general123", 5, "852");

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AdvertiseDialog);
        RecyclerView adverts = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_hor_view);
        // Item 0's holder is created and bound straight from the adapter with view type 0, without
        // waiting for the list to lay it out.
        RecyclerView.ViewHolder advert = adverts.getAdapter().createViewHolder(adverts, 0);
        adverts.getAdapter().bindViewHolder(advert, 0);
        advert.itemView.findViewById(R.id.adv_img).performClick();
        // next skips tip screens, and the advert must start a screen whose "id" extra is "7101".
        assertEquals("7101", next(shadowOf(main)).getStringExtra("id"));
        // The queue is cleared so the banner taps below start from an empty queue.
        shadowOf(main).clearNextStartedActivities();

        // the home's banners, each slide opening its page when tapped as it comes round
        waitUntil(() -> main.currentFragment.getView() != null && ScreenText.find(main.currentFragment.getView(), Banner.class) != null);
        Banner banner = ScreenText.find(main.currentFragment.getView(), Banner.class);
        tapSlide(banner, "Junior football camp");
        ActivityClassDetailActivity camp = Finger.next(main);
        // The same id 7101 must reach the server in the activity detail request.
        assertTrue(server.request("daily/activity/detail").contains("id=7101"));
        camp.finish();
        Finger.back(main, camp);
        tapSlide(banner, "Mastercard coupons");
        PaymentCouponMastercardActivity coupons = Finger.next(main);
        coupons.finish();
        Finger.back(main, coupons);

        String[] names = main.getResources().getStringArray(R.array.mainbar_social_names);
        // The latest dialog is captured before tabs runs, because the button tab's click should
        // raise a new dialog, which is checked below.
        Dialog before = ShadowDialog.getLatestDialog();
        // The general user's bar has five tabs from mainbar_social_names, and names[2] is the
        // button.
        assertEquals("{" + names[0] + "=CommunityFragment, " + names[1] + "=CommunityServiceFragment, " + names[2]
                + "=button, " + names[3] + "=VisitorDailySocialFragment, " + names[4]
                + "=CommunityMineFragment}", tabs(main));
        assertTrue(ShadowDialog.getLatestDialog() != before); // the button offers to join a school
    }
}
