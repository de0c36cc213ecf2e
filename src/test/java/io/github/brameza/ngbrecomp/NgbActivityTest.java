package io.github.brameza.ngbrecomp;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NgbActivityTest.Env.class)
public class NgbActivityTest {

    // Robolectric's Os.setenv does nothing: this one keeps what is set
    @Implements(android.system.Os.class)
    public static class Env {
        static final Map<String, String> vars = new HashMap<>();
        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            if (overwrite || !vars.containsKey(name)) vars.put(name, value);
        }
    }

    static NgbActivity start(Intent in) {
        return Robolectric.buildActivity(NgbActivity.class, in).setup().get();
    }

    static Intent withLib(String lib) {
        return new Intent(RuntimeEnvironment.getApplication(), NgbActivity.class)
                .putExtra(NgbActivity.EXTRA_LIB, lib);
    }

    @Test
    public void startsFromTheLauncher() {
        Context c = RuntimeEnvironment.getApplication();
        Intent in = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        assertEquals(NgbActivity.class.getName(), in.getComponent().getClassName());
        assertTrue(start(in).isResumed());
        List<String> sdl = ShadowLog.getLogsForTag("SDL").stream()
                .map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("could not load library SDL2", "could not load library main"), sdl);
        List<ShadowLog.LogItem> update = ShadowLog.getLogsForTag("AV-PORT-135406");
        assertEquals(1, update.size());
        assertEquals(Log.WARN, update.get(0).type);
        assertEquals("Update check unavailable", update.get(0).msg);
    }

    @Test
    public void choosesTheLibraryByTheIntent() {
        for (String lib : new String[]{ "main", "trilogy", "tomoe" })
            assertArrayEquals(new String[]{ "SDL2", lib }, start(withLib(lib)).getLibraries());
        for (String lib : new String[]{ "Main", "../x" })
            assertArrayEquals(new String[]{ "SDL2", "main" }, start(withLib(lib)).getLibraries());
    }

    @Test
    public void setsTheEnvironmentAndDropsTheExtras() {
        byte[] env = "A=1\0B=x=y\0NOEQ\0=v\0A=2\0TAIL=z".getBytes(StandardCharsets.UTF_8);
        Env.vars.clear();
        NgbActivity a = start(withLib("tomoe").putExtra(NgbActivity.EXTRA_ENV, env));
        assertEquals(Map.of("A", "2", "B", "x=y"), Env.vars);
        assertFalse(a.getIntent().hasExtra(NgbActivity.EXTRA_LIB));
        assertFalse(a.getIntent().hasExtra(NgbActivity.EXTRA_ENV));
    }

    @Test
    public void aStartFromSavedStateReadsNeitherExtra() {
        Env.vars.clear();
        NgbActivity a = Robolectric.buildActivity(NgbActivity.class, withLib("tomoe").putExtra(
                NgbActivity.EXTRA_ENV, "A=1\0".getBytes(StandardCharsets.UTF_8))).setup(new Bundle()).get();
        assertArrayEquals(new String[]{ "SDL2", "main" }, a.getLibraries());
        assertTrue(Env.vars.isEmpty());
    }
}
