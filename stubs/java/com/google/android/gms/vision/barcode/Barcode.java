/*
 * Stand-in for Google Mobile Vision's Barcode: the served play-services-vision needs the Google
 * Play services app, which Robolectric doesn't have.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    /** The code's text as it would be shown. */
    public String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
