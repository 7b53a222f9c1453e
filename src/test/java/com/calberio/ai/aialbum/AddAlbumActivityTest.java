package com.calberio.ai.aialbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.photoalbum.bean.MediaBean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * A teacher creates a grade album: its name, the grades that see it, and a cover picked
 * from the gallery, cropped and uploaded, saved under its stored name and then listed with its
 * audience and cover; an album edited from its screen shows what was saved.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAlbumActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    private static NumberPicker wheel(View view) {
        for (int i = 0; !(view instanceof NumberPicker) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = wheel(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof NumberPicker ? (NumberPicker) view : null;
    }

    /** Picks the album type at this place of the type wheel, and the one audience shown under that name. */
    private static void audience(AddAlbumActivity form, int type, String name) {
        Finger.tap(form.findViewById(R.id.album_type_tv));
        wheel(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setValue(type);
        Finger.tap(form, form.getString(R.string.confirm));
        SwitchAreaActivity area = Finger.next(form);
        Finger.tap(area, name);
        Finger.tap(area.findViewById(R.id.right_tv));
        Finger.back(form, area);
    }

    /** Opens the album with the name from the list, and its form from the album's menu, filled from the album. */
    private static AddAlbumActivity edit(AiPhotoIndexActivity albums, String name) {
        return edit(AiPhotoIndexActivityTest.open(albums, name));
    }

    /** Opens the album's form from its menu, filled from the album. */
    private static AddAlbumActivity edit(AlbumDetailActivity album) {
        Finger.tap(album.findViewById(R.id.menu_btn));
        Finger.tap(album, album.getString(R.string.album_item_edit));
        AddAlbumActivity form = Finger.next(album);
        EditText named = form.findViewById(R.id.album_name_edit);
        SchoolServerSession.waitUntil(() -> named.getText().length() > 0);
        return form;
    }

    /** Picks the form's cover from the gallery's picture of this name, and answers what the uploader stored. */
    private ArrayList<MediaBean> cover(AddAlbumActivity form, String name) throws Exception {
        Finger.tap(form.findViewById(R.id.cover_img));
        DeviceGallery.allow();
        Finger.tap(form, "Picture");
        DeviceGallery.pick(form, DeviceGallery.picture(folder.newFile(name), 80, 60));
        Activity uploader = Finger.next(form);
        Finger.back(form, uploader);
        return shadowOf(uploader).getResultIntent().getParcelableArrayListExtra("mediaList");
    }

    /**
     * From the teacher's Functions: the album's type picked, its grades chosen, and its
     * cover picked through the Picture item of the cover's sheet.
     */
    @Test
    // pictures decoded as a device decodes them: a reply that is no picture shows none
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTeacherCreatesAGradeAlbumWithACroppedCover() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity index = Finger.function(main, "AI albums");
        Finger.tap(index, "Add album");
        AddAlbumActivity add = Finger.next(index);
        ((EditText) add.findViewById(R.id.album_name_edit)).setText("Swimming gala");

        // the second type, a grade album, asks for its grades
        audience(add, 1, "Primary 4");

        ArrayList<MediaBean> stored = cover(add, "gala.jpg");
        // the cropped copy is what went up
        assertFalse(stored.get(0).getUploadPath().endsWith("gala.jpg"));

        Finger.tap(add.findViewById(R.id.add_tv));
        String saved = server.request("mobile/album/save");
        assertTrue(saved, saved.contains("name=Swimming gala") && saved.contains("albumType=2")
                && saved.contains("areaCodes=[{\"id\":\"4\",\"type\":\"1\"}]") && saved.contains("coverUrl=" + stored.get(0).getUploadPath() + ","));
        // the album list, told of the new album, reads it again with the album in it: its
        // audience, the grade picked, and its cover, the picture stored, asked for by its key
        ViewGroup cell = (ViewGroup) Finger.shown(index, "Swimming gala").getParent();
        assertEquals("Primary 4", ((TextView) cell.findViewById(R.id.desc_tv)).getText().toString());
        ImageView cover = cell.findViewById(R.id.imageView);
        SchoolServerSession.waitUntil(() -> cover.getDrawable() != null);
        assertTrue(server.requests().contains("GET /mobile/" + stored.get(0).getUploadPath()));
    }

    /**
     * From an album's screen, through the album list its new photos are put in: a whole-school
     * album made there leaves the album's screen named as it was.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewAlbumMadeForNewPhotosLeavesTheAlbumOpenNamedAsItWas() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AlbumDetailActivity fair = AiPhotoIndexActivityTest.open(Finger.function(main, "AI albums"), "Science fair");
        Finger.tap(fair.findViewById(R.id.add_img));
        AddPhotoActivity photos = Finger.next(fair);
        Finger.tap(photos.findViewById(R.id.album_select_tv));
        AlbumListActivity list = Finger.next(photos);
        Finger.tap(list, list.getString(R.string.album_add));
        AddAlbumActivity add = Finger.next(list);
        ((EditText) add.findViewById(R.id.album_name_edit)).setText("Swimming gala");
        Finger.tap(add.findViewById(R.id.album_type_tv));
        Finger.tap(add, add.getString(R.string.confirm));
        cover(add, "gala.jpg");
        Finger.tap(add.findViewById(R.id.add_tv));
        Finger.tap(Finger.view(add, R.id.confirm_btn));
        Finger.back(list, add);
        assertTrue(server.request("mobile/album/save").contains("name=Swimming gala"));
        list.onBackPressed();
        Finger.back(photos, list);
        photos.onBackPressed();
        Finger.back(fair, photos);
        Finger.shown(fair, "Science fair");
        assertNull(Finger.shown(fair.getWindow().getDecorView(), "Swimming gala"));
    }

    /**
     * From the teacher's Functions: an album opened for editing shows its own form (not the
     * first album's); saved with a new name as an Activity album for a teacher, the list shows the
     * name with the teacher as its audience and the other albums as they were, and the form
     * opened again shows what was saved. An Activity album saved as it is keeps its teachers, whether
     * they came with it or were picked in the form.
     */
    @Test
    public void anEditedAlbumShowsInTheListAndItsFormWithWhatWasSaved() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity albums = Finger.function(main, "AI albums");
        AddAlbumActivity trip = edit(albums, "P4A class trip");
        assertEquals("Chan Tai Man, Lee Ka Yan", ((TextView) trip.findViewById(R.id.album_area_tv)).getText().toString());
        Finger.tap(trip.findViewById(R.id.add_tv));
        int lists = server.count("mobile/album/list");
        Finger.tap(Finger.view(trip, R.id.confirm_btn));
        // the list read again after the save names the teachers whose ids the album holds
        server.request("mobile/album/list", lists);
        SchoolServerSession.answered();
        ViewGroup line = (ViewGroup) Finger.shown(albums, "P4A class trip").getParent();
        assertEquals("Chan Tai Man, Lee Ka Yan", ((TextView) line.findViewById(R.id.desc_tv)).getText().toString());

        AddAlbumActivity edit = edit(albums, "Science fair");
        EditText name = edit.findViewById(R.id.album_name_edit);
        assertEquals("Science fair", name.getText().toString());
        assertEquals("Projects from every class.", ((EditText) edit.findViewById(R.id.introduction_edit)).getText().toString());
        name.setText("Science fair 2026");
        // made an Activity album, the third type, whose audience is the teachers picked
        audience(edit, 2, "Lee Ka Yan");
        Finger.tap(edit.findViewById(R.id.add_tv));
        Finger.tap(Finger.view(edit, R.id.confirm_btn));

        ViewGroup cell = (ViewGroup) Finger.shown(albums, "Science fair 2026").getParent();
        assertEquals("Lee Ka Yan", ((TextView) cell.findViewById(R.id.desc_tv)).getText().toString());
        Finger.shown(albums, "Sports day");
        AddAlbumActivity form = edit(albums, "Science fair 2026");
        assertEquals("Science fair 2026", ((EditText) form.findViewById(R.id.album_name_edit)).getText().toString());
        // saved as it is, it keeps the teacher it was given
        Finger.tap(form.findViewById(R.id.add_tv));
        Finger.shown(form, form.getString(R.string.album_edit_success));
        String saved = server.request("mobile/album/save");
        assertTrue(saved, saved.contains("areaCodes=[{\"id\":\"1002\""));
    }

    /**
     * An album edited from its screen, with a new name and type, shows them with its count of
     * photos, and hands its new name on to the screen that adds photos to it.
     */
    @Test
    public void anAlbumEditedFromItsScreenKeepsWhatWasSaved() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AlbumDetailActivity fair = AiPhotoIndexActivityTest.open(Finger.function(main, "AI albums"), "Science fair");
        AddAlbumActivity edit = edit(fair);
        ((EditText) edit.findViewById(R.id.album_name_edit)).setText("Science fair 2026");
        audience(edit, 2, "Lee Ka Yan");
        Finger.tap(edit.findViewById(R.id.add_tv));
        Finger.tap(Finger.view(edit, R.id.confirm_btn));
        Finger.back(fair, edit);
        assertEquals("Activity album · 1  photos", ((TextView) fair.findViewById(R.id.subtitle_tv)).getText().toString());

        Finger.tap(fair.findViewById(R.id.add_img));
        AddPhotoActivity photos = Finger.next(fair);
        assertEquals("Science fair 2026", ((TextView) photos.findViewById(R.id.album_select_tv)).getText().toString());
    }
}
