/*
 * Opens the camera only while three inputs (page visibility, resume state and a null camera)
 * agree, and releases it when any of them drops. The surface callbacks and updateCamera both call
 * startPreview, so the preview starts once both a camera and a surface exist, in either order.
 * Each preview frame goes through ZXing's QR reader until one decodes, and the decoded text is
 * then sent to the activity as an Intent extra.
 */
package cherry.fragment;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import cherry.constant.Constant;
import cherry.ipc.IPCInterface;
import cherry.smartcontactsharing.R;

/**
 * Shows the camera preview and decodes its frames as QR codes. The camera is open only while the
 * page is shown and the fragment is resumed; the first code found goes to the activity.
 */
public class ScannerFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null whenever no camera is held; the null checks in updateCamera make each open and each
     * release happen once per state change.
     */
    private Camera camera;
    /** The open camera's preview size, read once: it stays the same while the preview runs. */
    private Camera.Size previewSize;
    /** Set while the preview surface exists. */
    private SurfaceHolder surfaceHolder;
    /**
     * pageShown follows the pager's visibility hint, and resumed is true between onResume and
     * onPause; found stops decoding after the first hit until updateCamera opens the camera again.
     */
    private boolean pageShown, resumed, found;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scanner, container, false);
        ((SurfaceView) rootView.findViewById(R.id.surfaceViewCamera)).getHolder().addCallback(this);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        pageShown = isVisibleToUser;
        // Page changes arrive here and not through the lifecycle, so leaving the page releases the
        // camera even while the fragment stays resumed.
        updateCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        updateCamera();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so the camera is released while the fragment is still
        // pausing.
        resumed = false;
        updateCamera();
        super.onPause();
    }

    private void updateCamera() {
        // Repeated calls with nothing changed fall through both branches and do nothing.
        if (pageShown && resumed && camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                // camera stays null, so the next updateCamera with both flags set tries to open it
                // again.
                Toast.makeText(getActivity(), "camera unavailable.", Toast.LENGTH_SHORT).show();
                return;
            }
            // A new camera session scans afresh, even if the last one already found a code.
            found = false;
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            // With no surface yet this does nothing; surfaceCreated starts the preview later.
            startPreview();
        } else if (!(pageShown && resumed) && camera != null) {
            // The callback is removed before the camera is released, so no frame reaches
            // onPreviewFrame for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e("ScannerFragment", "preview", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without this, a later startPreview would hand a destroyed surface to the camera.
        surfaceHolder = null;
    }

    /**
     * Decodes the frame's luminance, the first width * height bytes of NV21.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames keep arriving until the camera is released, so after a hit they are dropped here.
        if (found) {
            return;
        }
        // Takes the whole frame as the crop: a 640x480 frame is read as its first 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        String text;
        try {
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // ReaderException also covers codes that are found but fail their checksum or format
            // checks.
            return; // no code in this frame
        }
        // Set before the activity is told, so frames that arrive while it handles the message are
        // skipped.
        found = true;
        // If the activity does not implement IPCInterface, the text is dropped, but found stays
        // true.
        if (getActivity() instanceof IPCInterface) {
            ((IPCInterface) getActivity()).onMessage(this, new Intent().putExtra(Constant.INTENT_QR_CONTENT, text));
        }
    }
}
