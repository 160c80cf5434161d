// Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry here serves.
// It is a plain Activity and adds nothing.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
