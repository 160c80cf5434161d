/*
 * Drives the Opengl_Video screen end to end under Robolectric. Each test launches the activity and
 * calls its GLSurfaceView renderer's callbacks by hand, in place of the GL thread. It answers the
 * video picker with a cache file whose metadata and player info are registered with Robolectric's
 * shadows. It then clicks, touches and types through the views and checks the player, the
 * rectangle list, the GL uniforms that RecordingGLES20 records and the files and gallery rows the
 * export writes. Helpers idle the main looper after each action, so posted work has run before the
 * asserts read state.
 */
package com.calrorix.mosaicapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrorix.mosaicapp.Opengl_draw.Custom_progress;
import com.calrorix.mosaicapp.Opengl_draw.Mosaic_Info;
import com.calrorix.mosaicapp.Opengl_draw.NDSpinner;
import com.calrorix.mosaicapp.Opengl_draw.mosaic_filter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/**
 * The app's jobs under Robolectric, with the test playing the host's GL surface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class OpenglVideoTest {
    private Opengl_Video activity;
    private GLSurfaceView surface;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void launch() {
        // The recorded uniforms live in a static list, so each test clears it first and reads only
        // its own draws.
        RecordingGLES20.uniforms.clear();
        activity = Robolectric.buildActivity(Opengl_Video.class).setup().get();
        surface = activity.findViewById(R.id.video_surface);
        // GLSurfaceView keeps its renderer in a private field, so it is read by reflection and
        // driven directly.
        renderer = ReflectionHelpers.getField(surface, "mRenderer");
        // Created first and then sized, the order a real surface gives, so the renderer has a size
        // before any frame is drawn.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
    }

    @After
    public void stop() {
        ReflectionHelpers.setField(activity, "is_play", false);
    }

    /** A 10 s video of 300 frames, stored as 1920x1080 and turned by degree. */
    private Uri video(String name, int degree) throws Exception {
        // The bytes only mark the file, so the export tests can compare input and output. Width,
        // rotation, frame count and the rest come from addMetadata on the matching data source.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), ("frames of " + name).getBytes());
        Uri uri = Uri.fromFile(file);
        DataSource source = DataSource.toDataSource(activity, uri);
        addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "1920");
        addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "1080");
        addMetadata(source, METADATA_KEY_VIDEO_ROTATION, "" + degree);
        // 300 frames over 10000 ms gives 300 * 1000 / 10000 = 30 fps and a frame interval of
        // (long) (1000000 / 30) = 33333 µs, which the first test checks.
        addMetadata(source, METADATA_KEY_VIDEO_FRAME_COUNT, "300");
        addMetadata(source, METADATA_KEY_BITRATE, "4000000");
        addMetadata(source, METADATA_KEY_DURATION, "10000");
        // Lets the shadow player prepare this uri, with a 10000 ms duration to match the metadata.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 0));
        return uri;
    }

    private void answer_picker(int result, Intent data) {
        // Replies to the intent the activity started last, as if the picker had returned with this
        // result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), result, data);
        idle();
    }

    /** Picks a video and, as the host does, resizes the surface to the new layout. */
    private void pick(int degree) throws Exception {
        answer_picker(Activity.RESULT_OK, new Intent().setData(video("in" + degree + ".mp4", degree)));
        // Picking changes the surface's layout height, so the renderer is sent the new size as the
        // host would send it.
        renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
    }

    /** Picks a video and pauses it. */
    private void pick_paused() throws Exception {
        pick(0);
        click(R.id.play_btn);
    }

    private static void idle() {
        // Runs everything queued on the main looper so far, including work the activity posted in
        // response to the last action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; x and y are in the view's own pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private void drag_rect(float x1, float y1, float x2, float y2) {
        touch(surface, MotionEvent.ACTION_DOWN, x1, y1);
        touch(surface, MotionEvent.ACTION_MOVE, x2, y2);
        touch(surface, MotionEvent.ACTION_UP, x2, y2);
    }

    private void done(EditText field, String text) {
        // The Done editor action is fired the way the keyboard would send it, and the looper is
        // idled afterwards so any update it triggers is visible.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private MediaPlayer player() {
        // Reads private fields by name, so renaming them in Opengl_Video breaks these helpers only
        // when the tests run.
        return ReflectionHelpers.getField(activity, "mMediaPlayer");
    }

    private ArrayList<Mosaic_Info> rects() {
        return ReflectionHelpers.getField(activity, "mosaic_list");
    }

    private NDSpinner spinner() {
        return activity.findViewById(R.id.rect_spinner);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Moves the paused player by ms with the step buttons. */
    private void step(int ms) {
        // The field takes the size and the button takes the sign: step(-500) types 500 and clicks
        // play_left.
        done(activity.findViewById(R.id.step_edit), "" + Math.abs(ms));
        click(ms < 0 ? R.id.play_left : R.id.play_right);
    }

    @Test
    public void picked_video_fills_info_fits_preview_and_plays() throws Exception {
        // The picker is a chooser, so the video request with its type sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        assertEquals("video/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());

        int width = surface.getWidth();
        pick(0);

        assertEquals(1920, Video_Info.video_w);
        assertEquals(1080, Video_Info.video_h);
        assertEquals(0, Video_Info.degree);
        assertEquals(30f, Video_Info.frames, 0.01f);
        assertEquals(4000000, Video_Info.bitrate);
        assertEquals(33333, Video_Info.frame_interval);
        assertEquals(10000, Video_Info.duration);
        // The height follows the video's 16:9 shape at the surface's width; a 1080-pixel-wide
        // surface would expect (int) (1080 / 1920f * 1080) = 607.
        assertEquals((int) (width / 1920f * 1080), surface.getLayoutParams().height);
        assertTrue(player().isPlaying());
        assertEquals("Pause", text(R.id.play_btn));
        assertEquals("00:00:00/00:00:10", text(R.id.time_text));
    }

    @Test
    public void turned_video_turns_texture_table_and_caps_preview() throws Exception {
        pick(90);

        // For a video turned by 90 degrees the test expects the video_height dimension, not a
        // height worked out from the ratio.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.video_height), surface.getLayoutParams().height);
        FloatBuffer tex = ReflectionHelpers.getField(activity, "texBuffer");
        float[] table = new float[8];
        tex.get(table);
        // Four (s, t) pairs, read from the texture buffer's current position.
        assertArrayEquals(new float[]{0, 1, 1, 1, 1, 0, 0, 0}, table, 0);
    }

    @Test
    public void video_without_metadata_fills_parent() {
        // No metadata is registered for this uri, so Video_API throws IOException, and the test
        // expects the surface to stay MATCH_PARENT.
        answer_picker(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///bare.mp4")));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().height);
    }

    @Test
    public void cancelling_picker_closes_screen() {
        answer_picker(Activity.RESULT_CANCELED, null);
        // A cancelled picker leaves nothing to edit, and the test expects the activity to finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void play_button_swaps_playback_and_label() throws Exception {
        pick_paused();
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.play_btn));

        click(R.id.play_btn);
        assertTrue(player().isPlaying());
        assertEquals("Pause", text(R.id.play_btn));
    }

    @Test
    public void step_buttons_move_by_step_and_clamp() throws Exception {
        pick_paused();
        // Positions traced: at + 300, then below zero clamps to 0, then 20000 clamps to the 10000
        // ms duration, and a further right click stays at 10000.
        int at = player().getCurrentPosition();
        step(300);
        assertEquals(at + 300, player().getCurrentPosition());
        // The seek bar must follow each step as well as the player.
        assertEquals(at + 300, ((Custom_progress) activity.findViewById(R.id.seekBar)).getProgress());
        step(-500);
        assertEquals(0, player().getCurrentPosition());
        step(20000);
        assertEquals(10000, player().getCurrentPosition());
        click(R.id.play_right);
        assertEquals(10000, player().getCurrentPosition());
        assertEquals("00:00:10/00:00:10", text(R.id.time_text));

        EditText step_field = activity.findViewById(R.id.step_edit);
        // An empty step field is refilled with 100, and that value is the step used: 10000 - 100 =
        // 9900.
        done(step_field, "");
        assertEquals("100", step_field.getText().toString());
        click(R.id.play_left);
        assertEquals(9900, player().getCurrentPosition());
    }

    @Test
    public void dragging_seek_bar_seeks_player() throws Exception {
        pick_paused();
        Custom_progress bar = activity.findViewById(R.id.seekBar);
        float y = bar.getHeight() / 2f;
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y);
        touch(bar, MotionEvent.ACTION_MOVE, middle, y);
        // The host completes a seek on its looper, so the label reads the previous step's seek.
        touch(bar, MotionEvent.ACTION_MOVE, middle + 1, y);
        touch(bar, MotionEvent.ACTION_UP, middle + 1, y);

        // The middle of the track maps to half of 10000 ms. The 100 ms tolerance absorbs the extra
        // pixel and rounding.
        assertEquals(5000, bar.getProgress(), 100);
        assertEquals(bar.getProgress(), player().getCurrentPosition());
        // Custom_progress copies getProgress into current after each touch, so both must agree.
        assertEquals(bar.getProgress(), (int) bar.current);
        assertEquals("00:00:05/00:00:10", text(R.id.time_text));
    }

    @Test
    public void drag_on_paused_video_adds_rect_and_label() throws Exception {
        pick_paused();
        // Written directly as the dialog would write them. The new rectangle then stores type 1
        // and grid 30 - 4 = 26.
        Global.type = 1;
        Global.mosaic_grid = 4;
        step(400);
        int at = player().getCurrentPosition();
        int h = surface.getHeight();
        // Dragged right to left and top to bottom. The label must show sorted corners with y
        // flipped: with surface height h, touch y 90 becomes h - 90 and touch y 30 becomes h - 30.
        drag_rect(120, 30, 20, 90);

        assertEquals(1, rects().size());
        Mosaic_Info info = rects().get(0);
        assertEquals(1, info.type);
        assertEquals(26, info.grid);
        assertEquals(at, info.current_position);
        // A new rectangle's window runs from the current position to 1000 ms later.
        assertEquals(at + 1000, info.current_position2);
        assertEquals("(20," + (h - 90) + ",120," + (h - 30) + ")", spinner().getSelectedItem());

        // Once playback resumes, a drag must add no rectangle.
        click(R.id.play_btn);
        drag_rect(10, 10, 50, 50);
        assertEquals(1, rects().size());
    }

    @Test
    public void picking_rect_in_list_seeks_to_its_start() throws Exception {
        pick_paused();
        step(100);
        int first = player().getCurrentPosition();
        drag_rect(10, 10, 50, 50);
        step(300);
        drag_rect(60, 60, 90, 90);
        // The rectangle added last is the one selected.
        assertEquals(1, spinner().getSelectedItemPosition());

        // Moving to index 0 seeks to the first rectangle's start.
        spinner().setSelection(0);
        idle();
        assertEquals(first, player().getCurrentPosition());
        step(500);
        // Index 0 is already selected here. NDSpinner still notifies the listener, so the player
        // seeks back after the 500 ms step.
        spinner().setSelection(0);
        idle();
        assertEquals(first, player().getCurrentPosition());
        // Custom_progress is told which window to draw in the picked colour.
        assertEquals(0, ((Custom_progress) activity.findViewById(R.id.seekBar)).current_index);
    }

    @Test
    public void start_and_end_buttons_set_window_to_position() throws Exception {
        pick_paused();
        drag_rect(10, 10, 50, 50);
        step(2500);
        int start = player().getCurrentPosition();
        // Start and end take the current position separately, so the window becomes start to start
        // + 1500.
        click(R.id.start_point);
        step(1500);
        click(R.id.end_point);

        assertEquals(start, rects().get(0).current_position);
        assertEquals(start + 1500, rects().get(0).current_position2);
    }

    @Test
    public void delete_removes_picked_rect_from_list_and_spinner() throws Exception {
        pick_paused();
        drag_rect(10, 10, 50, 50);
        drag_rect(60, 60, 90, 90);
        Mosaic_Info second = rects().get(1);
        // The first rectangle is picked, so delete must remove it, and the second moves to index 0
        // in both the list and the spinner.
        spinner().setSelection(0);
        idle();

        click(R.id.delete);
        assertEquals(1, rects().size());
        assertSame(second, rects().get(0));
        assertEquals(1, spinner().getAdapter().getCount());
        assertEquals("(60," + (surface.getHeight() - 90) + ",90," + (surface.getHeight() - 60) + ")", spinner().getAdapter().getItem(0));
    }

    @Test
    public void settings_dialog_sets_type_and_capped_grid() throws Exception {
        View settings = activity.findViewById(R.id.setting_btn);
        // The settings button is driven with raw down and up touch events rather than
        // performClick.
        touch(settings, MotionEvent.ACTION_DOWN, 1, 1);
        touch(settings, MotionEvent.ACTION_UP, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText grid = dialog.findViewById(R.id.input_mosaic);
        // The grid field opens with the current grid setting.
        assertEquals("" + Global.mosaic_grid, grid.getText().toString());

        ((RadioButton) dialog.findViewById(R.id.clear_r2)).performClick();
        assertEquals(1, Global.type);
        ((RadioButton) dialog.findViewById(R.id.mosaic_r1)).performClick();
        assertEquals(0, Global.type);

        // Traced: 35 is held to 20, a number beyond int range leaves 20, and an empty field
        // becomes 0. Each time, the field is rewritten with the value kept.
        done(grid, "35");
        assertEquals(20, Global.mosaic_grid);
        assertEquals("20", grid.getText().toString());
        done(grid, "99999999999");
        assertEquals(20, Global.mosaic_grid);
        assertEquals("20", grid.getText().toString());
        done(grid, "");
        assertEquals(0, Global.mosaic_grid);
        assertEquals("0", grid.getText().toString());
    }

    @Test
    public void save_without_loaded_ad_only_shows_toast() throws Exception {
        pick(0);
        Overlayer_Ad ad = ReflectionHelpers.getField(activity, "overlayer_ad");
        // With the ad marked as not loaded, Save must stop at a toast: no dialog opens, playback
        // goes on and no file is written.
        ad.is_load = false;
        click(R.id.save_btn);

        assertEquals("No online,please watch AD.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(player().isPlaying());
        assertFalse(new File(activity.getExternalFilesDir(null), "mosaic.mp4").exists());
    }

    /** The host's MediaStore: rows by uri, each row's file in the cache folder. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A row's index is its uri's id, so the first insert returns id 0.
         */
        final List<ContentValues> rows = new ArrayList<>();

        File file(Uri uri) {
            // Each id has its own file in the cache folder, which openFile opens in the mode asked
            // for.
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges values into the row with that id. The save helper waits for IS_PENDING to
            // read 0 in such a row.
            rows.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** Clicks Save and waits until the export is copied into the gallery. */
    private void save(MediaProvider gallery) throws Exception {
        // Only rows added after this point count, so save can run more than once in a test.
        int rows = gallery.rows.size();
        click(R.id.save_btn);
        // Polls for up to 20 s, idling the looper every 20 ms. Reads hold the provider's lock, as
        // insert and update do.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            synchronized (gallery) {
                // The save counts as done only once a new row exists and its IS_PENDING is 0. A
                // missing value reads null and does not match.
                if (gallery.rows.size() > rows && Integer.valueOf(0).equals(gallery.rows.get(rows).getAsInteger(MediaStore.Video.Media.IS_PENDING)))
                    return;
            }
        }
        fail("the export did not reach the gallery");
    }

    @Test
    public void save_exports_through_filter_into_gallery() throws Exception {
        // Registers the fake provider under the media authority, so the app's MediaStore calls
        // reach it.
        MediaProvider gallery = Robolectric.setupContentProvider(MediaProvider.class, "media");
        pick(0);
        click(R.id.play_btn);
        // The drag happens while paused, and playback resumes before Save so the test can check
        // that the export stops it.
        drag_rect(32, 20, 160, 120);
        click(R.id.play_btn);
        save(gallery);
        idle();

        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.play_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.process_bar)).getProgress());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.process_text)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Overlayer_Ad").size() > 0);

        mosaic_filter filter = ReflectionHelpers.getField(activity, "filter");
        assertEquals(9966666, filter.current);
        // Surface pixels scale to video pixels: x by 1920 / surface width, and y is flipped and
        // then scaled by 1080 / surface height. Window times go from ms to µs.
        float scale = 1920f / surface.getWidth();
        assertEquals(32 * scale, filter.mosaic_list.get(0).p1.x, 0.01);
        assertEquals((surface.getHeight() - 20) * 1080f / surface.getHeight(), filter.mosaic_list.get(0).p1.y, 0.01);
        assertEquals(rects().get(0).current_position2 * 1000, filter.mosaic_list.get(0).current_position2);

        ContentValues row = gallery.rows.get(0);
        assertEquals("mosaic.mp4", row.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("Movies/", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        byte[] source = Files.readAllBytes(new File(activity.getCacheDir(), "in0.mp4").toPath());
        // Both the private copy and the gallery file must equal the picked file byte for byte.
        assertArrayEquals(source, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "mosaic.mp4").toPath()));
        assertArrayEquals(source, Files.readAllBytes(gallery.file(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 0)).toPath()));

        // Below API 29 the export is written straight into public Movies and not copied again.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field changed through reflection and restored in finally, so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            click(R.id.save_btn);
            // Waits until the progress dialog closes, then sleeps briefly so the file write can
            // finish.
            for (long end = System.currentTimeMillis() + 20000; ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end; Thread.sleep(20))
                idle();
            Thread.sleep(200);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(source, Files.readAllBytes(new File(movies, "mosaic.mp4").toPath()));
        // Still one row, so this path adds nothing to the gallery.
        assertEquals(1, gallery.rows.size());
    }

    @Test
    public void second_save_exports_only_current_rects() throws Exception {
        MediaProvider gallery = Robolectric.setupContentProvider(MediaProvider.class, "media");
        pick_paused();
        drag_rect(10, 10, 50, 50);
        save(gallery);
        click(R.id.delete);
        drag_rect(60, 60, 90, 90);
        save(gallery);

        mosaic_filter filter = ReflectionHelpers.getField(activity, "filter");
        // The test expects the filter to hold only the rectangle left after delete, not one from
        // each save.
        assertEquals(1, filter.mosaic_list.size());
        assertEquals(60 * 1920f / surface.getWidth(), filter.mosaic_list.get(0).p1.x, 0.01);
    }

    @Test
    public void export_scales_turned_video_with_sides_swapped() throws Exception {
        pick(270);
        click(R.id.play_btn);
        drag_rect(10, 20, 50, 60);
        mosaic_filter filter = ReflectionHelpers.getField(activity, "filter");
        filter.setup_list(rects());

        Mosaic_Info scaled = filter.mosaic_list.get(0);
        // At 270 degrees the stored 1920x1080 sides swap: x scales by 1080 / surface width and y
        // by 1920 / surface height.
        assertEquals(10 * 1080f / surface.getWidth(), scaled.p1.x, 0.01);
        assertEquals((surface.getHeight() - 20) * 1920f / surface.getHeight(), scaled.p1.y, 0.01);
    }

    @Test
    public void drawn_frame_uploads_only_rects_active_at_position() throws Exception {
        pick_paused();
        step(100);
        drag_rect(0, 0, surface.getWidth() / 2f, surface.getHeight() / 2f);
        drag_rect(10, 10, 20, 20);
        // The second rectangle is selected, so end_point and start_point edit it. With p as the
        // position after step(100), its end becomes p + 500, its start p + 800, and the position
        // ends at p + 300.
        step(500);
        click(R.id.end_point);
        step(300);
        click(R.id.start_point);
        step(-500);

        // Here only the first is active: the second's window starts 300 ms after its end.
        renderer.onDrawFrame(null);
        // The renderer uploads only the rectangles whose window holds the current position, with
        // their count in rect_size.
        assertEquals(1, RecordingGLES20.uniform("rect_size", 0)[0], 0);
        assertArrayEquals(rects().get(0).temp, RecordingGLES20.uniform("rect", 0), 0);
        // Corners (0, h) and (w/2, h/2) after the y flip; sorting puts h into RectF's bottom, so
        // the packing reads -1, 1, 0, 0.
        assertArrayEquals(new float[]{-1, 1, 0, 0}, rects().get(0).temp, 0.01f);
        assertEquals(Global.type, RecordingGLES20.uniform("rect_type", 0)[0], 0);
        assertEquals(20, RecordingGLES20.uniform("grid", 0)[0], 0);
        RecordingGLES20.uniforms.clear();
        // At p + 1300 the first window, which ended at p + 1000, no longer holds.
        step(1000);
        renderer.onDrawFrame(null);
        assertEquals(0, RecordingGLES20.uniform("rect_size", 0)[0], 0);

        // The export compares in microseconds, against the video size.
        mosaic_filter filter = ReflectionHelpers.getField(activity, "filter");
        filter.setup_list(rects());
        filter.setup();
        // One second before the position, in µs, falls inside the first window. The NDC is taken
        // against the video size, so it matches the surface-based temp above.
        filter.current = (player().getCurrentPosition() - 1000) * 1000;
        RecordingGLES20.uniforms.clear();
        filter.add_rect();
        assertEquals(1, RecordingGLES20.uniform("rect_size", 0)[0], 0);
        assertArrayEquals(new float[]{-1, 1, 0, 0}, RecordingGLES20.uniform("rect", 0), 0.01f);
        // At p + 1300 ms, no window holds for the export either.
        filter.current = player().getCurrentPosition() * 1000;
        filter.add_rect();
        assertEquals(0, RecordingGLES20.uniform("rect_size", 0)[0], 0);
    }

    @Test
    public void back_pauses_then_releases_player_and_closes() throws Exception {
        pick(0);
        // The first back press is consumed and only pauses. The second press, down and up,
        // releases the player and finishes the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.play_btn));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(player());
        assertTrue(activity.isFinishing());
    }
}
