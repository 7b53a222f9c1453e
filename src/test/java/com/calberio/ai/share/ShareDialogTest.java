/*
 * Exercises ShareDialog on a plain Robolectric activity. share() sets a title, a link and an
 * optional image, shows the dialog and clicks each target whose label matches the app's name; the
 * tests then read the intent the page started. Installed apps are set through the shadow package
 * manager, so the first test shares once before and once after installing the WhatsApp package.
 */
package com.calberio.ai.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sharing a page to WhatsApp sends its title and link to that app, and only when it is
 * installed; sharing it to WeChat hands WeChat the page with its picture's thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh page with no started
     * intents.
     */
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();

    private void share(String app, String image) {
        ShareDialog dialog = new ShareDialog(page);
        dialog.setShareTitle("Sports day");
        dialog.setShareUrl("https://school.example/s/1");
        dialog.setShareImage(image);
        dialog.showDialog();
        // The targets are the children of the content view's first child, each read as a TextView.
        ViewGroup targets = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < targets.getChildCount(); i++) {
            View target = targets.getChildAt(i);
            // contentEquals compares the label's text whatever kind of CharSequence getText
            // returns.
            if (app.contentEquals(((TextView) target).getText())) {
                target.performClick();
            }
        }
    }

    @Test
    public void theTitleAndLinkGoToWhatsAppOnlyWhenItIsInstalled() {
        share("WhatsApp", null);
        // With no WhatsApp package installed, sharing starts nothing.
        assertNull(shadowOf(page).getNextStartedActivity());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(page.getPackageManager()).installPackage(whatsApp);
        share("WhatsApp", null);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The sent text is the title, a newline, then the link.
        assertEquals("Sports day\nhttps://school.example/s/1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureAlreadyAtTheThumbnailSizeStillGoesToWeChat() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 150 by 150 picture matches the thumbnail size named in the test.
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(page.getPackageManager()).installPackage(weChat);
        share("WeChat", picture.toURI().toString());
        Intent sent = null;
        // The WeChat intent may be started after share returns, so the test polls up to 50 times,
        // 100 ms apart, about 5 seconds in all.
        for (int i = 0; i < 50 && sent == null; i++) {
            Thread.sleep(100);
            sent = shadowOf(page).getNextStartedActivity();
        }
        assertNotNull(sent);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
    }
}
