package com.calberio.ai.eshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.Payment.coupon.PaymentCouponSelectActivity;
import com.calberio.ai.R;
import com.calberio.ai.ScreenText;
import com.calberio.ai.SchoolServerSession;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A parent checks out the cart's goods from the e-shop of the Functions tab: the order is
 * placed for the goods, delivery and new address chosen, and pay-now opens that order with the
 * merchant's coupons only. Checking out a school merchant's goods, the student's grade is picked
 * from the school's grades, and it, the class and the name are saved for the order.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitOrderActivityTest {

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
    public void theOrderIsPlacedForTheGoodsDeliveryAndNewAddressChosenAndPayNowOpensIt() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        EShopIndexActivity shop = Finger.function(main, "E-shop");
        Finger.tap(shop.findViewById(R.id.btn_cart));
        ShoppingCartActivity cart = Finger.next(shop);
        // two shirts at HK$120 in the stand-in's cart, settled
        Finger.shown(cart, "Summer uniform shirt");
        Finger.tap(cart.findViewById(R.id.pay_btn));
        SubmitOrderActivity order = Finger.next(cart);
        // the student's details open first for a parent; closed as they are
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.close_img) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.close_img));
        Finger.shown(order, "HK$240.00");
        // the delivery choices are in once the screen's replies are
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        Finger.tap(order.findViewById(R.id.choose_express_tv));
        ChooseExpressActivity delivery = Finger.next(order);
        Finger.tap(delivery, "Home delivery");
        Finger.tap(delivery.findViewById(R.id.navbar_top_right_text));
        Finger.back(order, delivery);
        Finger.shown(order, "HK$270.00");
        assertTrue(server.request("daily/eshop/count").contains("expressId=2"));

        // a new address, saved, is listed and chosen
        Finger.tap(order.findViewById(R.id.choose_address_tv));
        ShipSelectAddressActivity addresses = Finger.next(order);
        Finger.shown(addresses, "8 Harbour Road");
        Finger.tap(addresses.findViewById(R.id.navbar_top_right_text));
        ShipAddAddressActivity address = Finger.next(addresses);
        ((EditText) address.findViewById(R.id.name_edit)).setText("Chan Siu Wai");
        ((EditText) address.findViewById(R.id.phone_edit)).setText("61234567");
        ((EditText) address.findViewById(R.id.email_edit)).setText("chan@mail.hk");
        ((EditText) address.findViewById(R.id.address_edit)).setText("3 Garden Road, Central");
        Finger.tap(address.findViewById(R.id.bottom_check));
        Finger.tap(address.findViewById(R.id.navbar_top_right_text));
        Finger.back(addresses, address);
        Finger.tap(addresses, "3 Garden Road, Central");
        Finger.tap(addresses.findViewById(R.id.buy_layout));
        Finger.back(order, addresses);
        Finger.shown(order, "3 Garden Road, Central");

        Finger.tap(order.findViewById(R.id.pay_btn));
        PaymentActivity pay = Finger.next(order);
        String submitted = server.request("daily/eshop/order/submit");
        assertTrue(submitted, submitted.contains("goodsIds=[9001]") && submitted.contains("expressId=2") && submitted.contains("sendId=303"));
        // pay-now opens the new order, one past the stand-in's last, at the goods' and delivery's amount
        assertEquals("5202", pay.getIntent().getStringExtra("order_id"));
        Finger.shown(pay, "270.00");
        assertTrue(server.request("mobile/order/get_order_amount").contains("orderId=5202"));
        Finger.tap(Finger.view(pay, R.id.coupon_name_tv));
        PaymentCouponSelectActivity coupons = Finger.next(pay);
        Finger.shown(coupons, "HK$10 off uniforms");
        assertNull(ScreenText.find(coupons.getWindow().getDecorView(), "HK$30 off sports camps"));
    }

    @Test
    public void theStudentsGradeIsPickedFromTheSchoolsGradesAndSaved() throws Exception {
        // The cart's group, as settling it opens the check-out.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        ListView list = ((FullListView) cart.findViewById(R.id.listView)).getPrototype();
        // the cart's rows, beside the list's header and footer
        SchoolServerSession.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        shadowOf(cart).clearNextStartedActivities();
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.pay_btn).performClick();
        Intent checkOut = shadowOf(cart).getNextStartedActivity();
        SubmitOrderActivity activity = Robolectric.buildActivity(SubmitOrderActivity.class, checkOut).setup().get();

        // The student's details open for editing, and the school's grades are asked for.
        Dialog[] shown = new Dialog[1];
        SchoolServerSession.waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                shown[0] = dialog.findViewById(R.id.stu_grade_layout) != null ? dialog : shown[0];
            }
            return shown[0] != null;
        });
        Dialog edit = shown[0];
        TextView grade = edit.findViewById(R.id.stu_grade_tv);
        SchoolServerSession.waitUntil(() -> activity.getGradeList() != null);
        assertEquals(1, server.count("mobile/base/grade_list"));
        ScreenText.tap(edit.getWindow().getDecorView(), "Grade");
        AlertDialog grades = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Primary 4", grades.getListView().getAdapter().getItem(1));
        shadowOf(grades).clickOnItem(1);
        assertEquals("Primary 4", grade.getText().toString());

        ((EditText) edit.findViewById(R.id.stu_class_edit)).setText("P4A");
        ((EditText) edit.findViewById(R.id.stu_name_edit)).setText("Wong Siu Ming");
        edit.findViewById(R.id.stu_confirm_tv).performClick();
        String saved = server.request("mobile/user/save_student_temp_info");
        assertTrue(saved.contains("gradeId=4"));
        assertTrue(saved.contains("classShortName=P4A"));
        assertTrue(saved.contains("studentName=Wong Siu Ming"));
    }
}
