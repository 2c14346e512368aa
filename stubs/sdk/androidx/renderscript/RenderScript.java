// Stand-in for the AndroidX RenderScript context: there is no renderer, it only stands for one.
// Not the real library.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    // Nothing is held outside the Java heap, so there is nothing to release.
    public void destroy() {
    }
}
