package io.github.brameza.ngbrecomp;

import android.content.Intent;
import android.util.Log;

// helper used by NgbActivity.relaunch: kills the old game process, waits for
// it to go away, starts the intent it was given and then exits itself.
@SuppressWarnings("deprecation")
public class NgbRelaunch extends android.app.Activity {
    static final String EXTRA_NEXT = "io.github.brameza.ngbrecomp.NEXT";
    static final String EXTRA_PID = "io.github.brameza.ngbrecomp.PID";

    private boolean mDone;

    @Override
    protected void onResume() {
        super.onResume();
        if (mDone) return;
        mDone = true;
        int old = getIntent().getIntExtra(EXTRA_PID, -1);
        Intent next = getIntent().getParcelableExtra(EXTRA_NEXT);
        // kill the old process and wait up to about 2 s for it to disappear
        if (old > 0 && old != android.os.Process.myPid()) {
            android.os.Process.killProcess(old);
            for (int i = 0; i < 200 && new java.io.File("/proc/" + old).exists(); i++)
                try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        try {
            if (next != null) startActivity(next);
            Log.i("NGB", "[LAUNCH] relaunch: "
                    + (next != null ? next.getStringExtra(NgbActivity.EXTRA_LIB) : "nothing")
                    + " started");
        }
        catch (Exception e) {
            Log.e("NGB", "[LAUNCH] relaunch: could not start the game again", e);
        }
        finish();
        // no transition animation
        overridePendingTransition(0, 0);
        // end this helper's process as well
        Runtime.getRuntime().exit(0);
    }
}
