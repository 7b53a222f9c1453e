/*
 * Opens a merchant's store and follows a goods item from it to the goods page. The first test
 * opens the store from a view link with has_student_register=2. On the goods page, adding to the
 * cart shows a child picker with one child, and confirming sends a change of student. The second
 * test starts the store from plain extras, hands it a new link through newIntent, and checks that
 * the goods page gets the link's has_student_register value. Recursive helpers find a list, a grid
 * or a text view, and clickUp taps the nearest clickable view at or above a given one.
 */
package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.eshop.adapter.ChangeStudentAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A school merchant's store opened from its QR link; buying asks which child of that
 * school the goods are for, and the app switches to that child.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantIndexActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buyingFromTheSchoolStoreIsForAChildOfThatSchool() throws Exception {
        // The store is opened as a view intent whose values sit in the link's query; the request
        // check below expects merchant code M001 from it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "calberio://grwthservices?merchants_code=M001&school_code=CDS01&merchants_name=Uniforms&has_student_register=2"));
        // setClass sends the view intent straight to MerchantIndexActivity, without resolving the
        // calberio scheme.
        link.setClass(RuntimeEnvironment.getApplication(), MerchantIndexActivity.class);
        MerchantIndexActivity store = Robolectric.buildActivity(MerchantIndexActivity.class, link).setup().get();
        ListView goodsTypes = findList(store.getWindow().getDecorView());
        SchoolServerSession.waitUntil(() -> goodsTypes.getAdapter() != null && goodsTypes.getAdapter().getCount() > 0);
        // Only the log from the merchants index request onward is searched.
        assertTrue(server.requests().substring(server.requests().indexOf("/daily/eshop/merchants/index")).contains("M001"));

        // The goods of each type are a grid cell; the goods item opens its page for this school.
        android.widget.AdapterView<?> grid = findGrid(goodsTypes.getAdapter().getView(0, null, goodsTypes));
        // The shirt's text view may not take taps itself, so clickUp climbs to the view that does.
        clickUp(findText(grid.getAdapter().getView(0, null, (ViewGroup) grid), "Summer uniform shirt"));
        Intent goods = shadowOf(store).getNextStartedActivity();
        assertEquals(EShopGoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        EShopGoodsDetailActivity detail = Robolectric.buildActivity(EShopGoodsDetailActivity.class, goods).setup().get();
        // The goods have arrived once their name is the title.
        SchoolServerSession.waitUntil(() -> "Summer uniform shirt".equals(((android.widget.TextView) detail.findViewById(R.id.navbar_top_title)).getText().toString()));

        detail.findViewById(R.id.add_cart).performClick();
        // getLatestDialog is read straight after the click, so the child picker must be shown
        // within it.
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView children = picker.findViewById(R.id.listView);
        assertTrue(children.getAdapter() instanceof ChangeStudentAdapter);
        // Exactly one child is offered in the picker.
        assertEquals(1, children.getAdapter().getCount());
        picker.findViewById(R.id.confirm_tv).performClick();
        // The change of student is sent after the confirm click, so the test waits for the
        // request.
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/user/change_stu"));

        // Student 2001, the one child the picker listed, must be named in the change request.
        assertTrue(server.requests().substring(server.requests().indexOf("/mobile/user/change_stu")).contains("studentId=2001"));
    }

    @Test
    public void aLinkToTheOpenStoreKeepsItsRegistrationForTheGoods() throws Exception {
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), MerchantIndexActivity.class)
                .putExtra("name", "Uniforms").putExtra("merchants_code", "M001");
        // The store first opens from extras alone, with no has_student_register.
        ActivityController<MerchantIndexActivity> controller = Robolectric.buildActivity(MerchantIndexActivity.class, opened).setup();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "calberio://grwthservices?merchants_code=M001&school_code=CDS01&merchants_name=Uniforms&has_student_register=1"));
        // newIntent hands the link to the store that is already running, and the goods page it
        // opens must then carry the link's value.
        controller.newIntent(link);
        ListView goodsTypes = findList(controller.get().getWindow().getDecorView());
        SchoolServerSession.waitUntil(() -> goodsTypes.getAdapter() != null && goodsTypes.getAdapter().getCount() > 0);

        android.widget.AdapterView<?> grid = findGrid(goodsTypes.getAdapter().getView(0, null, goodsTypes));
        clickUp(findText(grid.getAdapter().getView(0, null, (ViewGroup) grid), "Summer uniform shirt"));
        Intent goods = shadowOf(controller.get()).getNextStartedActivity();
        // The default of 2 differs from the expected 1, so a missing extra fails the check.
        assertEquals(1, goods.getIntExtra("has_student_register", 2));
    }

    /**
     * Taps the nearest view at or above this one that takes taps.
     */
    private static void clickUp(View view) {
        assertNotNull(view);
        // The climb stops at the first view with a click listener, or at the root, which is
        // clicked even if it has none.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search that returns the first ListView at or below the given view, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findList, for the first GridView.
     */
    private static android.widget.GridView findGrid(View view) {
        if (view instanceof android.widget.GridView) {
            return (android.widget.GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string, or null;
     * clickUp asserts that the result is not null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
