// Stand-in for the AndroidX RenderScript element type: only the 4 x 8-bit (RGBA) element.
// Not the real library.
package androidx.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
