// Stand-in for the third-party update-check SDK, whose update server can't be
// had here: it reaches no server and holds no update logic.
package io.avm.r7;

public final class s {

    public static void g(android.app.Activity activity) {
        throw new IllegalStateException("no update service is here");
    }
}
