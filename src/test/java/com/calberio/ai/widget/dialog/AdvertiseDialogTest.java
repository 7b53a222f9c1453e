package com.calberio.ai.widget.dialog;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.StartupActivity;
import com.calberio.ai.community.ActivityClassDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A visitor's main screen, reached from the app's start, shows the community advert of the
 * stand-in's base data in a pop-up once the visitor prompt is closed; a tap on its picture opens
 * the activity it names, counts the click and closes the pop-up.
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
    public void theVisitorsAdvertOpensItsActivityAndCountsTheClick() throws Exception {
        SchoolServerSession server = new SchoolServerSession();
        try {
            MainActivity main = Finger.next(Finger.open(StartupActivity.class, null));
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.igone_btn) != null);
            Finger.tap(ShadowDialog.getLatestDialog().findViewById(R.id.igone_btn));

            waitUntil(() -> advert() != null);
            AdvertiseDialog advert = advert();
            Finger.shown(main, "Junior football camp");
            ImageView picture = (ImageView) Finger.view(main, R.id.adv_img);
            // the picture the stand-in serves
            waitUntil(() -> picture.getDrawable() != null);
            assertTrue(server.requests().contains("/files/advert-football-camp.png"));
            Finger.tap(picture);

            ActivityClassDetailActivity activity = Finger.next(main);
            assertEquals("7101", activity.getIntent().getStringExtra("id"));
            assertFalse(advert.isShowing());
            waitUntil(() -> server.requests().contains("/saveAdvertisingClickCount"));
            assertTrue(server.requests().contains("advertisingId=a1"));
        } finally {
            server.stop();
        }
    }
}
