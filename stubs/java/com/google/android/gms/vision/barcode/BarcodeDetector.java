/*
 * Stand-in for Google Mobile Vision's BarcodeDetector: the served play-services-vision needs the
 * Google Play services app, which Robolectric doesn't have. It reads the QR code in each frame
 * with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class BarcodeDetector extends Detector<Barcode> {

    @Override
    protected SparseArray<Barcode> detect(File frame) throws IOException {
        SparseArray<Barcode> found = new SparseArray<>();
        BufferedImage image = ImageIO.read(frame);
        if (image == null) {
            throw new IOException("not an image: " + frame);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            found.append(0, new Barcode(new QRCodeReader().decode(bitmap).getText()));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return found;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Only QR codes are read here. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
