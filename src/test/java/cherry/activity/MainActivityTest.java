/*
 * Runs MainActivity under Robolectric through each way a contact comes in: the contacts picker, a
 * shared vCard, and a camera frame carrying a QR code. Contacts go through a stub provider
 * registered before each test, and a Camera shadow records the opened camera so that tests can
 * push NV21 frames into the scanner's callback. QR bitmaps are made on another thread, so tests
 * poll the main looper until the result has been posted and then decode the bitmap back to text.
 * The recent list is static and outlives the activity, so tests read it straight from Contact.
 */
package cherry.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cherry.model.Contact;
import cherry.smartcontactsharing.R;
import cherry.stub.ContactsProviderStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LastOpenedCamera.class)
public class MainActivityTest {

    /**
     * Contact JSON that deserialize reads as name Ann and phone 555.
     */
    private static final String ANN = "{\"name\":\"Ann\",\"phone\":\"555\"}";

    /** Keeps the camera that ScannerFragment opens, so a test can hand it frames, or fails to open. */
    @Implements(Camera.class)
    public static class LastOpenedCamera extends ShadowCamera {
        /**
         * Static, so a test reaches the camera that the fragment opened inside the activity.
         */
        static Camera camera;
        /**
         * Static, and it outlives a test, so setUp clears it.
         */
        static boolean broken;

        @Implementation
        protected static Camera open() {
            if (broken) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Delegates to the stock shadow and keeps the result.
            return camera = ShadowCamera.open();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Contact.save and both fetchContact paths now reach the stub through the contacts
        // authority.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        LastOpenedCamera.broken = false;
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Without this, the first getNextStartedActivity in a test would return that request and
        // not the intent under test.
        shadowOf(controller.get()).clearNextStartedActivities(); // the permission request
        return controller.get();
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher entry is MainActivity, so start() tests the real
        // launch path.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return start(launch);
    }

