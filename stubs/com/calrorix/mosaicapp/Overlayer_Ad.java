// Stand-in for the overlay ad: the ad service is not rebuilt. There is no ad network here, so
// the ad counts as loaded as soon as it is made, and show() displays nothing.
package com.calrorix.mosaicapp;

import android.app.Activity;
import android.util.Log;

public class Overlayer_Ad {
    public boolean is_load;

    public Overlayer_Ad(Activity activity) {
        is_load = true;
    }

    public void show() {
        Log.i("Overlayer_Ad", "show: no ad network, nothing shown");
    }
}
