/*
 * Checks two things: a filter adjuster maps a percentage onto a value's range and writes the
 * result into the GPUImage filter, and the transform adjuster builds a translate, rotate and scale
 * matrix.
 */
package com.sellerio.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import host.Phone;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPUImageFilterToolsTest {

    @Test
    public void adjusterMapsAPercentageOntoTheValueRange() throws Exception {
        GPUImageBrightnessFilter filter = GPUImageFilterTools.createBrightnessFilter(0f);
        GPUImageFilterTools.FloatFilterValue value = new GPUImageFilterTools.FloatFilterValue(0f, -1f, 1f);
        GPUImageFilterTools.FilterAdjuster adjuster = new GPUImageFilterTools.FilterAdjuster(filter, value);

        adjuster.adjust(75);
        // 75% of the range −1 to 1 gives −1 + 0.75 × 2 = 0.5.
        assertEquals(0.5f, (float) Phone.field(filter, "mBrightness"), 0);
        assertEquals(75, value.getPercentageValue());
        adjuster.adjust((Object) (-0.25f));
        assertEquals(-0.25f, (float) Phone.field(filter, "mBrightness"), 0);

        // A filter with no adjuster is left alone.
        new GPUImageFilterTools.FilterAdjuster(new GPUImageFilter(), value).adjust(10);
        // The value still reads 0.5, because neither the float passed as an Object nor the plain
        // filter's call changed it.
        assertEquals(0.5f, value.getValue(), 0);
    }

    @Test
    public void transformAdjusterSetsTranslateRotateScaleMatrix() {
        GPUImageTransformFilter filter = GPUImageFilterTools.createTransformFilter();
        GPUImageFilterTools.TransformFilterValue value = new GPUImageFilterTools.TransformFilterValue(0f, 1f, new PointF());

        new GPUImageFilterTools.FilterAdjuster(filter, value).adjust(new GPUImageFilterTools.TransformFilterValue(90f, 2f, new PointF(0.5f, 0.25f)));

        // The matrix is column-major. A 90° turn puts the scale of 2 off the diagonal as 2 and −2,
        // and the y shift of 0.25 appears as −0.25.
        assertArrayEquals(new float[] { 0, 2, 0, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0.5f, -0.25f, 0, 1 }, filter.getTransform3D(), 1e-6f);
        assertEquals(2f, value.getScale(), 0);
    }
}
