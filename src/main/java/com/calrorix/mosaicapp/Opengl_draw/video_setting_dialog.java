/*
 * Shows a dialog whose two controls write straight into shared Global fields. The radio group sets
 * Global.type to 0 or 1, and the text field sets Global.mosaic_grid when the keyboard's done
 * action fires. Other code reads these values from Global, so the dialog keeps no result of its
 * own, and show can be called again on the same instance.
 */
package com.calrorix.mosaicapp.Opengl_draw;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calrorix.mosaicapp.Global;
import com.calrorix.mosaicapp.R;

public class video_setting_dialog {

    private Context mContext;
    private Dialog mDialog;
    private RadioGroup mRadioGroup;
    private EditText editText;

    public video_setting_dialog(Context context) {
        mContext = context;

        mDialog = new Dialog(mContext);
        mDialog.setContentView(R.layout.video_setting);

        mRadioGroup = mDialog.findViewById(R.id.mRadioGroup);
        // Checked before the listener is attached, so this initial selection does not write
        // Global.type.
        mRadioGroup.check(R.id.mosaic_r1);
        mRadioGroup.setOnCheckedChangeListener(radGrpRegionOnCheckedChange);

        editText = mDialog.findViewById(R.id.input_mosaic);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Concatenating with the empty string turns the field's Editable into a
                    // String.
                    String str = "" + editText.getText();

                    // Empty input is treated as 0, so clearing the field stores 0.
                    if (str.length() == 0)
                        str = "0";

                    // Text that does not parse as an int, such as too many digits, keeps the
                    // stored value. Values above 20 are capped, and no lower bound is applied.
                    int this_grid = Global.mosaic_grid;
                    try {
                        this_grid = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                    }
                    // Example: entering 35 stores 20 and rewrites the field to show 20.
                    if (this_grid > 20)
                        this_grid = 20;

                    Global.mosaic_grid = this_grid;
                    editText.setText("" + this_grid);
                }
                // Returning false leaves the action unconsumed, so the default done handling still
                // runs.
                return false;
            }
        });
    }

    public void show() {
        mDialog.show();
    }

    private RadioGroup.OnCheckedChangeListener radGrpRegionOnCheckedChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any other checked id leaves Global.type unchanged.
            switch (checkedId) {
                case R.id.mosaic_r1:
                    Global.type = 0;
                    break;
                case R.id.clear_r2:
                    Global.type = 1;
                    break;
            }//选择内容
        }
    };
}
