/*
 * Drives NgbActivity under Robolectric through its launch, its choice of library from the intent,
 * its environment setup and restore, the disc picker, the mapping of a picked document to a path,
 * and the SD card lookup. start() builds the activity and keeps it in the shared game field, which
 * pick(), await() and the SD card test then act on. Three shadows replace Os.setenv, the list of
 * external files folders and ParcelFileDescriptor.detachFd. Env and Dirs hold static state, so
 * tests clear Env.vars and reset Dirs.card. Log output is compared as "priority message" strings
 * built by logs().
 */
package io.github.brameza.ngbrecomp;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;
import android.util.Log;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

// the shadows stand in for what Robolectric lacks: Os.setenv, a second external
// files folder, and detachFd
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NgbActivityTest.Env.class, NgbActivityTest.Dirs.class, NgbActivityTest.Fd.class })
public class NgbActivityTest {

    @Implements(android.system.Os.class)
    public static class Env {
        /**
         * setenv calls land here instead of the process environment. The map is static, so any
         * test that checks it clears it first.
         */
        static final Map<String, String> vars = new HashMap<>();
        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            // Keeps setenv's rule that with overwrite false an existing name keeps its value.
            if (overwrite || !vars.containsKey(name)) vars.put(name, value);
        }
    }

    @Implements(className = "android.app.ContextImpl")
    public static class Dirs extends ShadowContextImpl {
        /**
         * While null there is no card, and the real folder list is returned.
         */
        static File card;
        @Implementation @Override
        protected File[] getExternalFilesDirs(String type) {
            // The card comes after the primary folder, as the second entry.
            return card == null ? super.getExternalFilesDirs(type)
                    : new File[]{ getExternalFilesDir(type), card };
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        /**
         * Hands back the number the descriptor already holds without giving it up.
         */
        @Implementation
        protected int detachFd() { return getFd(); }
    }

    final Context app = RuntimeEnvironment.getApplication();
    NgbActivity game;

    // The activity is also kept in game, so the picker and SD card helpers act on the one just
    // started.
    NgbActivity start(Intent in) {
        return game = Robolectric.buildActivity(NgbActivity.class, in).setup().get();
    }

    Intent withLib(String lib) {
        return new Intent(app, NgbActivity.class).putExtra(NgbActivity.EXTRA_LIB, lib);
    }

    // Each entry reads as priority then message, e.g. Log.WARN is 5, so "5 could not load library
    // SDL2".
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.type + " " + l.msg).toList();
    }

    @Test
    public void startsFromTheLauncher() {
        Intent in = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NgbActivity.class.getName(), in.getComponent().getClassName());
        assertTrue(start(in).isResumed());
        assertEquals(List.of(Log.WARN + " could not load library SDL2",
                Log.WARN + " could not load library main"), logs("SDL"));
        assertEquals(List.of(Log.WARN + " Update check unavailable"), logs("AV-PORT-135406"));
    }

    @Test
    public void choosesTheLibraryByTheIntent() {
        for (String lib : new String[]{ "main", "trilogy", "tomoe" })
            assertArrayEquals(new String[]{ "SDL2", lib }, start(withLib(lib)).getLibraries());
        // A name that differs in case or holds a path falls back to main.
        for (String lib : new String[]{ "Main", "../x" })
            assertArrayEquals(new String[]{ "SDL2", "main" }, start(withLib(lib)).getLibraries());
    }

    @Test
    public void setsTheEnvironmentAndKeepsItWhenTheProcessDies() {
        // Entries are name=value pairs split by NUL. NOEQ has no '=' and "=v" has an empty name,
        // so both are skipped. A=2 replaces A=1, and TAIL=z has no closing NUL and is not applied,
        // which leaves {A=2, B=x=y}.
        Intent in = withLib("tomoe").putExtra(NgbActivity.EXTRA_ENV,
                "A=1\0B=x=y\0NOEQ\0=v\0A=2\0TAIL=z".getBytes());
        Env.vars.clear();
        var c = Robolectric.buildActivity(NgbActivity.class, in).setup();
        Intent now = c.get().getIntent();
        assertEquals(Map.of("A", "2", "B", "x=y"), Env.vars);
        // The launch extras are gone from the intent once used, so only saved state can bring them
        // back.
        assertFalse(now.hasExtra(NgbActivity.EXTRA_LIB) || now.hasExtra(NgbActivity.EXTRA_ENV));
        Env.vars.clear();
        // as after a process death: from the saved state
        assertArrayEquals(new String[]{ "SDL2", "tomoe" }, c.recreate().get().getLibraries());
        // The same variables are set again although the map was cleared just before the recreate.
        assertEquals(Map.of("A", "2", "B", "x=y"), Env.vars);
    }

    // Opens the picker, checks that it asks for any openable document, and delivers the result
    // with doc as its data, or with no data when doc is null. It then waits for the answer.
    String pick(int result, Uri doc) throws InterruptedException {
        game.pickDisc();
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertTrue(asked.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", asked.intent.getType());
        shadowOf(game).receiveResult(asked.intent, result, doc == null ? null : new Intent().setData(doc));
        return await();
    }

    String await() throws InterruptedException {
        // The answer arrives asynchronously. The loop polls every 10 ms, up to 500 times, which is
        // about 5 seconds.
        for (int i = 0; i < 500 && !game.pickDone(); i++) Thread.sleep(10);
        assertTrue(game.pickDone());
        return game.pickedPath();
    }

    static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void picksADiscImage() throws Exception {
        start(null);
        // a document that no documents provider maps is opened as a descriptor
        File disc = file(app.getCacheDir(), "disc.iso");
        // A cache file under no provider's authority comes back as a /proc/self/fd path that can
        // be read.
        String fd = pick(RESULT_OK, Uri.fromFile(disc));
        assertTrue(fd, fd.startsWith("/proc/self/fd/") && new File(fd).canRead());
        assertNull(pick(RESULT_CANCELED, null));

        game.pickDisc();
        // A result delivered under request code 1 does not finish the pick, as the 50 ms wait
        // shows.
        game.onActivityResult(1, RESULT_OK, new Intent().setData(Uri.fromFile(disc)));
        Thread.sleep(50);
        assertFalse(game.pickDone());

        // With activity checks on, starting an intent that nothing resolves fails, and the pick
        // must then end with null rather than hang.
        shadowOf((android.app.Application) app).checkActivities(true);
        game.pickDisc();
        assertNull(await());
    }

    @Test
    public void turnsThePickedDocumentIntoAPath() throws Exception {
        String docs = "com.android.externalstorage.documents";
        ResolveInfo ri = new ResolveInfo();
        ri.providerInfo = new ProviderInfo();
        ri.providerInfo.authority = docs;
        // Registers the authority as a documents provider, so its URIs go through the id-to-path
        // mapping.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), ri);
        File disc = file(Environment.getExternalStorageDirectory(), "Games/disc.iso");
        File home = file(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "home.iso");
        // Pairs of document id and expected path. "primary:" is relative to external storage,
        // "raw:" carries the path as it is, "home:" lies under Documents, and a file that is not
        // there gives null.
        String[][] cases = {
            { "primary:Games/disc.iso", disc.getPath() },
            { "raw:" + disc.getPath(), disc.getPath() },
            { "home:home.iso", home.getPath() },
            { "primary:Games/none.iso", null },
        };
        start(null);
        for (String[] c : cases)
            assertEquals(c[0], c[1], pick(RESULT_OK, DocumentsContract.buildDocumentUri(docs, c[0])));
    }

    @Test
    public void findsTheSdCardFolder() {
        File card = new File(app.getCacheDir(), "card/files");
        assertNull(start(null).sdCardFolder());
        Dirs.card = card;
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        // Even when marked removable, the folder is not returned until it is reported mounted.
        assertNull(game.sdCardFolder());
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        assertEquals(card.getPath(), game.sdCardFolder());
        // Dirs.card is static, so it is reset for the other tests.
        Dirs.card = null;
    }
}
