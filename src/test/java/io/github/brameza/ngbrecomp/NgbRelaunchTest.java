/*
 * Checks the two-step relaunch. NgbActivity.relaunch starts the NgbRelaunch helper in a process
 * named ":relaunch", and the helper starts a fresh NgbActivity task with the chosen library and
 * environment, then finishes and exits with status 0. exitOf runs a lifecycle step under a
 * SecurityManager that turns the exit into an exception and records its status, so the test JVM
 * survives. The NGB log line shows which branch the helper took.
 */
package io.github.brameza.ngbrecomp;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NgbRelaunchTest {

    // keeps NgbRelaunch's Runtime.exit from ending the test JVM, and notes it
    static class NoExit extends SecurityManager {
        /**
         * Stays null until an exit is asked for.
         */
        Integer status;
        /**
         * Left empty so every other check passes, including putting the old manager back.
         */
        @Override public void checkPermission(Permission p) {}
        /**
         * Throwing stops the exit and unwinds the lifecycle step.
         */
        @Override public void checkExit(int s) { status = s; throw new SecurityException("exit"); }
    }

    // the exit status that the lifecycle step asked for, or null
    static Integer exitOf(Runnable step) {
        NoExit exit = new NoExit();
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(exit);
        // An exception is swallowed only after an exit request, so any other failure still fails
        // the test.
        try { step.run(); }
        catch (RuntimeException e) { if (exit.status == null) throw e; }
        finally { System.setSecurityManager(old); }
        return exit.status;
    }

    static String log() { return ShadowLog.getLogsForTag("NGB").get(0).msg; }

    @Test
    public void relaunchesIntoAnotherLibrary() throws Exception {
        byte[] env = "A=1\0".getBytes();
        NgbActivity game = Robolectric.buildActivity(NgbActivity.class).setup().get();
        game.relaunch("tomoe", env);
        Intent helper = shadowOf(game).getNextStartedActivity();
        assertEquals(FLAG_ACTIVITY_NEW_TASK, helper.getFlags());
        // The helper is handed this process's own pid.
        assertEquals(android.os.Process.myPid(), helper.getIntExtra(NgbRelaunch.EXTRA_PID, -1));
        // The manifest places the helper in its own process.
        assertTrue(game.getPackageManager().getActivityInfo(
                helper.getComponent(), 0).processName.endsWith(":relaunch"));

        ActivityController<NgbRelaunch> c = Robolectric.buildActivity(NgbRelaunch.class, helper);
        // setup runs create through resume, and the exit with status 0 is asked for within it.
        assertEquals(0, (int) exitOf(c::setup));
        assertTrue(c.get().isFinishing());
        assertEquals("[LAUNCH] relaunch: tomoe started", log());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        // CLEAR_TASK drops the old task, so the new game starts alone in it.
        assertEquals(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertArrayEquals(env, next.getByteArrayExtra(NgbActivity.EXTRA_ENV));
        assertArrayEquals(new String[]{ "SDL2", "tomoe" },
                Robolectric.buildActivity(NgbActivity.class, next).setup().get().getLibraries());

        // a second onResume does nothing more
        assertNull(exitOf(() -> c.pause().resume()));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void withoutANextIntentItStillFinishes() {
        ActivityController<NgbRelaunch> c = Robolectric.buildActivity(NgbRelaunch.class);
        // Even with no extras, the helper still exits with status 0.
        assertEquals(0, (int) exitOf(c::setup));
        assertTrue(c.get().isFinishing());
        assertEquals("[LAUNCH] relaunch: nothing started", log());
    }
}
