// Stand-in for the AndroidX RenderScript blur: forEach copies the input pixels to the output
// unchanged, without blurring. Not the real library.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is never checked here; the real create accepts only U8 or U8_4 elements.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0f || radius > 25f)
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        if (input == null)
            throw new IllegalStateException("Input allocation not set");
        if (input.width != output.width || input.height != output.height)
            throw new IllegalArgumentException("Input and output allocations differ in size");
        System.arraycopy(input.pixels, 0, output.pixels, 0, input.pixels.length);
    }

    // Nothing is held outside the Java heap, so there is nothing to release.
    public void destroy() {
    }
}
