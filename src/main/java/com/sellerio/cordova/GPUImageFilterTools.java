/*
 * Creates GPUImage brightness, contrast, saturation and transform filters and lets callers drive
 * them through one FilterAdjuster. The constructor picks a typed adjuster by the filter's class,
 * and that adjuster writes each new setting both into a FilterValue holder and into the filter.
 * Float filters map a 0–100 percentage onto the holder's range. The transform filter instead takes
 * rotation, scale and translation from a TransformFilterValue and builds a 4x4 matrix from them.
 */
package com.sellerio.cordova;

import android.graphics.PointF;
import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;

public class GPUImageFilterTools {

    public static GPUImageTransformFilter createTransformFilter() {
        return new GPUImageTransformFilter();
    }

    public static GPUImageBrightnessFilter createBrightnessFilter(final float brightness) {
        return new GPUImageBrightnessFilter(brightness);
    }

    public static GPUImageContrastFilter createContrastFilter(final float contrast) {
        return new GPUImageContrastFilter(contrast);
    }

    public static GPUImageSaturationFilter createSaturationFilter(final float value) {
        return new GPUImageSaturationFilter(value);
    }

    public static class FilterAdjuster {

        /**
         * Null when the filter is none of the four supported types, which makes both adjust
         * methods do nothing.
         */
        private final Adjuster<? extends GPUImageFilter, ?> adjuster;

        /**
         * The filterValue must match the filter: FloatFilterValue for contrast, brightness and
         * saturation, TransformFilterValue for transform, because the adjusters cast it and would
         * throw ClassCastException otherwise.
         */
        public FilterAdjuster(GPUImageFilter filter, FilterValue filterValue) {
            if (filter instanceof GPUImageContrastFilter)
                adjuster = new ContrastAdjuster(filterValue).filter(filter);
            else if (filter instanceof GPUImageBrightnessFilter)
                adjuster = new BrightnessAdjuster(filterValue).filter(filter);
            else if (filter instanceof GPUImageSaturationFilter)
                adjuster = new SaturationAdjuster(filterValue).filter(filter);
            else if(filter instanceof GPUImageTransformFilter)
                adjuster = new TransformAdjuster(filterValue).filter(filter);
            else
                adjuster = null;
        }

        public void adjust(int percentage) {
            if (adjuster != null)
                adjuster.adjust(percentage);
        }

        /**
         * For float filters data must be a Float, or the call throws ClassCastException. Unlike
         * adjust(int), this path does not write the value into the FloatFilterValue.
         */
        public void adjust(Object data) {
            if (adjuster != null) {
                if (adjuster instanceof FloatAdjuster)
                    ((FloatAdjuster)adjuster).adjustValue(data);
                else if(adjuster instanceof TransformAdjuster)
                    ((TransformAdjuster)adjuster).adjustValue((TransformFilterValue)data);
            }
        }

        private abstract class Adjuster<T extends GPUImageFilter, R> {
            private T filter;
            protected FilterValue filterValue;

            public Adjuster(FilterValue filterValue) {
                this.filterValue = filterValue;
            }

            @SuppressWarnings("unchecked")
            public Adjuster<T, R> filter(GPUImageFilter filter) {
                // The unchecked cast is not verified here; the constructor's instanceof chain is
                // what keeps the filter type matching T.
                this.filter = (T)filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int percentage);
            public abstract void adjustValue(R data);
        }

        private abstract class FloatAdjuster<T extends GPUImageFilter> extends Adjuster<T, Float> {
            public FloatAdjuster(FilterValue filterValue) {
                 super(filterValue);
            }

            /**
             * Linear interpolation. For example, start 0, end 2 and percentage 50 give 1.0.
             * Percentages outside 0–100 extrapolate past the range ends.
             */
            protected float range(int percentage, float start, float end) {
                return (end - start) * percentage / 100.0f + start;
            }

            @Override
            public void adjust(int percentage) {
                // Stores the mapped value back so getPercentageValue reflects the latest
                // adjustment.
                FloatFilterValue floatFilterValue = (FloatFilterValue)filterValue;
                float value = range(percentage, floatFilterValue.getRangeStart(), floatFilterValue.getRangeEnd());
                floatFilterValue.setValue(value);
                adjustValue(value);
            }
        }

        private class ContrastAdjuster extends FloatAdjuster<GPUImageContrastFilter> {

            public ContrastAdjuster(FilterValue filterValue) {
                super(filterValue);
            }

            @Override
            public void adjustValue(Float data) {
                getFilter().setContrast(data);
            }
        }

        private class BrightnessAdjuster extends FloatAdjuster<GPUImageBrightnessFilter> {