    /** Taps the fab and answers the contacts picker. */
    private void pick(MainActivity activity, int resultCode, long contactId) {
        activity.findViewById(R.id.fab).performClick();
        // The fab must start an ACTION_PICK intent, which the test then answers.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers with the contact URI for the given id; the tests pass 1 for the contact they
        // saved first.
        shadowOf(activity).receiveResult(pick, resultCode,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, such as pager moves and handler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listViewRecentContacts);
        // Asks the adapter for a fresh row, so this works without a layout pass putting children
        // in the ListView.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the QR generator's thread has posted what the test waits for. */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // Gives up after 250 rounds of 20 ms, about five seconds, without failing; the caller's
        // next assertion then fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits for the QR dialog's bitmap, made off the main thread, and decodes it. */
    private static String qrText(Dialog dialog) throws Exception {
        ImageView image = (ImageView) dialog.findViewById(R.id.imageViewQRCode);
        // The drawable becomes a BitmapDrawable only after the generator's onGenerated has been
        // posted and run.
        awaitMain(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // Decodes with the same reader the scanner uses, but from ARGB pixels through
        // RGBLuminanceSource.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
    }

    @Test
    public void startShowsGeneratorPageAndScanMovesToScannerPage() {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Scan", toolbar.getMenu().findItem(R.id.scan).getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.scan);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(activity.findViewById(R.id.fab).isShown());

        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void pickedContactComesFirstInRecentsAndShowsItsQrCode() throws Exception {
        Contact.deserialize(ANN).save(app);
        MainActivity activity = start();
        pick(activity, Activity.RESULT_OK, 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ann", text(dialog, R.id.textViewQrName));
        assertEquals("555", text(dialog, R.id.textViewQrPhone));
        assertEquals("A", text(dialog, R.id.textViewQrFirstLetter));
        // Compared with toJSON of the newest recent entry, so the test does not depend on the JSON
        // key order.
        assertEquals(Contact.getRecentContacts().get(0).toJSON(), qrText(dialog));
        View row = row(activity, 0);
        assertTrue(shows(row, "Ann") && shows(row, "555") && shows(row, "A"));
        assertFalse(((TextView) row.findViewById(R.id.textViewDate)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.textViewTime)).getText().toString().isEmpty());

        // The recent list is static and survives recreation, so the second pick puts Ann at 0 and
        // the first pick moves to row 1.
        activity = controller.recreate().get();
        pick(activity, Activity.RESULT_OK, 1);
        assertEquals("Ann", text(ShadowDialog.getLatestDialog(), R.id.textViewQrName));
        assertTrue(shows(row(activity, 1), "Ann"));
    }

    @Test
    public void cancelledPickChangesNothingAndContactWithoutNumberGivesToast() {
        // An empty phone means the fetched contact lacks a number, so Contact.create returns null
        // and the activity shows its error toast.
        Contact.deserialize("{\"name\":\"Bo\",\"phone\":\"\"}").save(app);
        MainActivity activity = start();
        pick(activity, Activity.RESULT_CANCELED, 1);
        // A cancelled pick must neither add a contact nor show a toast.
        assertTrue(Contact.getRecentContacts().isEmpty());
        assertNull(ShadowToast.getLatestToast());

        pick(activity, Activity.RESULT_OK, 1);
        assertTrue(Contact.getRecentContacts().isEmpty());
        assertEquals("error while fetching contact.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingRecentRowShowsItsQrCodeAgain() {
        Contact.deserialize(ANN).save(app);
        MainActivity activity = start();
        pick(activity, Activity.RESULT_OK, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();

        ListView list = (ListView) activity.findViewById(R.id.listViewRecentContacts);
        // The click must reopen the same dialog instance that was dismissed, since the assertions
        // use the old reference.
        list.performItemClick(row(activity, 0), 0, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Ann", text(dialog, R.id.textViewQrName));
    }

    @Test
    public void qrDialogCallDialsOnlyWithPermission() {
        Contact.deserialize(ANN).save(app);
        MainActivity activity = start();
        pick(activity, Activity.RESULT_OK, 1);
        View call = ShadowDialog.getLatestDialog().findViewById(R.id.btnQrCall);

        call.performClick();
        // Without CALL_PHONE no activity is started; after the grant the same button places the
        // call.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:555", dial.getDataString());
    }

    private MainActivity share(String vCard) throws Exception {
        File file = new File(app.getCacheDir(), "shared.vcf");
        // A null vCard leaves no file, so opening the stream fails and fetchContact returns null.
        if (vCard != null) {
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(vCard);
            }
        }
        return start(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
    }

    @Test
    public void sharedVCardShowsItsContact() throws Exception {
        // FN gives the name and the first TEL gives "+1 555" once its TYPE parameter is cut off;
        // the later TEL:999 and the N line are ignored.
        share("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jo\nFN:Jo Doe\nTEL;TYPE=CELL:+1 555\nTEL:999\nEND:VCARD\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Jo Doe", text(dialog, R.id.textViewQrName));
        assertEquals("+1 555", text(dialog, R.id.textViewQrPhone));
        assertEquals(1, Contact.getRecentContacts().size());
    }

    @Test
    public void unreadableOrIncompleteVCardGivesToast() throws Exception {
        share(null);
        assertEquals("error while fetching contact.", ShadowToast.getTextOfLatestToast());
        share("BEGIN:VCARD\nFN:Jo Doe\nEND:VCARD\n");
        // FN without any TEL gives a null contact, so this is the second error toast and the list
        // stays empty.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(Contact.getRecentContacts().isEmpty());
    }

    @Test
    public void failedEncodingShowsItsMessage() throws Exception {
        // A 3000-character name makes the JSON too long for one QR code, so the generator's thread
        // posts ZXing's "Data too big" exception and the activity shows its message.
        char[] name = new char[3000];
        Arrays.fill(name, 'x');
        share("FN:" + new String(name) + "\nTEL:1\n");
        awaitMain(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Data too big", ShadowToast.getTextOfLatestToast());
    }

    /** A 640x480 NV21 preview frame, white but for the QR code of the text. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full-size Y plane and chroma of half that size: 640*480*3/2 = 460800 bytes,
        // all set to 255 so the frame is white.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Null text gives a 1x1 matrix with no set bit, so the frame stays white; a 400x400 code
        // fits inside the 640x480 frame.
        BitMatrix code = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only the Y plane at y*640+x is darkened, which is all that the scanner
                    // reads.
                    nv21[y * 640 + x] = 0;
                }
            }
        }
        return nv21;
    }

    private MainActivity scan(String text) throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.scan);
        // Calls the fragment's onPreviewFrame directly, even though no surface was created and no
        // preview started.
        shadowOf(LastOpenedCamera.camera).invokePreviewCallback(frame(text));
        return activity;
    }

    @Test
    public void scannedCodeShowsContactOnGeneratorPage() throws Exception {
        MainActivity activity = scan(ANN);
        // A decoded code sends the pager back to the generator page and opens the scanned-contact
        // dialog, which uses other view ids than the QR dialog.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ann", text(dialog, R.id.textViewDialogName));
        assertEquals("555", text(dialog, R.id.textViewDialogNumber));
    }

    @Test
    public void frameWithoutCodeChangesNothing() throws Exception {
        MainActivity activity = scan(null);
        // Leaving the scanner page happens only after a successful decode.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cameraPreviewsOnlyOnScannerPageAndScansAgain() throws Exception {
        MainActivity activity = scan(ANN);
        // Moving back to page 0 releases the camera.
        assertTrue(shadowOf(LastOpenedCamera.camera).isReleased());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.scan);
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.surfaceViewCamera);
        // Robolectric creates no real surface, so the test fires surfaceCreated itself; with the
        // camera already open this starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = LastOpenedCamera.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        // The camera was opened again, so found was reset and a second code decodes.
        shadowOf(camera).invokePreviewCallback(frame("{\"name\":\"Bo\",\"phone\":\"7\"}"));
        assertEquals("Bo", text(ShadowDialog.getLatestDialog(), R.id.textViewDialogName));

        shadowOf(activity).clickMenuItem(R.id.scan);
        // Pausing while on the scanner page releases the camera through onPause.
        controller.pause();
        assertTrue(shadowOf(LastOpenedCamera.camera).isReleased());
    }

    @Test
    public void cameraThatCannotOpenGivesToast() throws Exception {
        LastOpenedCamera.broken = true;
        shadowOf(start()).clickMenuItem(R.id.scan);
        // The open failure ends in the fragment's toast and not in a crash.
        assertEquals("camera unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedContactCallDialsOnlyWithPermission() throws Exception {
        MainActivity activity = scan(ANN);
        View call = ShadowDialog.getLatestDialog().findViewById(R.id.btnCallContact);

        call.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        assertEquals("tel:555", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void savedScannedContactCanBePickedAgain() throws Exception {
        MainActivity activity = scan(ANN);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnSaveContact).performClick();
        idle();
        // Saving closes the dialog and shows the confirmation text somewhere inside main_content.
        assertFalse(dialog.isShowing());
        assertTrue(shows(activity.findViewById(R.id.main_content), "Contact Saved Successfully"));

        // The scanned contact, now saved through the provider stub, can be picked with id 1.
        pick(activity, Activity.RESULT_OK, 1);
        assertEquals("Ann", text(ShadowDialog.getLatestDialog(), R.id.textViewQrName));
    }

    @Test
    public void recentsSurviveStopAndNewStart() {
        Contact.deserialize(ANN).save(app);
        MainActivity activity = start();
        pick(activity, Activity.RESULT_OK, 1);
        // The recent list must be written during shutdown and read back at the new start.
        controller.pause().stop().destroy();

        activity = start();
        // One entry, not two: deserializeRecent clears the static list before it refills it.
        assertEquals(1, Contact.getRecentContacts().size());
        assertTrue(shows(row(activity, 0), "Ann"));
    }

    @Test
    public void loadedRecentsGetAHiddenAdRowAfterEveryFifthContact() {
        // Six contacts are written; on load a null ad entry follows the fifth, giving size 7 with
        // the null at 5 and the sixth contact at 6.
        for (int i = 0; i < 6; i++) {
            Contact.addToRecent(Contact.deserialize(ANN));
        }
        Contact.serializeRecent(app);
        MainActivity activity = start();
        assertEquals(7, Contact.getRecentContacts().size());
        assertNull(Contact.getRecentContacts().get(5));
        ViewGroup adRow = (ViewGroup) row(activity, 5);
        // The ad row's first child is hidden.
        assertEquals(View.GONE, adRow.getChildAt(0).getVisibility());
        ((ListView) activity.findViewById(R.id.listViewRecentContacts)).performItemClick(adRow, 5, 5);
        // Clicking the ad row opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shows(row(activity, 6), "Ann"));
    }

    @Test
    public void textThatIsNotContactJsonDeserializesToNull() {
        // Text that is not JSON, and JSON without a phone, both end in a JSONException and so
        // return null.
        assertNull(Contact.deserialize("http://example.com"));
        assertNull(Contact.deserialize("{\"name\":\"Ann\"}"));
    }
}
