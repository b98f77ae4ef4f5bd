/*
 * Runs a camera screen that shows a cropped region of an asset image over a live GPUImage preview,
 * takes a photo, lets the user adjust and position it, and saves it composited beneath the full
 * image. Launch parameters arrive as a JSON string in the params extra. setUpCamera runs directly
 * or after the camera permission is granted; it parses the parameters, crops the overlay, wires
 * every control and picks the camera. The capture button leads to onImageCaptured, whose JPEG
 * callback installs a brightness, contrast and transform filter group that the seek bars and the
 * move and pinch gestures then drive. Confirming reads the rendered surface in onImageConfirmed
 * and composites it, and saveFinalImage writes a JPEG and returns its file URI with RESULT_OK;
 * failures return RESULT_ERROR with errMsg, and back returns RESULT_CANCELED.
 */
package com.sellerio.cordova;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceSwapActivity extends Activity
{
    /**
     * Intent extra keys: params carries the JSON launch parameters in, while errMsg and fileUrl
     * carry the outcome back to the caller.
     */
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_ERROR = "errMsg";
    public static final String EXTRA_FILE_URL = "fileUrl";

    /**
     * Result code for failures reported through die; it differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_ERROR = 2;

    /**
     * Request code that onRequestPermissionsResult matches for the camera permission.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final int WRITE_PERMISSION_REQUEST = 2;

    private ImageView imgOverlay;
    private String folderName;
    private String imageName;
    /**
     * Declared size of the full image, read from params; only its aspect ratio is used, to derive
     * the overlay height.
     */
    private Integer imageWidth;
    private Integer imageHeight;
    /**
     * The overlay width comes from params, while the height is derived in setUpCamera so the crop
     * keeps the full image's aspect ratio.
     */
    private Integer imageOverlayWidth;
    private Integer imageOverlayHeight;
    /**
     * Top-left corner of the overlay region in full-image pixels; the same offset places the photo
     * when compositing.
     */
    private Integer imageOverlayX;
    private Integer imageOverlayY;

    /**
     * Both bitmaps are recycled in onDestroy if still set; saveFinalImage recycles and clears
     * fullImage earlier.
     */
    private Bitmap fullImage;  //Image transparent in the whole sides
    private Bitmap overlayImage;   //Image flattened to display when camera is working

    private GLSurfaceView cameraSurface;
    private GPUImage mGPUImage;
    private CameraHelper mCameraHelper;

    /**
     * Owns the selected camera id and the open Camera; it stays null until setUpCamera runs.
     */
    private CameraLoader mCamera;

    /**
     * Values driven by the seek bars; brightness 0 and contrast 1 leave the image unchanged.
     */
    private float currentBrightness = 0.0f;
    private float currentContrast = 1.0f;

    /**
     * These filters are created only in the capture callback and stay null during live preview, so
     * code that touches them must run after capture or check for null, as the gesture listeners
     * do.
     */
    private GPUImageBrightnessFilter brightnessFilter;
    private GPUImageContrastFilter contrastFilter;
    private GPUImageTransformFilter transformFilter;

    private Bitmap currentCameraImage;
    private Bitmap currentFinalImage;

    private LinearLayout layFaceSwapCapture;
    private LinearLayout layFaceSwapCorrection;
    private LinearLayout layFaceSwapOverlayFix;

    private Resources resources;
    private String packageName;

    /**
     * fixInitialized ensures the overlay-fix layout is sized only once. shouldRestartCam is
     * cleared at capture so later onResume calls do not reopen the camera.
     */
    private Boolean fixInitialized = false;
    private Boolean shouldRestartCam = true;

    private PointF currentTranslate = new PointF();
    /**
     * Accumulated pan, zoom and rotation of the captured photo, turned into a matrix for
     * transformFilter by updateTransformer.
     */
    private GPUImageFilterTools.TransformFilterValue transformValue = new GPUImageFilterTools.TransformFilterValue(0f, 1f, new PointF(0, 0));
    /**
     * Both detectors are fed from the overlay's touch events.
     */
    private MoveGestureDetector moveGestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    
        /**
         * Below API 23 (M) the camera permission is granted at install, so setup runs at once.
         * From M on, setup runs now only if the permission is already granted, and otherwise runs
         * after onRequestPermissionsResult. Setup, including setContentView, runs before
         * super.onCreate.
         */
        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState)
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                setUpCamera();
            }
            else
            {
                if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    setUpCamera();
                }
                else
                {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
                }
            }

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
        {
            switch(requestCode)
            {
                case CAMERA_PERMISSION_REQUEST:
                {
                    // An empty grantResults, as when the request is interrupted, counts as a
                    // denial. A denial leaves through onBackPressed, so the caller sees
                    // RESULT_CANCELED.
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setUpCamera();
                    }
                    else
                    {
							onBackPressed();
                    }

                    break;
                }
            }
        }

        private void setUpCamera()
        {
            JSONObject params;
            String paramStr = getIntent().getStringExtra(EXTRA_PARAMS);

            // Malformed JSON becomes an empty object, as do missing image and overlay objects
            // below. Every lookup then falls back to the opt* defaults: empty strings and zero
            // numbers.
            try
            {
                params = new JSONObject(paramStr);
            }
            catch (JSONException ex)
            {
                params = new JSONObject();
            }

            JSONObject imageParam = params.optJSONObject("image");

            if(imageParam == null)
                imageParam = new JSONObject();

            JSONObject overlayParam = imageParam.optJSONObject("overlay");

            if(overlayParam == null)
                overlayParam = new JSONObject();

            folderName = params.optString("folderName");
            imageName = imageParam.optString("name");
            final String imageSrc = imageParam.optString("src");

            imageWidth = imageParam.optInt("width");
            imageHeight = imageParam.optInt("height");

            imageOverlayX = overlayParam.optInt("x");
            imageOverlayY = overlayParam.optInt("y");

            imageOverlayWidth = overlayParam.optInt("width");

            // Empty names get defaults; the {0} in the file-name pattern is replaced with
            // System.nanoTime() when saving.
            if(folderName == null || folderName.length() == 0)
                folderName = "Pictures";

            if(imageName == null || imageName.length() == 0)
                imageName = "img_{0}.jpg";

            // Layouts and views are looked up by name at runtime through getResourceId.
            setContentView(getResourceId("layout/fsviewlayout"));

            imgOverlay = findViewById(getResourceId("id/imgOverlay"));

            layFaceSwapCorrection = findViewById(getResourceId("id/layFaceSwapCorrection"));
            layFaceSwapCapture = findViewById(getResourceId("id/layFaceSwapCapture"));
            layFaceSwapOverlayFix = findViewById(getResourceId("id/layFaceSwapOverlayFix"));
            
            // Crop the overlay region out of the full image
            try (InputStream asset = getAssets().open("www/" + imageSrc))
            {
                // src is resolved relative to the "www/" folder of the app's assets. A missing
                // asset, or sizes that give no overlay, end the activity through die.
                fullImage = BitmapFactory.decodeStream(asset);
                // Example: a 1000x1500 image gives a ratio of 0.667, and an overlay width of 400
                // gives a height of round(400/0.667)=600, so the crop spans (x,y) to
                // (x+400,y+600). A missing overlay width reads as 0, so createBitmap throws
                // IllegalArgumentException.
                float imageRatio = (float)imageWidth / (float)imageHeight;

                imageOverlayHeight = Math.round(imageOverlayWidth / imageRatio);

                overlayImage = Bitmap.createBitmap(imageOverlayWidth, imageOverlayHeight, fullImage.getConfig());

                Paint paint = new Paint();

                Rect src = new Rect(imageOverlayX, imageOverlayY, imageOverlayX + imageOverlayWidth, imageOverlayY + imageOverlayHeight);
                Rect dest = new Rect(0, 0, imageOverlayWidth, imageOverlayHeight);

                Canvas canvas = new Canvas(overlayImage);

                // dest has the same size as src, so the region is copied 1:1 into overlayImage.
                canvas.drawBitmap(fullImage, src, dest, paint);

                imgOverlay.setImageBitmap(overlayImage);
            }
            catch (IOException | IllegalArgumentException e)
            {
                die("Image on given src was not found, or other image-related error occurred");
                return;
            }
            
            // Each bringToFront raises a view above its siblings, so the last call wins: the
            // capture controls end up over the fix layout, which sits over the overlay image.
            imgOverlay.bringToFront();
            layFaceSwapOverlayFix.bringToFront();
            layFaceSwapCapture.bringToFront();

            ImageView btnTakePicture = findViewById(getResourceId("id/btnFaceSwapCapture"));

            btnTakePicture.setOnClickListener(new View.OnClickListener()
            {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View view)
                {
                    // In continuous-picture focus mode the lens already tracks focus, so capture
                    // starts at once. Otherwise one autofocus pass runs first, and capture follows
                    // whether or not it succeeded, because the flag b is not checked.
                    if (mCamera.mCameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        onImageCaptured();
                    } else {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                onImageCaptured();
                            }
                        });
                    }
                }
            });
            
            ImageView btnFaceSwapChangeCamera = findViewById(getResourceId("id/btnFaceSwapChangeCamera"));

            btnFaceSwapChangeCamera.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleCamera();
                }
            });

            ImageView btnFaceSwapTorch = findViewById(getResourceId("id/btnFaceSwapTorch"));

            btnFaceSwapTorch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleFlash();
                }
            });

            ImageView btnFaceSwapConfirm = findViewById(getResourceId("id/btnFaceSwapConfirm"));

            btnFaceSwapConfirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try {
                        onImageConfirmed();
                    } catch (IOException e) {
                        e.printStackTrace();
                        die(e.getMessage());
                    }
                }
            });

            SeekBar brightnessBar = findViewById(getResourceId("id/seekBarFaceSwapBrightness"));

            // Progress 0..200 maps to brightness -1..1: 100 gives 0 and 150 gives 0.5. setProgress
            // runs before the listener is attached, so it fires no callback; the listener reaches
            // filters that exist only after capture.
            brightnessBar.setMax(200);
            brightnessBar.setProgress(100);

            brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    currentBrightness = (progress - 100) / 100.0f;
                    contrastAndBrightnessUpdated();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    //Doesn't matter
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    //Doesn't matter
                }
            });

            SeekBar contrastBar = findViewById(getResourceId("id/seekBarFaceSwapContrast"));

            // Progress 0..400 maps to contrast 0..4: 100 gives 1 and 250 gives 2.5.
            contrastBar.setMax(400);
            contrastBar.setProgress(100);

            contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    currentContrast = progress / 100.0f;
                    contrastAndBrightnessUpdated();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    //Doesn't matter
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    //Doesn't matter
                }
            });

            cameraSurface = findViewById(getResourceId("id/fsGlSurface"));

            mGPUImage = new GPUImage(this);

            mGPUImage.setGLSurfaceView(cameraSurface);
            
            // The overlay is partly transparent during preview so the camera image shows through
            // it while framing; the capture callback raises it to fully opaque.
            imgOverlay.setAlpha(0.85f);

            mCameraHelper = new CameraHelper(this);
            mCamera = new CameraLoader();

            int numCams = Camera.getNumberOfCameras();

            CameraInfo cameraInfo = new CameraInfo();

            // Keeps the last front-facing camera found. With none, CameraLoader keeps its default
            // id 0.
            for(int cameraId = 0; cameraId < numCams; cameraId++)
            {
                Camera.getCameraInfo(cameraId, cameraInfo);

                if(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                {
                    mCamera.setCurrentCameraId(cameraId);
                }
            }
       
            moveGestureDetector = new MoveGestureDetector(this, new MoveGestureDetector.OnMoveGestureListener()
            {
                @Override
                public boolean onMove(MoveGestureDetector detector)
                {
                    // Before capture transformFilter is null, so panning does nothing.
                    if(transformFilter != null)
                    {
                        transformValue.addTranslate(moveGestureDetector.getFocusDelta(), imgOverlay.getWidth(), imgOverlay.getHeight());
                        updateTransformer();
                    }

                    return true;
                }

                @Override
                public boolean onMoveBegin(MoveGestureDetector detector)
                {
                    return true;
                }

                @Override
                public void onMoveEnd(MoveGestureDetector detector)
                {
                }
            });

            scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener()
            {
                @Override
                public boolean onScale(ScaleGestureDetector detector)
                {
                    if(transformFilter != null)
                    {
                        // getScaleFactor is the ratio since the previous scale event, so addScale
                        // receives incremental factors.
                        transformValue.addScale(detector.getScaleFactor());
                        updateTransformer();
                    }

                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector)
                {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector)
                {

                }
            });

            imgOverlay.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Both detectors see every event, so pan and pinch can happen in one gesture.
                    // Returning true keeps the overlay receiving the rest of the touch stream.
                    moveGestureDetector.onTouchEvent(event);
                    scaleGestureDetector.onTouchEvent(event);

                    return true;
                }
            });
        }

        // Builds translate * (rotate * scale) from the current transform value and applies it
        private void updateTransformer()
        {
            // android.opengl.Matrix works on column-major 4x4 float arrays starting at the given
            // offset.
            float[] transform = new float[16];
            Matrix.setIdentityM(transform, 0);

            PointF translatePoint = transformValue.getTranslate();

            // Y is negated because screen coordinates grow downward while GL y grows upward.
            Matrix.translateM(transform, 0, translatePoint.x, -translatePoint.y, 0f);

            float[] rotation = new float[16];
            Matrix.setRotateM(rotation, 0, transformValue.getRotation(), 0, 0, 1.0f);

            // The z scale of 0 flattens depth, which a 2D image does not use.
            Matrix.scaleM(rotation, 0, transformValue.getScale(), transformValue.getScale(), 0);

            // multiplyMM must not write into an array it reads, hence the clone. The result
            // applies scale first, then rotation, then translation: with scale 2 and translate
            // (0.1, 0.2), a point is doubled, rotated, then shifted by (0.1, -0.2).
            Matrix.multiplyMM(transform, 0, transform.clone(), 0, rotation, 0);

            transformFilter.setTransform3D(transform);
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // After capture shouldRestartCam is false, so returning to the app does not reopen the
            // camera.
            if(shouldRestartCam)
            {
                tryResumeCamera();

                // Runs only once per activity instance, and not before setUpCamera has made the
                // overlay. The 500 ms delay lets layout finish first, so the overlay's image
                // matrix holds its real display scale.
                if(!fixInitialized && imgOverlay != null)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    resizeOverlayFix();
                                    fixInitialized = true;
                                }
                            });
                        }
                    }, 500);
                }
            }
        }

        @Override
        public void onPause()
        {
            tryPauseCamera();
            super.onPause();
        }

        /**
         * Any exception is swallowed, including the NullPointerException raised when mCamera does
         * not exist yet because setup waits on the permission.
         */
        private void tryPauseCamera()
        {
            try
            {
                mCamera.onPause();
            }
            catch (Exception e)
            {
            }
        }

        private void tryResumeCamera()
        {
            // Opens the camera and refits the surface. Exceptions are swallowed here too, for
            // example when mCamera is still null during the first onResume while the permission
            // dialog is open.
            try
            {
                mCamera.onResume();
                matchSurfaceToPreviewRatio();
            }
            catch (Exception e)
            {
            }
        }

        private void resizeOverlayFix()
        {
            // Takes the on-screen height of the overlay from the image matrix's Y scale: an
            // intrinsic height of 600 at scale 1.8 shows as 1080 px, so on a 1920 px tall display
            // the fix layout gets 840 px and the full screen width. The result depends on layout
            // having run, hence the delayed call from onResume.
            float[] values = new float[9];
            imgOverlay.getImageMatrix().getValues(values);

            float scaleY = values[android.graphics.Matrix.MSCALE_Y];

            Drawable drawable = imgOverlay.getDrawable();

            int originalHeight = drawable.getIntrinsicHeight();

            int actualOverlayHeight = Math.round(originalHeight * scaleY);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenWidth = size.x;
            int screenHeight = size.y;


            int fixHeight = screenHeight - actualOverlayHeight;

            ViewGroup.LayoutParams layoutParams = layFaceSwapOverlayFix.getLayoutParams();

            layoutParams.height = fixHeight;
            layoutParams.width = screenWidth;

            layFaceSwapOverlayFix.setLayoutParams(layoutParams);
        }

        @Override
        public void onDestroy()
        {
            // Null checks are needed because saveFinalImage may already have recycled and cleared
            // fullImage, currentCameraImage and currentFinalImage.
            if(this.fullImage != null)
            {
                this.fullImage.recycle();
                this.fullImage = null;
            }

            if(this.overlayImage != null)
            {
                this.overlayImage.recycle();
                this.overlayImage = null;
            }

            if(this.currentCameraImage != null)
            {
                this.currentCameraImage.recycle();
                this.currentCameraImage = null;
            }

            if(this.currentFinalImage != null)
            {
                this.currentFinalImage.recycle();
                this.currentFinalImage = null;
            }

            super.onDestroy();
        }

        @Override
        public void onBackPressed()
        {
            // Marks the result as cancelled before closing; this path is also taken when the
            // camera permission is denied.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }

        private void onImageCaptured()
        {
            // Stops onResume from reopening the camera once the shot is taken.
            shouldRestartCam = false;
            Parameters params = mCamera.mCameraInstance.getParameters();

            // Setting the picture size to the preview size gives the still the preview's aspect
            // ratio; setRotation(90) asks the camera to orient the JPEG by 90 degrees.
            Camera.Size size = params.getPreviewSize();

            params.setPictureSize(size.width, size.height);
            params.setRotation(90);

            mCamera.mCameraInstance.setParameters(params);

            // The camera calls these in order: shutter, raw, then JPEG. Only the JPEG callback
            // acts.
            mCamera.mCameraInstance.takePicture(new Camera.ShutterCallback()
            {
                @Override
                public void onShutter()
                {

                }
            }, new Camera.PictureCallback()
            {

                @Override
                public void onPictureTaken(byte[] data, Camera camera)
                {
                    // don't do anything here
                    // this callback exists for devices that can
                    // take uncompressed images
                }
            }, new Camera.PictureCallback()
            {
                @SuppressLint("NewApi")
                @Override
                public void onPictureTaken(byte[] data, Camera camera)
                {
                    // Front-camera shots go through flip with isVertical true, which mirrors them
                    // top to bottom before they are kept.
                    if(mCamera.getCameraType().equals("front"))
                    {
                        currentCameraImage = flip(BitmapFactory.decodeByteArray(data, 0, data.length), true);
                    }
                    else
                    {
                        currentCameraImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }

                    // Filters run in the order brightness, contrast, transform, starting from the
                    // current slider values. Setting the group on mGPUImage makes the surface
                    // render through it.
                    GPUImageFilterGroup group = new GPUImageFilterGroup();

                    brightnessFilter = new GPUImageBrightnessFilter(currentBrightness);
                    contrastFilter = new GPUImageContrastFilter(currentContrast);
                    transformFilter = new GPUImageTransformFilter();

                    group.addFilter(brightnessFilter);
                    group.addFilter(contrastFilter);
                    group.addFilter(transformFilter);

                    mGPUImage.setFilter(group);

                    // Makes the overlay opaque, shows the correction controls and hides capture.
                    // The bringToFront order puts the correction layout on top.
                    imgOverlay.setAlpha(1f);
                    layFaceSwapCorrection.setVisibility(View.VISIBLE);
                    layFaceSwapCapture.setVisibility(View.GONE);
                    layFaceSwapOverlayFix.bringToFront();
                    imgOverlay.bringToFront();
                    layFaceSwapCorrection.bringToFront();
                }
            });
        }

        @SuppressLint("NewApi")
        private void onImageConfirmed() throws IOException
        {
            // The image to save is read back from the GL surface, so it carries the brightness,
            // contrast and pan/zoom edits; it replaces the bitmap decoded at capture.
            currentCameraImage = GPUImageHelper.getBitmapFromSurface(cameraSurface, mGPUImage);

            // Scales the read-back to the overlay width and keeps its aspect ratio: a 1080x1440
            // read-back with width 400 gives a scale of about 0.37 and a 400x533 image. That
            // height can differ from imageOverlayHeight, so dest uses the scaled size.
            float scale = (float)this.imageOverlayWidth / (float)currentCameraImage.getWidth();

            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postScale(scale, scale);

            currentCameraImage = Bitmap.createBitmap(currentCameraImage, 0, 0, currentCameraImage.getWidth(), currentCameraImage.getHeight(), matrix, true);

            // The canvas is the size of the full image. The photo is drawn first at the overlay
            // offset and the full image on top, so the photo shows only where the full image is
            // transparent.
            Bitmap bmOverlay = Bitmap.createBitmap(fullImage.getWidth(), fullImage.getHeight(), fullImage.getConfig());

            Rect src = new Rect(0, 0, currentCameraImage.getWidth(), currentCameraImage.getHeight());
            Rect dest = new Rect(imageOverlayX, imageOverlayY, imageOverlayX + currentCameraImage.getWidth(), imageOverlayY + currentCameraImage.getHeight());

            Canvas canvas = new Canvas(bmOverlay);
            Paint paint = new Paint();

            canvas.drawBitmap(currentCameraImage, src, dest, paint);
            canvas.drawBitmap(fullImage, 0f, 0f, null);

            currentFinalImage = bmOverlay;

            saveFinalImage();
        }

        private void saveFinalImage() throws IOException
        {
            // The pattern img_{0}.jpg becomes img_ followed by the nanoTime value, for example
            // img_123456789.jpg. A name without {0} is used as is, and an existing file of that
            // name is written over.
            String fileName = imageName.replace("{0}", String.valueOf(System.nanoTime()));
            // Output goes to Android/data/<package>/files/<folderName> on external storage; the
            // folder is Pictures by default.
            File dir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "files" + File.separator + folderName);

            if(!dir.exists())
            {
                dir.mkdirs();
            }

            File output = new File(dir + File.separator + fileName);
            output.createNewFile();

            try (FileOutputStream out = new FileOutputStream(output))
            {
                currentFinalImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }

            // Bitmaps are recycled after the JPEG is written, and their fields are nulled so
            // onDestroy skips them; overlayImage is left for onDestroy.
            currentCameraImage.recycle();
            currentFinalImage.recycle();
            fullImage.recycle();

            currentCameraImage = null;
            currentFinalImage = null;
            fullImage = null;

            System.gc();

            Intent result = new Intent();
            result.putExtra(EXTRA_FILE_URL, Uri.fromFile(output).toString());

            setResult(RESULT_OK, result);
            finish();
        }

        private void contrastAndBrightnessUpdated()
        {
            // Pushes the slider values into the live filters. This is valid only after capture has
            // created them.
            brightnessFilter.setBrightness(currentBrightness);
            contrastFilter.setContrast(currentContrast);
        }

        /**
         * When isVertical is true the image is mirrored top to bottom (y scale -1); otherwise it
         * is mirrored left to right. The result comes back as a bitmap created from src.
         */
        public static Bitmap flip(Bitmap src, Boolean isVertical)
        {
            android.graphics.Matrix matrix = new android.graphics.Matrix();

            if(isVertical)
            {
                matrix.preScale(1.0f, -1.0f);
            }
            else
            {
                matrix.preScale(-1.0f, 1.0f);
            }

            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }

        private class CameraLoader
        {
            /**
             * onResume opens the camera for mCurrentCameraId and onPause releases it, so
             * mCameraInstance is null between a pause and the next resume.
             */
            private int mCurrentCameraId = 0;
            private Camera mCameraInstance;

            public void onResume()
            {
                setUpCamera(mCurrentCameraId);
            }

            public void onPause()
            {
                releaseCamera();
            }

            public void switchCamera()
            {
                releaseCamera();
                // Cycles through camera ids: with two cameras, id 1 goes to 0.
                mCurrentCameraId = (mCurrentCameraId +1) % mCameraHelper.getNumberOfCameras();
                setUpCamera(mCurrentCameraId);
            }

            public void setCurrentCameraId(int id)
            {
                mCurrentCameraId = id;
            }

            public String getCameraType()
            {
                CameraInfo info = new CameraInfo();
                Camera.getCameraInfo(mCurrentCameraId, info);

                // The JPEG callback compares this result with "front" to decide whether to flip.
                return (info.facing == CameraInfo.CAMERA_FACING_FRONT) ? "front" : (info.facing == CameraInfo.CAMERA_FACING_BACK) ? "back" : "unknown";
            }

            private void setUpCamera(final int id)
            {
                mCameraInstance = getCameraInstance(id);
                Parameters parameters = mCameraInstance.getParameters();

                // Continuous-picture focus is enabled only where supported; the capture button
                // checks for this mode to skip autofocus.
                if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                mCameraInstance.setParameters(parameters);

                // The preview rotation comes from the helper, and front cameras mirror the preview
                // horizontally.
                int orientation = mCameraHelper.getCameraDisplayOrientation(FaceSwapActivity.this, mCurrentCameraId);
                CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();

                mCameraHelper.getCameraInfo( mCurrentCameraId, cameraInfo );
                boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

                mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
            }

            /** A safe way to get an instance of the Camera object. */
            private Camera getCameraInstance(final int id)
            {
                // When opening throws, the stack trace is printed and null is returned.
                Camera c = null;
                try
                {
                    c = mCameraHelper.openCamera( id );
                }
                catch (Exception e)
                {
                    // Camera is not available (in use or does not exist)
                    e.printStackTrace();
                }
                return c;
            }

            /*
             * When this function returns, mCameraInstance will be null.
             */
            private void releaseCamera()
            {
                // Requires an open camera, since mCameraInstance is dereferenced; the preview
                // callback is detached before release.
                mCameraInstance.setPreviewCallback( null );
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        public void toggleCamera()
        {
            // Refits the surface because the new camera's preview size can have a different aspect
            // ratio.
            mCamera.switchCamera();
            matchSurfaceToPreviewRatio();
        }

        public void toggleFlash()
        {
            Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                        
            try
            {
                // From off the mode becomes torch, and from any other mode it becomes off. If the
                // camera has no flash, getFlashMode returns null and the exception is caught, so
                // the unchanged parameters are written back.
                if(params.getFlashMode().equals(Parameters.FLASH_MODE_OFF))
                {
                    if(!params.getFlashMode().equals(Parameters.FLASH_MODE_TORCH) && !params.getFlashMode().equals(Parameters.FLASH_MODE_ON))
                    {
                        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    }
                    else
                    {
                        params.setFlashMode(Parameters.FLASH_MODE_OFF);
                    }
                }
                else
                {
                    params.setFlashMode(Parameters.FLASH_MODE_OFF);
                }
            }
            catch(RuntimeException rte)
            {
            }
            mCamera.mCameraInstance.setParameters(params);
        }

        private void die(String errorMessage)
        {
            // Reports errorMessage under errMsg with RESULT_ERROR and closes the activity.
            Intent result = new Intent();
            result.putExtra(EXTRA_ERROR, errorMessage);

            setResult(RESULT_ERROR, result);
            finish();
        }

        private int getResourceId(String name)
        {
            // The package name and Resources are cached on first use. getIdentifier resolves names
            // such as "id/imgOverlay" against the application's package and returns 0 for unknown
            // names.
            if(this.packageName == null)
            {
                this.packageName = getApplication().getPackageName();
            }

            if(this.resources == null)
            {
                this.resources = getApplication().getResources();
            }

						return resources.getIdentifier(name, null, packageName);
        }
				
		private void matchSurfaceToPreviewRatio()
		{
			// Camera preview sizes are given in landscape, so height/width is the portrait
			// width-to-height ratio. Example: a 1920x1080 preview gives 0.5625. On a 1080x2280
			// screen (0.474) the preview is relatively wider, so the surface becomes 1080x1920 at
			// the top. On a 1080x1800 screen (0.6) it becomes round(1800*0.5625)=1013 wide and
			// 1800 tall. Equal ratios leave the layout untouched.
			Parameters params = mCamera.mCameraInstance.getParameters();
			Size size = params.getPreviewSize();

			Display display = getWindowManager().getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);

			int screenWidth = screenSize.x;
			int screenHeight = screenSize.y;

			float cameraRatio = (float)size.height / (float)size.width;
			float screenRatio = (float)screenWidth / (float)screenHeight;

			if(cameraRatio > screenRatio)
			{
				int cameraHeight = Math.round(screenWidth / cameraRatio);
				
				FrameLayout.LayoutParams newLayout = new FrameLayout.LayoutParams(screenWidth, cameraHeight, Gravity.TOP);
				
				cameraSurface.setLayoutParams(newLayout);
			}
			else if(cameraRatio < screenRatio)
			{
				int cameraWidth = Math.round(screenHeight * cameraRatio);
				
				FrameLayout.LayoutParams newLayout = new FrameLayout.LayoutParams(cameraWidth, screenHeight, Gravity.TOP);
				
				cameraSurface.setLayoutParams(newLayout);
			}
		}
}
