/*
 * Passes the starting activity to one call and logs, instead of rethrowing, any runtime exception
 * it throws.
 */
package org.lorvolin.port135406;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    /** 执行更新检查；失败时只记录日志，不影响游戏启动。 */
    public static void show(Activity activity) {
        // Only RuntimeException is caught, so a thrown Error still reaches the caller's onCreate.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135406", "Update check unavailable", e);
        }
    }
}
