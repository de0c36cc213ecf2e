package io.github.brameza.ngbrecomp;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.libsdl.app.SDLActivity;

// SDLActivity whose game library can be chosen by the intent that starts it,
// with environment variables from the same intent set before the libraries load.
public class NgbActivity extends SDLActivity {

    // native library loaded after SDL2; the LIB extra may pick another one
    private String mLib = "main";
    private byte[] mEnv;

    // name of the game library to load: "main", "trilogy" or "tomoe"
    static final String EXTRA_LIB = "io.github.brameza.ngbrecomp.LIB";

    // NUL-terminated name=value pairs, set as environment variables on start
    static final String EXTRA_ENV = "io.github.brameza.ngbrecomp.ENV";
    @Override
    protected void onCreate(android.os.Bundle s) {
        android.content.Intent in = getIntent();
        // a recreated activity reads both back from its saved state
        String lib = s != null ? s.getString(EXTRA_LIB)
                : in != null ? in.getStringExtra(EXTRA_LIB) : null;
        byte[] env = mEnv = s != null ? s.getByteArray(EXTRA_ENV)
                : in != null ? in.getByteArrayExtra(EXTRA_ENV) : null;
        if (lib != null && lib.matches("main|trilogy|tomoe"))
            mLib = lib;
        // each pair ends with a 0 byte; a trailing pair without one is ignored
        for (int i = 0, p = 0; env != null && i < env.length; i++)
            if (env[i] == 0) {
                String kv = new String(env, p, i - p, StandardCharsets.UTF_8);
                p = i + 1;
                int eq = kv.indexOf('=');
                if (eq > 0) try { android.system.Os.setenv(
                        kv.substring(0, eq), kv.substring(eq + 1), true); } catch (Exception e) {}
            }
        // the extras have been applied: drop them from the current intent
        if (in != null && (in.hasExtra(EXTRA_LIB) || in.hasExtra(EXTRA_ENV))) {
            android.content.Intent fix = new android.content.Intent(in);
            fix.removeExtra(EXTRA_LIB);
            fix.removeExtra(EXTRA_ENV);
            setIntent(fix);
        }
        super.onCreate(s);
        org.lorvolin.port135406.Entry.show(this);
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(EXTRA_LIB, mLib);
        out.putByteArray(EXTRA_ENV, mEnv);
    }

    @Override
    protected String[] getLibraries() {
        return new String[]{ "SDL2", mLib };
    }

    // restarts the game in a fresh process with another library and environment:
    // the helper activity kills this process and then starts the new intent
    public void relaunch(String lib, byte[] env) {
        android.content.Intent next = new android.content.Intent(this, NgbActivity.class);
        next.putExtra(EXTRA_LIB, lib);
        next.putExtra(EXTRA_ENV, env);
        next.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        android.content.Intent helper = new android.content.Intent(this, NgbRelaunch.class);
        helper.putExtra(NgbRelaunch.EXTRA_NEXT, next);
        helper.putExtra(NgbRelaunch.EXTRA_PID, android.os.Process.myPid());
        helper.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(helper);
    }
    // the SAF document picker round trip: the game thread calls pickDisc(),
    // polls pickDone() until it goes true, then reads pickedPath(), which is
    // null on cancel or failure
    private static final int PICK_DISC = 20039;
    private volatile String mPicked;
    private volatile boolean mPickDone;

    public void pickDisc() {
        mPicked = null; mPickDone = false;
        runOnUiThread(() -> {
            android.content.Intent i = new android.content.Intent(
                    android.content.Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            try { startActivityForResult(i, PICK_DISC); }
            catch (Exception e) { mPickDone = true; }   // no picker here: answered, empty
        });
    }
    public boolean pickDone() { return mPickDone; }
    public String pickedPath() { return mPicked; }
    @Override protected void onActivityResult(int req, int res, android.content.Intent data) {
        if (req != PICK_DISC) { super.onActivityResult(req, res, data); return; }
        android.net.Uri u = (res == android.app.Activity.RESULT_OK && data != null)
                ? data.getData() : null;
        new Thread(() -> {
            mPicked = (u != null) ? pathOf(u) : null;
            mPickDone = true;
        }).start();
    }
    private String pathOf(android.net.Uri u) {
        try {
            // external storage documents map to a plain file path when readable
            if (android.provider.DocumentsContract.isDocumentUri(this, u)) {
                String id = android.provider.DocumentsContract.getDocumentId(u);
                if ("com.android.externalstorage.documents".equals(u.getAuthority())
                        && id.indexOf(':') > 0) {
                    String vol = id.substring(0, id.indexOf(':')),
                           rel = id.substring(id.indexOf(':') + 1);
                    File f = new File("primary".equalsIgnoreCase(vol)
                            ? android.os.Environment.getExternalStorageDirectory().getPath()
                            : "/storage/" + vol, rel);
                    if (f.canRead()) return f.getPath();
                }
                // "raw:" ids carry a plain path
                if (id.startsWith("raw:") && new File(id.substring(4)).canRead())
                    return id.substring(4);
                // "home:" ids are relative to the public documents folder
                if (id.startsWith("home:")) {
                    File f = new File(android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOCUMENTS), id.substring(5));
                    if (f.canRead()) return f.getPath();
                }
            }
            android.os.ParcelFileDescriptor pfd =
                    getContentResolver().openFileDescriptor(u, "r");
            if (pfd == null) return null;
            // the descriptor is detached and never closed, so this path stays
            // valid for the rest of the process's life
            return "/proc/self/fd/" + pfd.detachFd();
        } catch (Exception e) { return null; }
    }

    // this app's files folder on a mounted removable volume, or null if none
    public String sdCardFolder() {
        File[] dirs = getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++)
            // slot 0 is the primary storage; a removable slot whose media is
            // mounted is the removable volume
            if (dirs[i] != null && android.os.Environment.isExternalStorageRemovable(dirs[i])
                    && android.os.Environment.MEDIA_MOUNTED.equals(
                        android.os.Environment.getExternalStorageState(dirs[i])))
                return dirs[i].getPath();
        return null;
    }
}
