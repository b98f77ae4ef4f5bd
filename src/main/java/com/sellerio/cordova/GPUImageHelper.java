package com.sellerio.cordova;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

/**
 * Reads back the rendered, filtered frame as a Bitmap.
 */
public class GPUImageHelper {
    /**
     * Takes rendered filter view and method call will return bitmap
     * that has applied image filter.
     *
     * @param gpuImage GPUImage object that contains it's filter
     * @return Bitmap Result bitmap that has applied image filter.
     * */
    public static Bitmap getBitmapFromSurface(GPUImage gpuImage) {
        // Returns null if the field cannot be read or the capture fails.
        Bitmap bmp = null;
        try {
            // Reads GPUImage's private surface view by field name, so a renamed field in the
            // library makes this return null.
            Field glSurfaceViewField = gpuImage.getClass().getDeclaredField("mGlSurfaceView");
            glSurfaceViewField.setAccessible(true);

            GLSurfaceView glSurfaceView = (GLSurfaceView)glSurfaceViewField.get(gpuImage);

            bmp = getBitmapFromSurface(glSurfaceView, gpuImage);
        }
        catch(Exception ex) {

        }

        return bmp;
    }

    /**
     * Takes rendered filter view and method call will return bitmap
     * that has applied image filter.
     *
     * @param glSurfaceView GLSurfaceView object that will be snapshot for bitmap
     * @param gpuImage GPUImage object that contains it's filter
     * @return Bitmap Result bitmap that has applied image filter.
     * */
    public static Bitmap getBitmapFromSurface(GLSurfaceView glSurfaceView, GPUImage gpuImage) {
        Bitmap bmp = null;

        try {
            // The GL thread releases this after copying pixels; the caller blocks until then, so
            // it must not be the GL thread itself.
            final Semaphore waiter = new Semaphore(0);

            // The measured view size is the read-back area and the bitmap size.
            final int width = glSurfaceView.getMeasuredWidth();
            final int height = glSurfaceView.getMeasuredHeight();
            final int pixelMirroredArray[] = new int[width * height];

            try {
                Field rendererField = gpuImage.getClass().getDeclaredField("mRenderer");
                rendererField.setAccessible(true);

                GPUImageRenderer renderer = (GPUImageRenderer) rendererField.get(gpuImage);

                Field drawEndField = renderer.getClass().getDeclaredField("mRunOnDrawEnd");
                drawEndField.setAccessible(true);

                Queue<Runnable> runOnDrawEnd = (Queue<Runnable>) drawEndField.get(renderer);
                // Locks the queue as the renderer does, since the GL thread drains it.
                synchronized (runOnDrawEnd) {
                    // Runs at the end of the next draw on the GL thread, so glReadPixels sees the
                    // finished frame with its context current.
                    runOnDrawEnd.add(new Runnable() {
                        @Override
                        public void run() {
                            final IntBuffer pixelBuffer = IntBuffer.allocate(width * height);

                            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

                            final int pixelArray[] = pixelBuffer.array();

                            // Convert upside down image to right-side up.
                            for (int i = 0; i < height; i++) {
                                for (int j = 0; j < width; j++) {
                                    // glReadPixels starts from the bottom row, so row i goes to
                                    // row height-1-i.
                                    pixelMirroredArray[(height - i - 1) * width + j] = pixelArray[i * width + j];
                                }
                            }

                            waiter.release();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Forces a frame so the queued runnable runs even when rendering only on request.
            glSurfaceView.requestRender();

            // Wait until pixel data is ready.
            waiter.acquire();

            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelMirroredArray));
        }
        catch(Exception ex) {

        }

        return bmp;
    }
}
