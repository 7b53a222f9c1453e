package com.calberio.ai.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sharing a page to WhatsApp sends its title and link to that app, and only when it is
 * installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();

    private void shareToWhatsApp() {
        ShareDialog dialog = new ShareDialog(page);
        dialog.setShareTitle("Sports day");
        dialog.setShareUrl("https://school.example/s/1");
        dialog.showDialog();
        ViewGroup targets = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < targets.getChildCount(); i++) {
            View target = targets.getChildAt(i);
            if ("WhatsApp".contentEquals(((TextView) target).getText())) {
                target.performClick();
            }
        }
    }

    @Test
    public void theTitleAndLinkGoToWhatsAppOnlyWhenItIsInstalled() {
        shareToWhatsApp();
        assertNull(shadowOf(page).getNextStartedActivity());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(page.getPackageManager()).installPackage(whatsApp);
        shareToWhatsApp();
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Sports day\nhttps://school.example/s/1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
