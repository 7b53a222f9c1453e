package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.eshop.ChooseExpressActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.eshop.EShopNoticeGoodsActivity;
import com.calberio.ai.eshop.SubmitOrderActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main parent opens a notice with a reply slip from the
 * Functions tab's notices; the unread notice is marked read, "Go to the reply slip" brings the slip
 * up and Reply and buy shows; a slip left unanswered is not sent, an answered one is, and the goods
 * the notice sells are offered next, up to the order of one bought; the notices then show it
 * replied, and the notice read again its reply time and Buy goods. A teacher who received the
 * published notice replies to it after the parent has: each keeps a reply of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailActivityTest {

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theMainParentRepliesToANoticeAndBuysItsGoods() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        AddFragActivity notices = Finger.function(main, "Notices");
        Finger.tap(notices, "Sports day reply slip");
        NoticeDetailActivity notice = Finger.next(notices);
        SchoolServerSession.waitUntil(() -> server.request("mobile/notice/question").contains("noticeId=501"));
        // the agenda's days (the first tab) have read it, and the notice list shows it read: it is not read twice
        assertFalse(server.requests().contains("messageId=301"));
        // the reply slip is in once the notice's replies are
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        // the approver's buttons are not a parent's
        assertFalse(notice.findViewById(R.id.approval_pass_tv).isShown());
        assertNull(ScreenText.shown(notice.getWindow().getDecorView(), "Approve"));

        Finger.tap(notice, notice.getString(R.string.notice_dot_label));
        Finger.tap(notice, notice.getString(R.string.eshop_reply_buy));
        Finger.tap(notice, notice.getString(R.string.confirm));
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/notice/reply"));

        answer(notice, "Bring water");
        String sent = server.request("mobile/notice/reply");
        assertTrue(sent, sent.contains("noticeId=501") && sent.contains("\"answer\":\"901\"") && sent.contains("Bring water"));

        EShopNoticeGoodsActivity goods = Finger.next(notice);
        assertTrue(server.request("daily/eshop/goods/notice_goods").contains("goods_ids=7001"));
        Finger.tap(goods, "Summer uniform shirt");
        EShopGoodsDetailActivity shirt = Finger.next(goods);
        // Buy answers once the goods are in
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        Finger.tap(Finger.view(shirt, R.id.buy_btn));
        // the choice sheet's Buy, with its White in stock chosen
        Finger.shown(shirt, "White");
        Finger.tap(Finger.view(shirt, R.id.buy_btn));
        SubmitOrderActivity order = Finger.next(shirt);
        // the student's details open first for a parent; closed as they are
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.close_img) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.close_img));
        // the delivery choices are in once the screen's replies are
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        Finger.tap(order.findViewById(R.id.choose_express_tv));
        ChooseExpressActivity delivery = Finger.next(order);
        Finger.tap(delivery, "Home delivery");
        Finger.tap(delivery.findViewById(R.id.navbar_top_right_text));
        Finger.back(order, delivery);
        Finger.tap(order.findViewById(R.id.pay_btn));
        PaymentActivity pay = Finger.next(order);
        String bought = server.request("daily/eshop/add_cart");
        assertTrue(bought, bought.contains("goodsId=7001") && bought.contains("skuId=8001"));
        String submitted = server.request("daily/eshop/order/submit");
        assertTrue(submitted, submitted.contains("goodsIds=[") && submitted.contains("expressId=2"));
        // the new order, at the shirt's and the delivery's price
        Finger.shown(pay, "150.00");

        // back on the notices, the page of unreplied notices no longer lists it
        Finger.tap(NoticeMainFragment.tabBar.getTabView(1));
        SchoolServerSession.waitUntil(() -> NoticeMainFragmentTest.lists(notices, NoticeListFragment.PAGE_TYPE_UNREPLIED, "Museum visit consent"));
        // read again from the notices received, it shows when and by whom it was replied, and Buy goods opens its goods
        Finger.tap(NoticeMainFragment.tabBar.getTabView(0));
        Finger.tap(notices, "Sports day reply slip");
        NoticeDetailActivity replied = Finger.next(notices);
        Finger.shown(replied, "Replied by Wong Ka Yan at " + java.time.LocalDate.now());
        Finger.tap(replied, replied.getString(R.string.notice_dot_label));
        Finger.tap(replied, replied.getString(R.string.eshop_buy_goods));
        EShopNoticeGoodsActivity again = Finger.next(replied);
        assertEquals("7001", again.getIntent().getStringExtra("goods_ids"));
    }

    /**
     * For a teacher who received the published reply slip, after the parent replied to hers:
     * the parent's reply is not the teacher's, whose card bears no reply stamp but reads Not replied
     * (under a device's text measuring) and whose reply is offered, and sent; her card then bears it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTeacherWhoReceivedTheReplySlipRepliesToIt() throws Exception {
        server = new SchoolServerSession();
        AddFragActivity notices = Finger.function(Finger.start(server, "91234567", "parent123", 3, "852"), "Notices");
        Finger.tap(notices, "Sports day reply slip");
        NoticeDetailActivity parents = Finger.next(notices);
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        Finger.tap(parents, parents.getString(R.string.notice_dot_label));
        answer(parents, "Bring water");
        assertTrue(server.request("mobile/notice/reply").contains("noticeId=501"));
        Finger.next(parents);

        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        Finger.tap(main, "Notices");
        // the parent's reply is not the teacher's: her card of it bears no reply stamp, and reads Not replied
        View card = card(main);
        assertFalse(card.findViewById(R.id.view_msg_finish).isShown());
        assertNotNull(Finger.shown(card, main.getString(R.string.agenda_cell_no_reply)));
        Finger.tap(main, "Sports day reply slip");
        NoticeDetailActivity notice = Finger.next(main);
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        assertNull(ScreenText.shown(notice.getWindow().getDecorView(), "Replied by"));
        Finger.tap(notice, notice.getString(R.string.notice_dot_label));
        answer(notice, "Helping at the finish");
        SchoolServerSession.waitUntil(() -> server.count("mobile/notice/reply") == 2);
        String sent = server.request("mobile/notice/reply");
        assertTrue(sent, sent.contains("noticeId=501") && sent.contains("\"answer\":\"901\"") && sent.contains("Helping"));
        // back on the notices read again, her own reply is stamped on it
        EShopNoticeGoodsActivity goods = Finger.next(notice);
        goods.onBackPressed();
        Finger.back(notice, goods);
        int read = server.count("mobile/agenda/list");
        notice.onBackPressed();
        Finger.back(main, notice);
        SchoolServerSession.waitUntil(() -> server.count("mobile/agenda/list") > read);
        assertTrue(card(main).findViewById(R.id.view_msg_finish).isShown());
    }

    /** Answers the sports day's slip Yes, with the remark given, and taps Reply and buy. */
    private static void answer(NoticeDetailActivity notice, String remark) {
        Finger.tap(notice, "Yes");
        ListView questions = ((FullListView) notice.findViewById(R.id.listView)).getPrototype();
        ((EditText) Finger.row(questions, "Anything we should know?").findViewById(R.id.other_remark_edit)).setText(remark);
        Finger.tap(notice, notice.getString(R.string.eshop_reply_buy));
    }

    /** The teacher's card of the reply slip on the page of notices received, once it shows. */
    private static View card(MainActivity main) {
        View[] card = new View[1];
        SchoolServerSession.waitUntil(() -> {
            ListView received = NoticeMainFragmentTest.list(main, NoticeListFragment.PAGE_TYPE_RECEIVED);
            return SchoolServerSession.answered() && received != null && (card[0] = Finger.row(received, "Sports day reply slip")) != null;
        });
        return card[0];
    }

    /**
     * From the teacher's start: the teacher's own notice, opened from the page of sent
     * notices, and a student's reply slip, from the ring of its row, offer no payment.
     */
    @Test
    public void theTeachersOwnNoticeAndAStudentsSlipOfferNoPayment() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        Finger.tap(main.findViewById(R.id.tabBarView), "Notices");
        Finger.tap(main, "Sent");
        Finger.tap(main, "Swimming gala reply slip");
        NoticeDetailActivity notice = Finger.next(main);
        Finger.shown(notice, notice.getString(R.string.notice_people));
        assertFalse(notice.findViewById(R.id.to_pay_btn).isShown());
        notice.onBackPressed();
        Finger.back(main, notice);

        // the page of sent notices is read again as the main screen comes back
        View[] sent = new View[1];
        SchoolServerSession.waitUntil(() -> (sent[0] = Finger.row(NoticeMainFragmentTest.list(main, NoticeListFragment.PAGE_TYPE_SENT),
                "Swimming gala reply slip")) != null);
        Finger.tap(sent[0].findViewById(R.id.progress_ad));
        NoticeListActivity readers = Finger.next(main);
        Finger.tap(((ViewGroup) readers.findViewById(R.id.navbar_tabbar)).getChildAt(1));
        View[] student = new View[1];
        SchoolServerSession.waitUntil(() -> (student[0] = Finger.row(readers.findViewById(R.id.rightListView), "Lam Chi Keung")) != null);
        Finger.tap(student[0].findViewById(R.id.reply_btn));
        NoticeReplyActivity slip = Finger.next(readers);
        Finger.shown(slip, "Anything the coach should know?");
        assertFalse(slip.findViewById(R.id.to_pay_btn).isShown());
    }
}