            public BrightnessAdjuster(FilterValue filterValue) {
                super(filterValue);
            }

            @Override
            public void adjustValue(Float data) {
                getFilter().setBrightness(data);
            }
        }

        private class SaturationAdjuster extends FloatAdjuster<GPUImageSaturationFilter> {

            public SaturationAdjuster(FilterValue filterValue) {
                super(filterValue);
            }

            @Override
            public void adjustValue(Float data) {
                getFilter().setSaturation(data);
            }
        }

        private class TransformAdjuster extends Adjuster<GPUImageTransformFilter, TransformFilterValue> {

            public TransformAdjuster(FilterValue filterValue) {
                super(filterValue);
            }

            /**
             * Transform settings have no single percentage scale, so percentage adjustments do
             * nothing.
             */
            @Override
            public void adjust(int percentage) {
            }

            @Override
            public void adjustValue(TransformFilterValue data) {
                ((TransformFilterValue) filterValue).setData(data);

                float[] transform = new float[16];
                Matrix.setIdentityM(transform, 0);

                PointF translate = data.getTranslate();
                // Starts from a translation matrix, negating the y component of the stored offset.
                Matrix.translateM(transform, 0, translate.x, -translate.y, 0.0f);

                float[] rotation = new float[16];
                Matrix.setRotateM(rotation, 0, data.getRotation(), 0f, 0f, 1.0f);
                // The z scale of 0 flattens depth, so only x and y are scaled.
                Matrix.scaleM(rotation, 0, data.getScale(), data.getScale(), 0f);
                // The result is T·R·S, so vertices are scaled, then rotated, then translated. The
                // clone is needed because Matrix.multiplyMM is undefined when the result array
                // overlaps an input.
                Matrix.multiplyMM(transform, 0, transform.clone(), 0, rotation, 0);
                getFilter().setTransform3D(transform);
            }
        }
    }

    public static class FloatFilterValue implements FilterValue {
        private float value;
        private float rangeStart;
        private float rangeEnd;

        public FloatFilterValue(float value, float rangeStart, float rangeEnd) {
            this.value = value;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }

        public float getRangeStart() {
            return rangeStart;
        }

        public float getRangeEnd() {
            return rangeEnd;
        }

        public int getPercentageValue() {
            // This inverts range(). For example, value 1.0 in range 0–2 gives 50. If both range
            // ends are equal, this divides by zero.
            return Math.round((value - rangeStart) / (rangeEnd - rangeStart) * 100);
        }
    }

    public static class TransformFilterValue implements FilterValue {
        private float mRotation;

        private float mScale;

        private PointF mTranslate;

        public TransformFilterValue(float rotation, float scale, PointF translate) {
            mRotation = rotation;
            mScale = scale;
            mTranslate = translate;
        }

        public float getRotation() {
            return mRotation;
        }

        public void setRotation(float rotation) {
            this.mRotation = rotation;
        }

        public float getScale() {
            return mScale;
        }

        public void setScale(float scale) {
            this.mScale = scale;
        }

        public PointF getTranslate() {
            return mTranslate;
        }

        public void setData(TransformFilterValue transformFilterValue) {
            this.mRotation = transformFilterValue.getRotation();
            this.mScale = transformFilterValue.getScale();
        }

        public void addRotation(float rotationDegreesDelta) {
            mRotation += rotationDegreesDelta;

            // The sign follows the dividend, so the result stays within (-360, 360). For example,
            // 350 plus 20 becomes 10, and -350 minus 20 becomes -10.
            mRotation %= 360.0f;
        }

        public void addScale(float scaleFactor) {
            mScale *= scaleFactor;

            final float minScale = 0.5f;
            final float maxScale = 5.0f;

            // Multiplicative scaling clamped to 0.5–5. For example, scale 4 times factor 2 gives
            // 8, which is clamped to 5.
            mScale = Math.max(minScale, Math.min(mScale, maxScale));
        }

        public void addTranslate(PointF focusDelta, int viewWidth, int viewHeight) {
            // The pixel delta is made relative to the view size and then clamped per axis to [-1,
            // 1]. For example, a 100-pixel move in a 500-pixel-wide view adds 0.2 to x. The PointF
            // given to the constructor is mutated in place.
            PointF translate = new PointF(focusDelta.x / viewWidth, focusDelta.y / viewHeight);
            mTranslate.offset(translate.x, translate.y);
            mTranslate.set(Math.max(-1.0f, Math.min(1.0f, mTranslate.x)), Math.max(-1.0f, Math.min(1.0f, mTranslate.y)));
        }
    }

    /**
     * GPUImageFilter parameter value container
     */
    public interface FilterValue {
    }
}
