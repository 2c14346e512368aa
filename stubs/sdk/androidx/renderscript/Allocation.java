// Stand-in for the AndroidX RenderScript allocation: a copy of a bitmap's pixels held in memory.
// Not the real library.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
            throw new IllegalArgumentException("Bitmap size does not match the allocation");
        // An immutable bitmap cannot take pixels. Bitmap.createBitmap(source) may hand back the
        // source itself, in which case the pixels are already the same as in a copy without blur.
        if (bitmap.isMutable())
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // Nothing is held outside the Java heap, so there is nothing to release.
    public void destroy() {
    }
}
