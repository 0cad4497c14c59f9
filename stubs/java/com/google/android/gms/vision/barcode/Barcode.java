/* Stand-in for Google Play services' barcode (see the vision CameraSource.java): a code's raw value. */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

}
