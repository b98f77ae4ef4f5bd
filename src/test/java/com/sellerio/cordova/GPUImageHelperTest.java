/*
 * Checks that both ways of reading a GPUImage surface back into a bitmap give the surface's
 * measured size.
 */
package com.sellerio.cordova;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPUImageHelperTest {

    @Test
    public void bothCallsReadBackABitmapOfTheSurfaceSize() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GLSurfaceView surface = new GLSurfaceView(activity);
        // Measuring to exactly 40x30 gives the surface its size without a layout pass.
        surface.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        GPUImage gpuImage = new GPUImage(activity);
        gpuImage.setGLSurfaceView(surface);

        Bitmap fromImage = GPUImageHelper.getBitmapFromSurface(gpuImage);
        Bitmap fromSurface = GPUImageHelper.getBitmapFromSurface(surface, gpuImage);

        assertEquals(40, fromImage.getWidth());
        assertEquals(30, fromImage.getHeight());
        assertEquals(40, fromSurface.getWidth());
        assertEquals(30, fromSurface.getHeight());
    }
}
