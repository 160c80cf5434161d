/*
 * Shows export progress as a bar and a percent label in a dialog. show resets both to 0, shows the
 * dialog and then starts p_composer, so p_composer must be set first. set_progress takes 0 to 100,
 * and hide dismisses the dialog.
 */
package com.calrorix.mosaicapp.Opengl_draw;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrorix.mosaicapp.R;
import com.daasuu.mp4compose.composer.Mp4Composer;

/**
 * The export's progress. Showing it starts the export.
 */
public class Process_dialog {
    public int progress;
    public Mp4Composer p_composer;

    private Dialog mDialog;
    private ProgressBar bar;
    private TextView text;

    public Process_dialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.setContentView(R.layout.process_dialog);
        bar = mDialog.findViewById(R.id.process_bar);
        text = mDialog.findViewById(R.id.process_text);
    }

    public void show() {
        set_progress(0);
        mDialog.show();
        p_composer.start();
    }

    public void set_progress(int progress) {
        bar.setProgress(progress);
        text.setText(progress + "%");
    }

    public void hide() {
        mDialog.dismiss();
    }
}
