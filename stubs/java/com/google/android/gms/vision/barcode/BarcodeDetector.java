/*
 * Stand-in for Google Play services' barcode detector (see the vision CameraSource.java): finds
 * the QR code held in front of its camera when QR codes are among its formats (0: all formats).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {

        private int barcodeFormats = 0;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }

    }

    private final int barcodeFormats;

    private BarcodeDetector(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    @Override
    protected SparseArray<Barcode> detect(String shownCode) {
        SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
        if (barcodeFormats == 0 || (barcodeFormats & Barcode.QR_CODE) != 0) {
            barcodes.append(0, new Barcode(shownCode));
        }
        return barcodes;
    }

}
