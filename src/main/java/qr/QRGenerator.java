/*
 * Each generate call starts a new thread that encodes the text with ZXing and posts either the
 * bitmap or the thrown exception back through a Handler on the main looper. The listener therefore
 * runs on the main thread, in posting order for that looper. Calls share only the handler, so
 * several generations can run at once.
 */
package qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Encodes text as a QR code bitmap off the main thread and hands the result to a listener on the
 * main thread.
 */
public class QRGenerator {

    /**
     * The requested side length in pixels; ZXing may return a larger matrix when the code needs
     * more modules, so encode reads the width back from the matrix.
     */
    private static final int SIZE = 512;

    private final Handler mainHandler;

    public interface OnGenerateListener {

        void onGenerated(Bitmap bmp);

        void onError(Exception e);
    }

    public QRGenerator(Context context) {
        // Bound to the main looper of the given context, so posted runnables run on the UI thread
        // whatever thread posts them.
        mainHandler = new Handler(context.getMainLooper());
    }

    public void generate(final String content, final OnGenerateListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception here, including ZXing's WriterException for text too long to
                    // encode, reaches onError and not the thread.
                    final Bitmap bmp = encode(content);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGenerated(bmp);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A square, black on white.
     */
    private static Bitmap encode(String content) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int width = matrix.getWidth();
        // Square because both sizes passed are SIZE: at 512 this is 262144 ints.
        int[] pixels = new int[width * width];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index, which matches the stride of width that createBitmap assumes.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, width, Bitmap.Config.ARGB_8888);
    }
}
