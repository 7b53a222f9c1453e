package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.SchoolServerSession;
import com.tencent.liteav.demo.play.SuperPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38: a video opened from a list loads its details, gets the signed playback and plays, and
 * asks for its related material.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperPlayerActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static SuperPlayerView player(View view) {
        if (view instanceof SuperPlayerView) {
            return (SuperPlayerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SuperPlayerView found = player(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theVideoIsSignedAndPlaysWithItsMaterial() {
        Intent intent = new Intent(server.context, SuperPlayerActivity.class)
                .putExtra("data", "{\"id\":\"503\",\"fileId\":\"vod-503\"}");
        SuperPlayerActivity activity = Robolectric.buildActivity(SuperPlayerActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        SuperPlayerView player = player(root);
        SchoolServerSession.waitUntil(() -> player.getPlayState() == 1);
        assertTrue(server.requests().contains("/mobile/video/getVideoFile"));
        assertTrue(server.requests().contains("/mobile/video/getPlaySign"));
        assertTrue(ScreenText.find(root, "Telling the time") != null);
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/video/share_list"));
    }
}
