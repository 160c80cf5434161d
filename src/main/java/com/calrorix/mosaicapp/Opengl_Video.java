/*
 * Lets the user pick a video, play it in an OpenGL view, draw mosaic rectangles over chosen time
 * windows, and export the result as an MP4. After the chooser returns, onActivityResult sizes the
 * view, corrects texture coordinates for rotation, prepares the MediaPlayer and starts a polling
 * thread that moves the seek bar and the time label. Each decoded frame reaches a SurfaceTexture,
 * is latched on the GL thread, and is drawn as a full-screen quad; add_rect passes the rectangles
 * active at that moment to the shader. Touches while paused append a Mosaic_Info to mosaic_list
 * and a matching label to rect_labels, so both lists share indexes. The UI thread and the GL
 * thread share mosaic_list and the player, which is why changes to them take the activity lock.
 * Saving hands the same list, quad buffers and shaders to an Mp4Composer filter.
 */
package com.calrorix.mosaicapp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.daasuu.mp4compose.composer.Mp4Composer;
import com.calrorix.mosaicapp.Opengl_draw.Custom_progress;
import com.calrorix.mosaicapp.Opengl_draw.Mosaic_Info;
import com.calrorix.mosaicapp.Opengl_draw.NDSpinner;
import com.calrorix.mosaicapp.Opengl_draw.Opengl_Rect;
import com.calrorix.mosaicapp.Opengl_draw.Process_dialog;
import com.calrorix.mosaicapp.Opengl_draw.mosaic_filter;
import com.calrorix.mosaicapp.Opengl_draw.video_setting_dialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class Opengl_Video extends AppCompatActivity implements SurfaceTexture.OnFrameAvailableListener {


    //OPENGL
    private GLSurfaceView glSurfaceView;
    /**
     * Linked preview program from video_vs and video_fs, built in onSurfaceCreated; the attribute
     * and uniform locations below are read from it.
     */
    private int mProgramHandle;
    /**
     * Created on the GL thread in onSurfaceCreated and set to null once released by back or
     * onDestroy; add_rect and onDrawFrame check for null under that rule.
     */
    private MediaPlayer mMediaPlayer;
    private SurfaceTexture msurface_texture;
    video_setting_dialog setting_dialog;

    private EditText step_edit;
    private ImageButton setting_btn;
    private Surface msurface;
    /**
     * Name of the external OES texture that receives the decoded frames through msurface_texture.
     */
    private int texture_id;
    private MediaSource source;
    /**
     * Step in milliseconds for the left and right buttons; step_edit replaces it, and an empty
     * entry falls back to 100.
     */
    private int m_step = 100;

    private Button left_btn, right_btn;

    private Button start_btn, end_btn;
    /**
     * True while playback should run; the polling thread loops on it, so setting it false ends
     * that thread at its next check.
     */
    private boolean is_play = false;


    private Overlayer_Ad overlayer_ad;

    //vertex
    private FloatBuffer vertexBuffer, texBuffer;
    private ShortBuffer indexBuffer;

    /**
     * Two triangles, 3-2-0 and 0-1-2, over the four corners in vertexBuffer (top-left,
     * bottom-left, bottom-right, top-right), which together cover the whole quad.
     */
    private short index[] = {3, 2, 0, 0, 1, 2};

    private int vPositionLoc;
    private int texCoordLoc;
    private int textureLoc;

    /**
     * Pixel-to-clip orthographic matrix with its origin at the bottom-left; Opengl_Rect.p_matrix
     * points at this same array, so rebuilding it in place also updates the rectangle overlay.
     */
    private float[] matrix_2d = new float[16];

    private Button play_btn, save_btn, delete_btn;
    private TextView time_view;

    private Custom_progress play_seek;

    //info
    private ArrayList<Mosaic_Info> mosaic_list = new ArrayList<Mosaic_Info>();


    /**
     * Set on the final back press; after it, add_rect and the frame callback stop touching the
     * player and the texture.
     */
    private boolean is_end = false;


    private Thread play_thread = null;
    private String play, pause;
    private Process_dialog process;

    private mosaic_filter filter;

    private NDSpinner rect_spinner;
    /**
     * Spinner labels, kept index-aligned with mosaic_list because both are appended and removed at
     * the same position.
     */
    private ArrayList<String> rect_labels = new ArrayList<String>();
    private ArrayAdapter<String> adp;
    private float[] m_rect;

    private Opengl_Rect drag_rect;

    /**
     * Uniform locations for the rectangle arrays in video_fs; add_rect writes element i at base
     * location plus i.
     */
    private int rectloc, rect_sizeloc, grid_loc, rect_typeloc;

    /**
     * Request code that onActivityResult matches to recognise the video chooser result.
     */
    private final static int REQUEST_TAKE_GALLERY_VIDEO = 100;
    private Uri selectedVideoUri;

    /**
     * Uploads every rectangle whose time window contains the current playback position into the
     * shader's uniform arrays. It assumes element i of each array sits at its base location plus
     * i. This must run on the GL thread after glUseProgram(mProgramHandle). It holds the activity's
     * lock, under which the UI thread changes mosaic_list and releases the player.
     */
    public synchronized void add_rect() {
        // Once back or destroy has released the player, mMediaPlayer may be null, so nothing is
        // queried.
        if (is_end == true || mMediaPlayer == null)
            return;
        // Position in milliseconds, the same unit as current_position and current_position2.
        int current = mMediaPlayer.getCurrentPosition();
        int count = 0;
        if (mosaic_list.size() > 0) {
            for (int i = 0; i < mosaic_list.size(); i++) {
                Mosaic_Info mosaic_info = mosaic_list.get(i);
                // Both ends are inclusive. For example, windows of 0-1000 and 500-3000 at position
                // 800 both match; they go to slots 0 and 1 and rect_size becomes 2. If a window's
                // start is later than its end, it never matches.
                if (current >= mosaic_info.current_position && current <= mosaic_info.current_position2) {
                    glUniform4f(rectloc + count, mosaic_info.temp[0], mosaic_info.temp[1], mosaic_info.temp[2], mosaic_info.temp[3]);
                    glUniform1i(rect_typeloc + count, mosaic_info.type);
                    glUniform1f(grid_loc + count, mosaic_info.grid);
                    count++;
                }
            }
        }
        // Written even when nothing matched, so rectangles from a previous frame are not drawn
        // once their window has passed.
        glUniform1i(rect_sizeloc, count);

    }

    /**
     * Reads both raw shader resources line by line, keeping the line breaks, compiles each and
     * links them with the given attribute names through ShaderHelper. A read error is swallowed
     * and leaves whatever text was read so far.
     */
    private int create_program(int shader_vertex, int shader_fragment, String[] attr) {
        InputStream inputStream;
        BufferedReader bufferedReader;
        String line;
        String vertex = "";
        String fragment = "";
        inputStream = getResources().openRawResource(shader_vertex);
        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            line = bufferedReader.readLine();
            while (line != null) {
                vertex += line + "\n";
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
        } catch (Exception e) {
        }
        inputStream = getResources().openRawResource(shader_fragment);
        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            line = bufferedReader.readLine();
            while (line != null) {
                fragment += line + "\n";
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
        } catch (Exception e) {
        }
        int mVertexShaderHandle = ShaderHelper.compileShader(
              GL_VERTEX_SHADER,vertex );

        int mFragmentShaderHandle = ShaderHelper.compileShader(
               GL_FRAGMENT_SHADER, fragment);
        return ShaderHelper.createAndLinkProgram(mVertexShaderHandle, mFragmentShaderHandle, attr);
    }

    /**
     * Same line-by-line read as create_program, used to hand the preview shader sources to
     * mosaic_filter for the export.
     */
    private String load_text(int shader_file) {
        InputStream inputStream;
        BufferedReader bufferedReader;
        String line;
        String result = "";
        inputStream = getResources().openRawResource(shader_file);
        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            line = bufferedReader.readLine();
            while (line != null) {
                result += line + "\n";
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * SurfaceTexture output needs the GL_TEXTURE_EXTERNAL_OES target, and that target supports
     * only clamp-to-edge wrapping; linear filtering smooths the frame when the view size differs
     * from the video size.
     */
    private int createOESTextureId() {
        int[] texId = new int[1];
        glGenTextures(1, texId, 0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId[0]);
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return texId[0];
    }


    /**
     * Starts a thread that polls the player until is_play turns false or the thread is
     * interrupted. Callers that seek interrupt the old thread first and start a new one
     * afterwards.
     */
    private void play_thread() {

        play_thread = new Thread(new Runnable() {
            @Override
            public void run() {

                int label_base = 0;
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        label_base = mMediaPlayer.getCurrentPosition() * 1000;
                    }
                }
                // keeps the last known position while the player is not playing
                int position = 0;
                // runs until playback stops or the thread is interrupted
                while (is_play == true && !Thread.currentThread().isInterrupted()) {

                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            position = mMediaPlayer.getCurrentPosition();
                        }
                    }

                    // The label is rewritten at most about once per whole second of playback.
                    int elapsed = position - label_base;
                    if (elapsed >= 1000) {
                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String total_time = convert_time_text(mMediaPlayer.getDuration());
                                        String play_time = convert_time_text(mMediaPlayer.getCurrentPosition());
                                        time_view.setText(play_time + "/" + total_time);
                                    }
                                });
                            }
                        }
                        // Snaps to the whole second, e.g. position 4321 gives a base of 4000, so
                        // the next update comes at 5000 or later.
                        label_base = (position / 1000) * 1000;
                    } else if (elapsed < 0) {
                        // A negative difference means the position moved backwards (for example
                        // after a seek), so the base is realigned without updating the label.
                        label_base = (position / 1000) * 1000;
                    }
                    if (is_play == true) {
                        play_seek.setProgress(position);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                play_seek.invalidate();
                            }
                        });
                    }
                }
            }
        });
        // Given the highest thread priority.
        play_thread.setPriority(Thread.MAX_PRIORITY);
        play_thread.start();
    }

    /**
     * Formats milliseconds as hh:mm:ss, with minutes and seconds taken modulo the larger unit. For
     * example, 3723000 ms gives 1 hour, 62-60=2 minutes and 3723-3720=3 seconds, which prints
     * "01:02:03".
     */
    private String convert_time_text(int millisec) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millisec),
                TimeUnit.MILLISECONDS.toMinutes(millisec) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisec)),
                TimeUnit.MILLISECONDS.toSeconds(millisec) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisec)));
    }

    private void load_permission() {
        // The request is made only on API 23 to 28. On those versions the export is written to
        // public Movies, and runtime permissions exist from 23, while from 29 the export goes to
        // app storage and is copied through MediaStore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 is the one used in load_permission.
            case 1:
                // A denied or interrupted request closes the activity.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                return;
            default:
                break;
        }

    }

    /**
     * Wires every control. The handlers need mMediaPlayer, drag_rect and the buffers, which come
     * from onSurfaceCreated, onCreate and onActivityResult, so they assume a video has been loaded
     * before they are used.
     */
    private void init() {
        Global.init();

        setting_dialog = new video_setting_dialog(this);
        setting_btn = findViewById(R.id.setting_btn);
        // Gives pressed-state feedback by hand: grey on down, cleared on up, when the settings
        // dialog opens. Returning true consumes the whole gesture.
        setting_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        setting_dialog.show();
                        v.setBackgroundColor(Color.TRANSPARENT);
                        v.invalidate();
                    }
                    break;
                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.LTGRAY);
                        v.invalidate();
                    }
                    break;
                    default:
                        break;

                }

                return true;
            }
        });

        step_edit = findViewById(R.id.step_edit);
        step_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
                // Returning false lets the keyboard also run its default handling for the action.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    String text = "" + step_edit.getText();
                    if (text.length() == 0) {
                        text = "100";
                        step_edit.setText(text);
                    }
                    m_step = Integer.parseInt(text);

                }
                return false;
            }
        });


        overlayer_ad = new Overlayer_Ad(this);

        left_btn = findViewById(R.id.play_left);
        right_btn = findViewById(R.id.play_right);
        // Steps back by m_step while paused, clamped at 0. For example, at 50 ms with a step of
        // 100, -50 becomes 0. If it was playing, the player is restarted and a new polling thread
        // is started.
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_play == true) {
                    play_thread.interrupt();
                }
                mMediaPlayer.pause();

                int new_position = mMediaPlayer.getCurrentPosition() - m_step;
                if (new_position < 0) {
                    new_position = 0;
                }

                // SEEK_CLOSEST, available from API 26, lands on the exact frame; older versions
                // fall back to the plain seekTo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer.seekTo(new_position, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mMediaPlayer.seekTo(new_position);
                }
                play_seek.setProgress(new_position);
                play_seek.invalidate();

                String total_time = convert_time_text(mMediaPlayer.getDuration());
                String play_time = convert_time_text(mMediaPlayer.getCurrentPosition());
                time_view.setText(play_time + "/" + total_time);

                if (is_play == true) {
                    mMediaPlayer.start();
                    play_thread();
                }


            }
        });

        // Mirror of the left button, stepping forward and clamping at the duration.
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_play == true) {
                    play_thread.interrupt();
                }
                mMediaPlayer.pause();
                int new_position = mMediaPlayer.getCurrentPosition() + m_step;

                if (new_position > mMediaPlayer.getDuration()) {
                    new_position = mMediaPlayer.getDuration();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer.seekTo(new_position, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mMediaPlayer.seekTo(new_position);
                }

                play_seek.setProgress(new_position);
                play_seek.invalidate();

                String total_time = convert_time_text(mMediaPlayer.getDuration());
                String play_time = convert_time_text(mMediaPlayer.getCurrentPosition());
                time_view.setText(play_time + "/" + total_time);

                if (is_play == true) {
                    mMediaPlayer.start();
                    play_thread();
                }


            }
        });

        play_btn = findViewById(R.id.play_btn);
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the drag rectangle to -1 coordinates whenever play or pause is pressed, so
                // a half-drawn selection is dropped.
                drag_rect.set_pos(-1, -1, -1, -1);
                if (is_play == true) {
                    is_play = false;
                    play_thread.interrupt();
                    mMediaPlayer.pause();
                    play_btn.setText(play);
                } else {
                    is_play = true;
                    mMediaPlayer.start();
                    play_btn.setText(pause);
                    play_thread();
                }

            }
        });

        time_view = findViewById(R.id.time_text);

        play_seek = findViewById(R.id.seekBar);

        // Gives the seek bar the same list object, so additions and deletions here show up when it
        // redraws.
        play_seek.mosaic_list = mosaic_list;
        play_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; programmatic setProgress calls from the polling
                // thread and the buttons are ignored here.
                if (fromUser == true) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mMediaPlayer.seekTo(progress, MediaPlayer.SEEK_CLOSEST);
                    } else {
                        mMediaPlayer.seekTo(progress);
                    }

                    String total_time = convert_time_text(mMediaPlayer.getDuration());
                    String play_time = convert_time_text(mMediaPlayer.getCurrentPosition());
                    time_view.setText(play_time + "/" + total_time);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses for the whole drag, and onStopTrackingTouch resumes only if playback was
                // on, restarting the polling thread.
                if (is_play == true) {
                    play_thread.interrupt();
                }
                mMediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (is_play == true) {
                    mMediaPlayer.start();
                    play_thread();
                }
            }
        });


        rect_spinner = findViewById(R.id.rect_spinner);

        adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rect_labels);
        rect_spinner.setAdapter(adp);
        rect_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The spinner index is also the mosaic_list index. Selecting an entry jumps to its
                // window start and marks it as current on the seek bar.
                if (position >= 0) {

                    Mosaic_Info info = mosaic_list.get(position);
                    play_seek.current_index = position;

                    if (is_play == true) {
                        play_thread.interrupt();

                    }
                    int new_pos = info.current_position;
                    mMediaPlayer.pause();
                    // Plain seekTo is used here on every API level, unlike the step buttons.
                    mMediaPlayer.seekTo(new_pos);

                    String total_time = convert_time_text(mMediaPlayer.getDuration());
                    String play_time = convert_time_text(mMediaPlayer.getCurrentPosition());
                    time_view.setText(play_time + "/" + total_time);
                    play_seek.setProgress(new_pos);
                    play_seek.invalidate();
                    if (is_play == true) {

                        mMediaPlayer.start();
                        play_thread();

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        delete_btn = findViewById(R.id.delete);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the selected rectangle from both parallel lists at the same index; only
                // the mosaic_list removal takes the lock, because that list is the one the GL
                // thread iterates in add_rect.
                int count = rect_spinner.getAdapter().getCount();
                if (count > 0) {
                    String item = (String) rect_spinner.getSelectedItem();
                    if (item != null) {
                        synchronized (Opengl_Video.this) {
                            mosaic_list.remove(rect_spinner.getSelectedItemPosition());
                        }
                        rect_labels.remove(rect_spinner.getSelectedItemPosition());
                        adp.notifyDataSetChanged();

                        play_seek.invalidate();
                    }
                }
            }
        });

        start_btn = findViewById(R.id.start_point);
        // Sets the selected rectangle's window start to the current position; the end button sets
        // the end the same way, and neither checks the order of the two.
        start_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String item = (String) rect_spinner.getSelectedItem();
                if (item != null) {
                    Mosaic_Info info = mosaic_list.get(rect_spinner.getSelectedItemPosition());
                    info.current_position = mMediaPlayer.getCurrentPosition();
                    play_seek.invalidate();
                }
            }
        });
        end_btn = findViewById(R.id.end_point);
        end_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String item = (String) rect_spinner.getSelectedItem();
                if (item != null) {
                    Mosaic_Info info = mosaic_list.get(rect_spinner.getSelectedItemPosition());
                    info.current_position2 = mMediaPlayer.getCurrentPosition();
                    play_seek.invalidate();
                }
            }
        });

        save_btn = findViewById(R.id.save_btn);
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Export runs only when overlayer_ad reports is_load true; otherwise a toast is
                 // shown and nothing else happens.
                 if (overlayer_ad.is_load == false) {
                     Toast.makeText(Opengl_Video.this, "No online,please watch AD.", Toast.LENGTH_LONG).show();
                     return;
                 }

                // Stopping is_play also ends the polling thread's loop.
                is_play = false;
                mMediaPlayer.pause();
                play_btn.setText(play);

                try {
                    String output_file="";
                    // From API 29 the export goes to app-specific storage and onCompleted copies
                    // it to MediaStore; below that it is written straight to public Movies, which
                    // the storage permission covers.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        output_file = new File(getExternalFilesDir(null),  "mosaic.mp4").getPath();
                    } else {
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                        output_file = new File(dir, "mosaic.mp4").getPath();
                    }

                    Mp4Composer p_composer = new Mp4Composer(selectedVideoUri, output_file, Opengl_Video.this);
                    p_composer.listener(new Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            // Converts the 0-1 fraction to a percentage, e.g. 0.374 becomes 37;
                            // the dialog itself is updated on the UI thread.
                            process.progress = (int) (progress * 100);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    process.set_progress(process.progress);
                                }
                            });

                        }

                        @Override
                        public void onCurrentWrittenVideoTime(long timeUs) {
                            // Passes the composer's write time to the filter, narrowed from long
                            // to int.
                            filter.current = (int) timeUs;
                        }

                        @Override
                        public void onCompleted() {
                            process.progress = 100;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    process.set_progress(process.progress);
                                    process.hide();
                                    overlayer_ad.show();
                                }
                            });
                            // Runs on the composer's callback thread, not the UI thread. From API
                            // 29 it copies the file named mosaic.mp4 from the app-specific
                            // directory; below that the export is already in public Movies.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                copy_to_gallery("mosaic.mp4");
                        }

                        @Override
                        public void onCanceled() {

                        }

                        @Override
                        public void onFailed(Exception exception) {

                        }
                    });

                    // The export filter draws with the same quad buffers as the preview, including
                    // any rotation-corrected texture coordinates, and the same rectangle list.
                    filter.vertexBuffer = vertexBuffer;
                    filter.indexBuffer = indexBuffer;
                    filter.texBuffer = texBuffer;

                    filter.setup_list(mosaic_list);
                    p_composer.filter(filter);

                    process = new Process_dialog(Opengl_Video.this);
                    // The dialog receives the composer; process is the field that the callbacks
                    // above read.
                    process.p_composer = p_composer;

                    process.show();
                } catch (Exception e) {

                }

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opengl__video);

        // Allocated here.
        m_rect = new float[4];

        play = getString(R.string.play);
        pause = getString(R.string.pause);

        // The permission prompt is shown before the UI is wired.
        load_permission();
        init();

        glSurfaceView = findViewById(R.id.video_surface);
        // Must be called before setRenderer; it asks for an OpenGL ES 3 context.
        glSurfaceView.setEGLContextClientVersion(3);

        // Static reference, so every Opengl_Rect uses this activity's projection array.
        Opengl_Rect.p_matrix = matrix_2d;

        glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Drawing rectangles is only allowed while paused, so the window start can be
                // taken from a still position.
                if (is_play == false) {

                    // Flips y because the ortho matrix puts the origin at the bottom-left, whereas
                    // touch y grows downward; both axes are then clamped to the view.
                    float y = glSurfaceView.getHeight() - event.getY();
                    float x = event.getX();
                    if (y < 0)
                        y = 0;
                    if (y > glSurfaceView.getHeight()) {
                        y = glSurfaceView.getHeight();
                    }

                    if (x < 0)
                        x = 0;
                    if (x > glSurfaceView.getWidth()) {
                        x = glSurfaceView.getWidth();
                    }


                    switch (event.getAction()) {
                        // Down moves the first corner and keeps the second, and Move drags the
                        // second corner, so a drag spans from press point to finger.
                        case MotionEvent.ACTION_DOWN: {
                            PointF temp = drag_rect.p2;
                            drag_rect.set_pos(x, y, temp.x, temp.y);
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            PointF temp = drag_rect.p1;
                            drag_rect.set_pos(temp.x, temp.y, x, y);
                        }
                        break;
                        case MotionEvent.ACTION_UP: {

                            // Up turns the drag into a rectangle whose window starts at the seek
                            // bar position and lasts 1000 ms. Its grid is 30 minus the global
                            // setting, e.g. a setting of 10 gives 20.
                            final Mosaic_Info info = new Mosaic_Info();
                            info.type = Global.type;
                            info.grid = 30 - Global.mosaic_grid;
                            info.p1 = new PointF(drag_rect.p1.x, drag_rect.p1.y);
                            info.p2 = new PointF(drag_rect.p2.x, drag_rect.p2.y);
                            info.current_position = (int) play_seek.current;
                            info.current_position2 = info.current_position + 1000;
                            drag_rect.set_pos(-1, -1, -1, -1);

                            // count_info runs before the info is published to the list the GL
                            // thread reads.
                            info.count_info();

                            synchronized (Opengl_Video.this) {
                                mosaic_list.add(info);
                            }
                            play_seek.invalidate();

                            rect_spinner.setSelection(mosaic_list.size() - 1);

                            RectF temp = info.get_rectf();
                            // The label uses the rectangle from get_rectf, cast to whole pixels,
                            // and is added at the same index as the list entry.
                            adp.add("(" + ((int) temp.left) + "," + ((int) temp.top) + "," + ((int) temp.right) + "," + ((int) temp.bottom) + ")");

                        }
                        break;
                        default:
                            break;
                    }
                }


                return true;
            }
        });

        glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

                // Records the view size for other classes; onSurfaceChanged updates it again.
                Video_Info.surface_w = glSurfaceView.getWidth();
                Video_Info.surface_h = glSurfaceView.getHeight();


                // Attribute names are passed for linking, and the locations are then queried back.
                String[] video_attr = new String[]{"a_Position", "a_TexCoordinate"};
                mProgramHandle = create_program(R.raw.video_vs, R.raw.video_fs, video_attr);
                vPositionLoc = glGetAttribLocation(mProgramHandle, "a_Position");
                texCoordLoc = glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
                textureLoc = glGetUniformLocation(mProgramHandle, "u_Texture");

                rectloc = GLES20.glGetUniformLocation(mProgramHandle, "rect");
                rect_sizeloc = GLES20.glGetUniformLocation(mProgramHandle, "rect_size");
                rect_typeloc = GLES20.glGetUniformLocation(mProgramHandle, "rect_type");

                grid_loc = GLES20.glGetUniformLocation(mProgramHandle, "grid");


                texture_id = createOESTextureId();
                msurface_texture = new SurfaceTexture(texture_id);
                // Frames then arrive through onFrameAvailable on this activity.
                msurface_texture.setOnFrameAvailableListener(Opengl_Video.this);

                // The player is built on the GL thread and draws into a Surface that wraps the
                // texture; onActivityResult later gives it its data source.
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                msurface = new Surface(msurface_texture);
                mMediaPlayer.setSurface(msurface);


                String[] rect_attr = new String[]{"aPos"};
                Opengl_Rect.GlProgram = create_program(R.raw.rect_vs, R.raw.rect_fs, rect_attr);


                drag_rect = new Opengl_Rect();
                // The drag rectangle starts at zero size until the first touch.
                drag_rect.set_pos(0, 0, 0, 0);
                drag_rect.update_handle();

                Matrix.setIdentityM(matrix_2d, 0);
                Matrix.orthoM(matrix_2d, 0,
                        0, glSurfaceView.getWidth(),
                        0, glSurfaceView.getHeight(),
                        -1, 1);

                drag_rect.update_matrix();

                // rect_size starts at 0, so the shader sees no rectangles before the first
                // add_rect.
                glUseProgram(mProgramHandle);
                glUniform1i(rect_sizeloc, 0);


            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // Rebuilds the pixel projection for the new size in the shared array, then tells
                // drag_rect to pick it up.
                GLES20.glViewport(0, 0, width, height);
                glDisable(GL_DEPTH_TEST);

                Video_Info.surface_w = width;
                Video_Info.surface_h = height;


                Matrix.setIdentityM(matrix_2d, 0);
                Matrix.orthoM(matrix_2d, 0,
                        0, width,
                        0, height,
                        -1, 1);
                drag_rect.update_matrix();
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The player is null once it has been released; drawing stops then, because
                // add_rect and the frame updates depend on it.
                if (mMediaPlayer == null)
                    return;
                // add_rect sets uniforms on the current program, so the program must be in use
                // before it is called.
                glUseProgram(mProgramHandle);
                add_rect();
                vertexBuffer.position(0);
                glEnableVertexAttribArray(vPositionLoc);
                // Three floats per vertex position and two per texture coordinate, read from
                // client-side direct buffers, with no stride.
                glVertexAttribPointer(vPositionLoc, 3, GL_FLOAT, false, 0, vertexBuffer);

                texBuffer.position(0);
                glEnableVertexAttribArray(texCoordLoc);
                glVertexAttribPointer(texCoordLoc, 2, GL_FLOAT, false, 0, texBuffer);


                // Texture unit 0 is the one u_Texture is set to.
                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);
                glUniform1i(textureLoc, 0);


                glDrawElements(GL_TRIANGLES, index.length, GL_UNSIGNED_SHORT, indexBuffer);
                glDisableVertexAttribArray(vPositionLoc);
                glDisableVertexAttribArray(texCoordLoc);
                // Drawn after the video so the selection outline sits on top of the frame.
                drag_rect.draw();

            }
        });
        // Continuous mode redraws every vsync even between video frames, which keeps the drag
        // rectangle moving while paused.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        float vertices[] = new float[]{
                -1.0f, 1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f,
                1.0f, 1.0f, 0.0f
        };
        // The top-left vertex maps to texture (0,0), flipping v, so rows are shown top first;
        // onActivityResult overwrites these for rotated videos.
        float tex_cord[] = new float[]{
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f

        };

        // GL calls need direct buffers in native byte order: 4 bytes per float and 2 per short.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);


        ByteBuffer bb2 = ByteBuffer.allocateDirect(tex_cord.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        texBuffer = bb2.asFloatBuffer();
        texBuffer.put(tex_cord);
        texBuffer.position(0);


        ByteBuffer bb3 = ByteBuffer.allocateDirect(index.length * 2);
        bb3.order(ByteOrder.nativeOrder());
        indexBuffer = bb3.asShortBuffer();
        indexBuffer.put(index);
        indexBuffer.position(0);

        // Opens the chooser at once; everything that needs a video waits for onActivityResult.
        uploadVideo();

        // The export filter gets the same shader sources as the preview, so saved frames are
        // mosaicked the same way.
        mosaic_filter.VERTEX_SHADER = load_text(R.raw.video_vs);
        mosaic_filter.FRAGMENT_SHADER = load_text(R.raw.video_fs);

        filter = new mosaic_filter();

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The callback can arrive on any thread, but updateTexImage must run on the thread holding
        // the texture's GL context, so the work is queued to the GL thread.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once back has released the player, no more frames are latched, and
                    // exceptions from a texture that is already gone are swallowed.
                    if (is_end == false) {
                        msurface_texture.updateTexImage();
                        glSurfaceView.requestRender();
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Stops continuous drawing before the player and the lists are torn down.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        rect_labels.clear();

        synchronized (this) {
            mosaic_list.clear();
        }


        if (play_thread != null && play_thread.isAlive()) {
            play_thread.interrupt();
            play_thread = null;
        }

        // Release happens under the lock that add_rect holds, so the GL thread never queries a
        // player partway through release; nulling it makes onDrawFrame and add_rect skip.
        synchronized (this) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        glDeleteProgram(mProgramHandle);
        glDeleteProgram(Opengl_Rect.GlProgram);
        super.onDestroy();

    }

    private void uploadVideo() {
        try {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALLERY_VIDEO);
        } catch (Exception e) {

        }
    }

    /**
     * Inserts a Movies/ row on the primary external volume, streams the app-storage file into it
     * in 8 KB chunks, and then sets IS_PENDING to 0. A copy error is printed, and the final update
     * still runs.
     */
    private void copy_to_gallery(String name) {

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri item = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                values);

        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        ParcelFileDescriptor pfd;
        try {
            pfd = getContentResolver().openFileDescriptor(item, "w");
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            File file_path = getExternalFilesDir(null);
            File f = new File(file_path, name);
            FileInputStream in = new FileInputStream(f);
            byte[] buff = new byte[8192];
            int read = 0;

            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buff)) > 0) {
                fos.write(buff, 0, read);
            }

            fos.close();
            in.close();
            pfd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        getContentResolver().update(item, values, null, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back during playback only pauses and consumes the key.
            if (is_play == true) {
                is_play = false;
                mMediaPlayer.pause();
                play_btn.setText(play);
                return true;
            } else {
                // A back press while not playing sets is_end, ends the polling thread and releases
                // the player under the lock, then lets the default handling close the activity.
                is_end = true;
                if (play_thread != null && play_thread.isAlive()) {
                    play_thread.interrupt();
                    play_thread = null;
                }

                synchronized (this) {
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                        }
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or any result other than OK finishes the activity, since there is
        // nothing to edit.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_GALLERY_VIDEO) {
                selectedVideoUri = data.getData();
                ViewGroup.LayoutParams layoutParams = glSurfaceView.getLayoutParams();
                try {
                    source = new MediaSource(this, selectedVideoUri);
                    Pair<Integer, Integer> video_size = Video_API.getVideoSize(source);

                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.video_height);
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                    Video_Info.video_w = video_size.first;
                    Video_Info.video_h = video_size.second;

                    Video_Info.degree = Video_API.get_rotation(source);
                    Video_Info.frames = Video_API.getFramerate(source);
                    Video_Info.bitrate = Video_API.get_bitrate(this, source);
                    Video_Info.frame_interval = Video_API.get_frame_interval(source);
                    Video_Info.duration = Video_API.get_duration(source);

                    int screen_w = glSurfaceView.getWidth();
                    int max_size = getResources().getDimensionPixelSize(R.dimen.video_height);
                    // Scales the height so the frame keeps its aspect ratio at the view width,
                    // swapping sides for 90 and 270 degrees, and caps it at video_height. For
                    // example, width 1080 with a 1920x1080 video at 0 degrees gives 0.5625 and
                    // height 607; at 90 degrees the ratio is 1 and the height is 1920 before the
                    // cap.
                    if (Video_Info.degree == 0 || Video_Info.degree == 180) {
                        float ratio = screen_w / (float) Video_Info.video_w;
                        layoutParams.height = (int) (ratio * Video_Info.video_h);
                    } else {
                        float ratio = screen_w / (float) Video_Info.video_h;
                        layoutParams.height = (int) (ratio * Video_Info.video_w);
                    }
                    if (layoutParams.height > max_size) {
                        layoutParams.height = max_size;
                    }
                    Log.e("TTT", "Video size= " + Video_Info.video_w + " " + Video_Info.video_h);
                    Log.e("TTT", "rotation " +  Video_Info.degree);
                    Log.e("TTT", "frames " +  Video_Info.frames);
                    Log.e("TTT", "bitrate " +  Video_Info.bitrate);
                    Log.e("TTT", "frame interval  " +  Video_Info.frame_interval);
                    Log.e("TTT", "duration  " +  Video_Info.duration);

                    // Rotates the texture coordinates on the fixed quad so rotated videos show
                    // upright; 0 degrees keeps the defaults from onCreate. clear resets the
                    // position so the eight floats overwrite the old ones.
                    if (Video_Info.degree == 90) {
                        texBuffer.clear();
                        float texs[] = new float[]{
                                0.0f, 1.0f,
                                1.0f, 1.0f,
                                1.0f, 0.0f,
                                0.0f, 0.0f

                        };
                        texBuffer.put(texs);
                        texBuffer.position(0);
                    } else if (Video_Info.degree == 180) {
                        texBuffer.clear();
                        float texs[] = new float[]{
                                1.0f, 1.0f,
                                1.0f, 0.0f,
                                0.0f, 0.0f,
                                0.0f, 1.0f

                        };
                        texBuffer.put(texs);
                        texBuffer.position(0);
                    } else if (Video_Info.degree == 270) {
                        texBuffer.clear();
                        float texs[] = new float[]{
                                1.0f, 0.0f,
                                0.0f, 0.0f,
                                0.0f, 1.0f,
                                1.0f, 1.0f

                        };
                        texBuffer.put(texs);
                        texBuffer.position(0);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // If the metadata cannot be read, the view fills its parent and the texture
                    // coordinates keep their defaults.
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                glSurfaceView.setLayoutParams(layoutParams);
                try {
                    // reset returns the player to the idle state so a data source can be set;
                    // prepare is synchronous, so the duration is known for the seek bar.
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(this, selectedVideoUri);
                    mMediaPlayer.prepare();
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // At the end of the video, the state returns to paused and the seek
                            // bar is set to its end.
                            is_play = false;
                            mMediaPlayer.pause();
                            play_btn.setText(play);

                            play_seek.setProgress(play_seek.max);
                            play_seek.invalidate();
                        }
                    });
                    is_play = true;

                    // The seek bar works in milliseconds, the same unit as getCurrentPosition,
                    // which the polling thread passes to it.
                    play_seek.setMax(mMediaPlayer.getDuration());
                    mMediaPlayer.start();
                    play_btn.setText(pause);
                    String total_time = convert_time_text(mMediaPlayer.getDuration());
                    String play_time = convert_time_text(mMediaPlayer.getCurrentPosition());
                    time_view.setText(play_time + "/" + total_time);


                    play_thread();


                } catch (Exception e) {
                    Log.e("TTT", e.getMessage());
                }

            }
        } else {
            finish();
        }
    }

}
