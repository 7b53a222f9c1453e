package com.calberio.ai.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.vm.fragment.VmRecordFragment;
import com.utilslibrary.widget.TabBarView;
import com.calberio.ai.ScreenText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * From the student's FutureBot cell, past the splash, the points page shows the balance
 * and the machine's latest message, and the Records tab the student's redemptions and top-ups;
 * the code page shows the student's code, and a machine that scans it ends the redemption done
 * while the points pay (the code then renewed), failed when they fall short, and the records opened again list the
 * redemption done.
 */
@RunWith(RobolectricTestRunner.class)
public class VMStartupActivityTest {
    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What a vending machine sends when it scans the code for goods of these points. */
    private static void scan(String code, String goods, int points) throws Exception {
        HttpURLConnection machine = (HttpURLConnection) new URL(System.getProperty("calberio.server") + "mobile/futureBot/scan").openConnection();
        machine.setDoOutput(true);
        try (OutputStream out = machine.getOutputStream()) {
            out.write(("code=" + code + "&goods=" + URLEncoder.encode(goods, "UTF-8") + "&points=" + points).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, machine.getResponseCode());
    }

    @Test
    public void aScanOfTheCodeEndsDoneWhileThePointsPayAndFailedWhenTheyFallShort() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        VMStartupActivity splash = Finger.function(main, "FutureBot");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VMIndexActivity index = Finger.next(splash);
        Finger.shown(index, "The FutureBot in the hall");
        Finger.shown(index, "120");
        // the Records tab lists the student's redemptions and top-ups
        TabBarView tabs = index.findViewById(R.id.tabBarView);
        Finger.tap(tabs.getTabView(1));
        SchoolServerSession.waitUntil(() -> index.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof VmRecordFragment);
        Finger.shown(index, "Reading award");
        Finger.shown(index, "Water bottle");
        Finger.tap(tabs.getTabView(0));

        Finger.tap(Finger.view(index, R.id.qrcode_img));
        VMCodeActivity code = Finger.next(index);
        SchoolServerSession.waitUntil(() -> ((ImageView) code.findViewById(R.id.qrcode_img)).getDrawable() != null);
        // the screen listens for the scans once the code shows
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/futureBot/scanMonitor"));
        SchoolServerSession.settle();
        String shown = server.code("student1");
        scan(shown, "Water bottle", 30);
        VMResultActivity done = Finger.next(code);
        Finger.shown(done, done.getString(R.string.vm_convert_success));
        Finger.shown(done, "Water bottle");
        Finger.shown(code, "90");
        // the code used is replaced by a fresh one
        SchoolServerSession.waitUntil(() -> server.count("mobile/futureBot/qrcode") == 2);

        Finger.tap(done.findViewById(R.id.again_tv));
        // back on the code screen, which listens for the scans again
        int listening = server.requests().split("/mobile/futureBot/scanMonitor").length;
        Finger.back(code, done);
        SchoolServerSession.waitUntil(() -> server.requests().split("/mobile/futureBot/scanMonitor").length > listening);
        SchoolServerSession.settle();
        scan(server.code("student1"), "Robot kit", 500);
        VMResultActivity failed = Finger.next(code);
        Finger.shown(failed, failed.getString(R.string.vm_convert_fail));

        // opened again, the records list the bottle redeemed today, and not the kit
        failed.finish();
        done.finish();
        code.finish();
        index.finish();
        VMStartupActivity again = Finger.function(main, "FutureBot");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VMIndexActivity reopened = Finger.next(again);
        Finger.shown(reopened, java.time.LocalDate.now().toString());
        Finger.shown(reopened, "Water bottle");
        assertNull(ScreenText.find(reopened.getWindow().getDecorView(), "Robot kit"));
    }
}
