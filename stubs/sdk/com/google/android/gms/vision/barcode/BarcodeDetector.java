// Stand-in for the Play services vision BarcodeDetector: there is no camera or recognizer, so
// codes come only from receiveFrame, which a test calls to feed a scan. Not the real library.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {

        private final Context context;
        private int formats;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    // 0 means every format.
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    // Test hook: hands the codes of one camera frame to the processor, on the calling thread.
    // Codes of a format the detector was not built for are left out, as the real detector would
    // not find them. The processor gets the frame even when nothing is left, as with an empty
    // camera frame. Does nothing when no processor is set.
    public void receiveFrame(Barcode... barcodes) {
        Processor<Barcode> processor = getProcessor();
        if (processor == null)
            return;
        SparseArray<Barcode> items = new SparseArray<>();
        for (Barcode barcode : barcodes) {
            if (formats == 0 || (barcode.format & formats) != 0)
                items.append(items.size(), barcode);
        }
        processor.receiveDetections(new Detections<Barcode>(items));
    }
}
