package com.calberio.ai.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.vod.VodVideoListActivity;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.tim.IMUserListActivity;
import com.utilslibrary.widget.GuideGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * A school message to a class, from the class's page, with its parents preselected from
 * the class's layers and replies allowed until a date; an empty text is not sent, and the message
 * sent shows among the teacher's messages, its card counting the parents it went to, and its reply
 * bar opens the replies to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNewMessageActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The composer of P3A's messages: Functions, Classes and groups, the class's page and its message button. */
    private static AddNewMessageActivity compose(MainActivity main) {
        AdminProfileActivity groups = Finger.function(main, "Classes and groups");
        Finger.tap(groups, "P3A");
        GroupInfoActivity group = Finger.next(groups);
        Finger.tap(Finger.view(group, R.id.btn_add_msg));
        return Finger.next(group);
    }

    @Test
    public void aMessageWithRepliesGoesToTheClassAndItsReplyBarOpensItsReplies() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AddNewMessageActivity compose = compose(main);
        server.request("mobile/groups/layers");
        TextView recipients = compose.findViewById(R.id.text_activity);
        // the class's first audience it may send to, its parents
        SchoolServerSession.waitUntil(() -> recipients.getText().toString().startsWith("2"));

        // replies allowed until the date picked
        Finger.tap(Finger.view(compose, R.id.reply_switch_click));
        MessageReplySetActivity replies = Finger.next(compose);
        Finger.tap(Finger.view(replies, R.id.reply_valid_layout));
        Finger.tap(replies, replies.getString(R.string.confirm));
        Finger.tap(Finger.view(replies, R.id.right_btn));
        Finger.back(compose, replies);

        View publish = Finger.view(compose, R.id.publish_btn);
        Finger.tap(publish);
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/message/send"));

        ((EditText) compose.findViewById(R.id.editview)).setText("Sports day on Friday.");
        Finger.tap(publish);
        String sent = server.request("mobile/message/send");
        assertTrue(sent, sent.contains("title=Sports day on Friday.") && sent.contains("groups_id=3") && sent.contains("hasReply=1"));
        String sentToast = compose.getString(R.string.addnew_msg_success);
        SchoolServerSession.waitUntil(() -> sentToast.equals(ShadowToast.getTextOfLatestToast()));
        // The screen closes half a second after the reply.
        SchoolServerSession.waitUntil(compose::isFinishing);

        // the teacher's messages show it, its card counts the class's two parents as none checked,
        // and its reply bar opens the replies to it
        AddFragActivity messages = Finger.function(main, "Messages");
        TextView card = Finger.shown(messages, "Sports day on Friday.");
        assertEquals("0/2 people", Finger.<TextView>beside(card, R.id.text_count).getText().toString());
        Finger.tap(Finger.beside(card, R.id.im_reply_layout));
        IMUserListActivity replied = Finger.next(messages);
        assertTrue(replied.getIntent().getStringExtra("replyConfigJson").startsWith("{\"hours\":"));
    }

    /** By email only: with the App option unchecked, the class's message goes by email. */
    @Test
    public void aMessageWithTheAppOptionOffGoesByEmail() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AddNewMessageActivity compose = compose(main);
        server.request("mobile/groups/layers");
        TextView recipients = compose.findViewById(R.id.text_activity);
        SchoolServerSession.waitUntil(() -> recipients.getText().toString().startsWith("2"));
        Finger.tap(Finger.view(compose, R.id.formcheck_app));
        ((EditText) compose.findViewById(R.id.editview)).setText("Sports day on Friday.");
        Finger.tap(Finger.view(compose, R.id.publish_btn));
        String sent = server.request("mobile/message/send");
        assertTrue(sent, sent.contains("send_app=2") && sent.contains("send_email=1"));
    }

    /**
     * From the Messages' "+": the composer's picker holds the whole school, and the class
     * picked there and a teacher found there by name receive the message, which shows among the
     * teacher's messages, counting them: the class's student reads it in the inbox.
     */
    @Test
    public void aMessageFromTheMessagesPlusGoesToAClassAndAPersonPickedInTheWholeSchool() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AddFragActivity messages = Finger.function(main, "Messages");
        Finger.tap(Finger.view(messages, R.id.right_btn));
        AddNewMessageActivity compose = Finger.next(messages);
        Finger.tap(Finger.view(compose, R.id.group_activity));
        SelectUserActivity picker = Finger.next(compose);
        assertTrue(server.request("mobile/groups/layers").contains("groupsId=0"));
        Finger.tap(picker, "P4A");
        // and a teacher found by name in the whole school
        ((EditText) picker.findViewById(R.id.search_text)).setText("Lee");
        Finger.tap(Finger.view(picker, R.id.search_user_layout));
        SearchUserListActivity found = Finger.next(picker);
        Finger.tap(found, "Lee Ka Yan");
        Finger.tap(Finger.view(found, R.id.navbar_top_right_text));
        Finger.back(picker, found);
        Finger.tap(Finger.view(picker, R.id.navbar_top_right_text));
        Finger.back(compose, picker);

        ((EditText) compose.findViewById(R.id.editview)).setText("Library day for the whole class.");
        Finger.tap(Finger.view(compose, R.id.publish_btn));
        String sent = server.request("mobile/message/send");
        assertTrue(sent, sent.contains("groups_id=0") && sent.contains("codes=[{\"type\":\"1\",\"id\":\"61\"}]")
                && sent.contains("user_ids=1002,"));
        SchoolServerSession.waitUntil(compose::isFinishing);
        // the class's teacher, student and parent, and the teacher found
        TextView card = Finger.shown(Finger.function(main, "Messages"), "Library day for the whole class.");
        assertEquals("0/4 people", Finger.<TextView>beside(card, R.id.text_count).getText().toString());

        Finger.shown(Finger.function(Finger.start(server, "student1", "student123", 2, null), "Messages"), "Library day for the whole class.");
    }

    /**
     * A message's photos: "Photos and videos" offers the album, the two photos picked there show
     * in the message's strip, and Publish uploads them before the message is sent; the class's
     * message shows the uploaded photos, and "Save picture" in its viewer saves one to the
     * gallery. A parent of the class reads it with its photos.
     */
    @Test
    // pictures decoded as a device decodes them: a reply that is no picture shows none
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPickedFromTheAlbumShowsInTheStripAndGoesWithTheMessage() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(server.context.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AddNewMessageActivity compose = compose(main);

        DeviceGallery.allow();
        Finger.tap(compose, "Photos and videos");
        // the teacher may send videos too: the sheet asks which
        Finger.tap(compose, "Picture");
        Finger.tap(compose, "Album");
        DeviceGallery.pick(compose, DeviceGallery.picture(folder.newFile("trip.jpg"), 400, 300));
        // the photo's cell, with its delete button, comes before the add cell
        Finger.view(compose, R.id.iv_del);
        Finger.tap(compose, "Photos and videos");
        Finger.tap(compose, "Picture");
        Finger.tap(compose, "Album");
        DeviceGallery.pick(compose, DeviceGallery.picture(folder.newFile("bus.jpg"), 400, 300));
        // and a school video, checked in the videos' list, which its confirm hands back
        Finger.tap(compose, "Photos and videos");
        Finger.tap(compose, "Video");
        VodVideoListActivity videos = Finger.next(compose);
        Finger.tap(videos, "Telling the time");
        Finger.tap(videos, "Search");
        Finger.back(compose, videos);

        ((EditText) compose.findViewById(R.id.editview)).setText("Photos of the trip.");
        Finger.tap(Finger.view(compose, R.id.publish_btn));
        Base64UploadActivity upload = Finger.next(compose);
        Finger.back(compose, upload);
        assertTrue(server.request("mobile/uploadfile").matches(".*fileName=\\d+\\.jpg[,}].*"));
        assertTrue(server.request("mobile/message/send").contains("title=Photos of the trip."));
        // the uploaded photos and the video go with the message
        assertTrue(server.request("mobile/message/send").matches(".*imgs=[^,}]*\\d+\\.jpg,[^,}]*\\d+\\.jpg.*"));
        assertTrue(server.request("mobile/message/send").contains("vod-503"));

        // the class's messages show them again: the photos, then the video with its sent name
        SchoolServerSession.waitUntil(compose::isFinishing);
        AddFragActivity messages = Finger.function(main, "Messages");
        Gallery pages = Finger.<GuideGallery>beside(Finger.shown(messages, "Photos of the trip."), R.id.guideGallery).getGallery();
        assertEquals(3, pages.getAdapter().getCount());
        TextView video = pages.getAdapter().getView(2, null, pages).findViewById(R.id.title_tv);
        assertEquals("Telling the time", video.getText().toString());
        // its first page shows the uploaded photo, asked for by the name it was stored under
        String name = server.request("mobile/message/send").replaceFirst(".*imgs=([^,}]*).*", "$1");
        ImageView photo = pages.getChildAt(0).findViewById(R.id.imageView);
        SchoolServerSession.waitUntil(() -> photo.getDrawable() != null);
        assertTrue(server.requests().contains("GET /mobile/" + name));

        Finger.tap(photo);
        // the media store takes the saved picture (the picker's stand-in for it only reads)
        ShadowContentResolver.registerProviderInternal("media", null);
        Finger.tap(Finger.view(messages, R.id.btn_down));
        Finger.tap(messages, messages.getString(R.string.img_save));
        String done = messages.getString(R.string.img_save_success);
        SchoolServerSession.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("calberio.uploads"), name).toPath()), saved.toByteArray());

        // the parent of a P3A student reads it on the Messages tab, with its two photos and the video
        MainActivity parent = Finger.start(server, "91234567", "parent123", 3, "852");
        Finger.tap(parent.findViewById(R.id.tabBarView), "Messages");
        Gallery read = Finger.<GuideGallery>beside(Finger.shown(parent, "Photos of the trip."), R.id.guideGallery).getGallery();
        assertEquals(3, read.getAdapter().getCount());
        ImageView first = read.getChildAt(0).findViewById(R.id.imageView);
        SchoolServerSession.waitUntil(() -> first.getDrawable() != null);
    }
}
