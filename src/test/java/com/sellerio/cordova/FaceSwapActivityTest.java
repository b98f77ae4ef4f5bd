/*
 * Runs the face-swap screen on Phone. Each test opens the screen through the plugin's swap call
 * with JSON params, answers the camera permission, and then acts on the screen's views by id.
 * Results come from three places: the phone's printed lines, the Cordova callback queued for the
 * page, and screen fields read by reflection.
 */
package com.sellerio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import host.Phone;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceSwapActivityTest {
    /**
     * Shared frame params: a 300x400 picture whose overlay region starts at (50, 40) and is 200 px
     * wide.
     */
    private static final String FRAME = "\"src\":\"img/frame.png\",\"width\":300,\"height\":400,\"overlay\":{\"x\":50,\"y\":40,\"width\":200}";
    /**
     * Saves under the Swaps folder, and the {0} in the name becomes digits.
     */
    private static final String SWAP = "{\"folderName\":\"Swaps\",\"image\":{\"name\":\"swap_{0}.jpg\"," + FRAME + "}}";
    private final Phone phone = new Phone();

    @Test
    public void deniedPermissionClosesAsCancelled() throws Exception {
        open(SWAP, "deny");

        assertTrue(phone.printed.contains("closed with result 0"));
        // Result 0 is RESULT_CANCELED; in the callback, false with status 9 is Cordova's error
        // answer.
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin1',false,9,[\"cancelled\"],false);", phone.last());
    }

    @Test
    public void missingImageClosesWithItsMessage() throws Exception {
        // The permission is granted already, as after an earlier swap, so the screen sets up in onCreate.
        open(SWAP, "grant", "back");
        open("{\"image\":{\"src\":\"img/none.png\",\"width\":300,\"height\":400,\"overlay\":{}}}");

        assertTrue(phone.printed.contains("closed with result 2 Bundle[{errMsg=Image on given src was not found, or other image-related error occurred}]"));
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin2',false,9,[\"Image on given src was not found, or other image-related error occurred\"],false);", phone.last());
        // An image without its sizes gives no overlay.
        open("{\"image\":{\"src\":\"img/frame.png\"}}");
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin3',false,9,[\"Image on given src was not found, or other image-related error occurred\"],false);", phone.last());
    }

    @Test
    public void overlayRegionIsCutOutAndThePanelCoversTheRest() throws Exception {
        open(SWAP, "grant");
        ImageView overlay = (ImageView) phone.view("imgOverlay");
        Bitmap shown = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        Bitmap frame = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("www/img/frame.png"));

        assertEquals(200, shown.getWidth());
        // 267 matches 200 × 400/300 = 266.7, rounded.
        assertEquals(267, shown.getHeight());
        // The cut-out's first pixel is the frame's pixel at the overlay's x and y.
        assertEquals(frame.getPixel(50, 40), shown.getPixel(0, 0));
        assertEquals(0, Color.alpha(shown.getPixel(100, 130)));
        assertEquals(0.85f, overlay.getAlpha(), 0);
        // fitStart shows the 267 px high overlay 1.6 times as large on the 320x470 screen.
        assertEquals(470 - 427, phone.view("layFaceSwapOverlayFix").getHeight());
        // 427 is 267 × 1.6 = 427.2 cut to a whole pixel.
        assertTrue(phone.printed.contains("panel capture"));
    }

    @Test
    public void captureWithFrontCameraWaitsForAutofocusThenShowsTheCorrectionPanel() throws Exception {
        open(SWAP, "grant");
        phone.view("btnFaceSwapCapture").performClick();

        // Still hidden, because CameraStandIn posts the autofocus answer to the main looper, which
        // only settle runs.
        assertEquals(View.GONE, phone.view("layFaceSwapCorrection").getVisibility());
        phone.settle();
        assertEquals(View.VISIBLE, phone.view("layFaceSwapCorrection").getVisibility());
        assertEquals(View.GONE, phone.view("layFaceSwapCapture").getVisibility());
        // Opaque in correction, after 0.85 during capture.
        assertEquals(1f, phone.view("imgOverlay").getAlpha(), 0);
        assertEquals(640, ((Bitmap) Phone.field(phone.screen, "currentCameraImage")).getWidth());
    }

    @Test
    public void switchOpensTheBackCameraAtItsPreviewRatioWhichCapturesAtOnce() throws Exception {
        // These are set before the screen opens camera 0: a 1280x720 preview and focus modes that
        // include continuous-picture.
        Camera.Parameters back = Camera.open(0).getParameters();
        back.setPreviewSize(1280, 720);
        back.set("focus-mode-values", "auto,continuous-picture");
        open(SWAP, "grant", "tap btnFaceSwapChangeCamera");

        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, facing(camera()));
        // 720/1280 of the 470 px screen height.
        assertEquals(264, phone.view("fsGlSurface").getLayoutParams().width);
        // 470 × 720 / 1280 = 264.4, hence 264.
        assertEquals(470, phone.view("fsGlSurface").getLayoutParams().height);
        phone.view("btnFaceSwapCapture").performClick();
        // There is no settle here, unlike in the front camera test, so this capture does not wait
        // for autofocus.
        assertEquals(View.VISIBLE, phone.view("layFaceSwapCorrection").getVisibility());
    }

    @Test
    public void torchGoesFromOffToTorchAndBackToOff() throws Exception {
        open(SWAP, "grant");

        // The flash starts in auto; the first tap gives off, and later taps switch between torch
        // and off.
        assertEquals("auto", camera().getParameters().getFlashMode());
        phone.act("tap", "btnFaceSwapTorch");
        assertEquals("off", camera().getParameters().getFlashMode());
        phone.act("tap", "btnFaceSwapTorch");
        assertEquals("torch", camera().getParameters().getFlashMode());
        phone.act("tap", "btnFaceSwapTorch");
        assertEquals("off", camera().getParameters().getFlashMode());
    }

    @Test
    public void seekBarsSetBrightnessAndContrastFilters() throws Exception {
        open(SWAP, "grant", "tap btnFaceSwapCapture", "seek seekBarFaceSwapBrightness 150", "seek seekBarFaceSwapContrast 250");

        assertEquals(0.5f, (float) Phone.field(Phone.field(phone.screen, "brightnessFilter"), "mBrightness"), 0);
        assertEquals(2.5f, (float) Phone.field(Phone.field(phone.screen, "contrastFilter"), "mContrast"), 0);
    }

    @Test
    public void dragMovesAndPinchScalesThePhotoWithinTheirBounds() throws Exception {
        open(SWAP, "grant", "tap btnFaceSwapCapture", "drag imgOverlay 160 -47");
        float[] transform = ((GPUImageTransformFilter) Phone.field(phone.screen, "transformFilter")).getTransform3D();

        // Indices 12 and 13 of the column-major matrix hold the translation; 0.5 and 0.1 match
        // 160/320 and 47/470, with the sign of y flipped.
        assertEquals(0.5f, transform[12], 1e-4);
        assertEquals(0.1f, transform[13], 1e-4);
        phone.act("drag", "imgOverlay", "1000", "1000");
        phone.act("pinch", "imgOverlay", "10");
        transform = ((GPUImageTransformFilter) Phone.field(phone.screen, "transformFilter")).getTransform3D();
        // The 1000 px drag and the tenfold pinch reach the bounds: translation stops at ±1, and
        // scale stops at 5 at indices 0 and 5.
        assertEquals(1f, transform[12], 0);
        assertEquals(-1f, transform[13], 0);
        assertEquals(5f, transform[0], 0);
        assertEquals(5f, transform[5], 0);
    }

    @Test
    public void confirmSavesTheSwappedJpegAndReturnsItsUrl() throws Exception {
        open(SWAP, "grant", "tap btnFaceSwapCapture", "tap btnFaceSwapConfirm");
        File saved = savedIn("Swaps");
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        assertTrue(saved.getName().matches("swap_\\d+\\.jpg"));
        // The saved picture has the frame's size, not the camera's.
        assertEquals(300, image.getWidth());
        assertEquals(400, image.getHeight());
        // The frame image lies over the photo, which shows only through its window.
        assertTrue(Color.blue(image.getPixel(5, 5)) > 120);
        assertTrue(Color.blue(image.getPixel(150, 170)) < 40);
        // Result −1 is RESULT_OK, and fileUrl is the saved file's URI.
        assertTrue(phone.printed.contains("closed with result -1 Bundle[{fileUrl=" + Uri.fromFile(saved) + "}]"));

        // The permission is granted now, so the screen sets up at once.
        open("{\"image\":{" + FRAME + "}}", "tap btnFaceSwapCapture", "tap btnFaceSwapConfirm");
        // With no folderName or name in the params, the picture goes to Pictures under an img_
        // name with digits.
        assertTrue(savedIn("Pictures").getName().matches("img_\\d+\\.jpg"));
    }

    @Test
    public void backClosesAsCancelled() throws Exception {
        open(SWAP, "grant", "back");

        assertTrue(phone.printed.contains("closed with result 0"));
        assertEquals("callback cordova.callbackFromNative('FaceSwapPlugin1',false,9,[\"cancelled\"],false);", phone.last());
    }

    /**
     * The phone starts only once per test, so later opens in the same test reuse the app and keep
     * counting callback ids. Each line is one action, split on spaces.
     */
    private void open(String params, String... lines) throws Exception {
        if (phone.main == null) {
            phone.start();
        }
        phone.call("FaceSwapPlugin", "swap", "[" + params + "]");
        for (String line : lines) {
            phone.act(line.split(" "));
        }
    }

    private Camera camera() throws Exception {
        // The screen's mCamera object keeps the Android Camera in mCameraInstance.
        return (Camera) Phone.field(Phone.field(phone.screen, "mCamera"), "mCameraInstance");
    }

    private static int facing(Camera camera) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The shadow's id field gives the camera's index, which CameraStandIn maps to facing.
        Camera.getCameraInfo((int) Phone.field(org.robolectric.shadow.api.Shadow.extract(camera), "id"), info);
        return info.facing;
    }

    private static File savedIn(String folder) {
        // This is the app's external files folder. Each test here saves at most once per folder,
        // so one file is expected.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.evnorix.topfest/files/" + folder).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }
}
