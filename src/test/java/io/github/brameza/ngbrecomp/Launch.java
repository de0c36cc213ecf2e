package io.github.brameza.ngbrecomp;

import android.app.Activity;
import android.content.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

// The start: runs the app as a tap on its icon would; -Dlib=NAME is put as the
// LIB extra, as "am start --es" would
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context c = RuntimeEnvironment.getApplication();
        Intent in = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (System.getProperty("lib") != null)
            in.putExtra(NgbActivity.EXTRA_LIB, System.getProperty("lib"));
        Activity a = Robolectric.buildActivity(
                Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in)
                .setup().get();
        System.out.println(a.getLocalClassName() + (a.isResumed() ? ": resumed" : ": not resumed"));
    }
}
