package com.calberio.ai.widget.dialog;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.model.AppPreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * W4: a visitor's main screen shows the community adverts in a pop-up once the visitor prompt is
 * closed; an advert's tap opens its page, counts the click and closes the pop-up.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseDialogTest {

    private static AdvertiseDialog advert() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AdvertiseDialog && dialog.isShowing()) return (AdvertiseDialog) dialog;
        }
        return null;
    }

    @Test
    public void theVisitorsAdvertOpensItsPageAndCountsTheClick() throws Exception {
        SchoolServerSession server = new SchoolServerSession();
        try {
            // the base data the start saved
            new AppPreferenceStore().saveBaseData(server.context, new JSONObject("{\"advertising_list\":{\"1\":[{\"advertisingId\":\"a7\","
                    + "\"title\":\"Summer camp\",\"link\":\"https://school.example/ad?action=gotoBaseWebView&url=https%3A%2F%2Fschool.example%2Fcamp\"}]}}"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.igone_btn) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.igone_btn).performClick();

            waitUntil(() -> advert() != null);
            AdvertiseDialog advert = advert();
            RecyclerView cards = advert.findViewById(R.id.recycler_hor_view);
            assertEquals(1, cards.getAdapter().getItemCount());
            RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, 0);
            cards.getAdapter().bindViewHolder(card, 0);
            card.itemView.findViewById(R.id.adv_img).performClick();

            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("https://school.example/camp", page.getStringExtra("url"));
            assertFalse(advert.isShowing());
            waitUntil(() -> server.requests().contains("/saveAdvertisingClickCount"));
            assertTrue(server.requests().contains("advertisingId=a7"));
        } finally {
            server.stop();
        }
    }
}
