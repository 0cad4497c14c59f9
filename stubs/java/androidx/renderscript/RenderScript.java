/*
 * Stand-in for androidx.renderscript (a renderer that needs native libraries not present here).
 * The context object the other stand-ins hang on.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

}
