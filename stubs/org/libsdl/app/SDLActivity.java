// Stand-in for SDL2's Android Java glue, which no registry serves: it only loads
// the libraries that getLibraries() names. SDL itself and its native renderer
// are not rebuilt here.
package org.libsdl.app;

import android.util.Log;

public class SDLActivity extends android.app.Activity {

    protected String[] getLibraries() {
        return new String[]{ "SDL2", "main" };
    }

    @Override
    protected void onCreate(android.os.Bundle s) {
        super.onCreate(s);
        for (String lib : getLibraries())
            try { System.loadLibrary(lib); }
            catch (UnsatisfiedLinkError e) { Log.w("SDL", "could not load library " + lib); }
    }
}
