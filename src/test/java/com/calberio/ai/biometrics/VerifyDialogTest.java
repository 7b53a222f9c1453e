package com.calberio.ai.biometrics;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppPreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * B4: the identity check a notice reply waits on (the notice screens open this dialog when the reply needs the
 * password): the server checks the password typed for the signed-in account, and only the right one lets the
 * reply go.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyDialogTest {

    @Test
    public void onlyTheAccountsPasswordLetsTheReplyGo() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        try {
            LastUser saved = new LastUser();
            saved.userName = "91234567";
            saved.userType = 3;
            saved.phoneCode = "852";
            new AppPreferenceStore().saveLastUser(server.context, saved);
            Activity notice = Robolectric.buildActivity(Activity.class).setup().get();
            AtomicInteger verified = new AtomicInteger();
            VerifyDialog dialog = new VerifyDialog(notice, VerifyDialog.VERIFY_TYPE_PASSWORD);
            dialog.setListener(new VerifyDialog.VerifyListener() {
                public void onVerified() {
                    verified.incrementAndGet();
                }

                public void onClose() {
                }
            });
            dialog.showCentered();

            ((EditText) dialog.findViewById(R.id.password_edit)).setText("wrong");
            dialog.findViewById(R.id.confirm_tv).performClick();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);
            assertEquals(0, verified.get());
            assertTrue(dialog.isShowing());

            ((EditText) dialog.findViewById(R.id.password_edit)).setText("parent123");
            dialog.findViewById(R.id.confirm_tv).performClick();
            waitUntil(() -> verified.get() == 1);
            assertFalse(dialog.isShowing());
            assertTrue(server.request("mobile/user/login").contains("phone_code=852"));
        } finally {
            server.stop();
        }
    }
}
