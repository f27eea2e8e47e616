// Stands in for the closed PDF engine's content-editing API: a plain Java model of the page's
// text, image and path areas, read from the page with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.Paint;

/** Look of edit borders, handles, cursor and selections (plain value holder). */
public class CPDFEditConfig {
    private final int selectDrawableRes;
    private final int selectLeftDrawableRes;
    private final int selectRightDrawableRes;
    private final float touchNodeRadius;

    private CPDFEditConfig(Builder b) {
        selectDrawableRes = b.selectDrawableRes;
        selectLeftDrawableRes = b.selectLeftDrawableRes;
        selectRightDrawableRes = b.selectRightDrawableRes;
        touchNodeRadius = b.touchNodeRadius;
    }

    public float getDefaultBoardWidth() {
        return 2f;
    }

    public float[] getDefaultBorderDashArr() {
        return new float[]{10f, 10f};
    }

    public int getDefaultBoardColor() {
        return 0xFF999999;
    }

    public int getFocusBorderColor() {
        return 0xFF1460F3;
    }

    public float getFocusBorderWidth() {
        return 2f;
    }

    public float[] getFocusBorderDashArr() {
        return new float[]{10f, 10f};
    }

    public int getCropImageBorderColor() {
        return 0xFF1460F3;
    }

    public float getCropImageBorderWidth() {
        return 2f;
    }

    public float[] getImageCropBorderDashArr() {
        return new float[]{10f, 10f};
    }

    public float getCursorWidth() {
        return 2f;
    }

    public int getCursorColor() {
        return 0xFF000000;
    }

    public float getTouchNodeRadius() {
        return touchNodeRadius;
    }

    public int getTouchNodeColor() {
        return 0xFF1460F3;
    }

    public int getSelectDrawableRes() {
        return selectDrawableRes;
    }

    public int getSelectLeftDrawableRes() {
        return selectLeftDrawableRes;
    }

    public int getSelectRightDrawableRes() {
        return selectRightDrawableRes;
    }

    public int getWhenKeyboardShownMarginBottom() {
        return 100;
    }

    public int getSelectTextColor() {
        return 0x33000000;
    }

    public int getReplaceColor() {
        return 0x400000FF;
    }

    public int getScreenshotRectColor() {
        return 0x201460F3;
    }

    public int getScreenshotBorderColor() {
        return 0xFF1460F3;
    }

    public float[] getScreenshotBorderDashArr() {
        return new float[]{10f, 10f};
    }

    public int getScreenshotOutsideColor() {
        return 0x66000000;
    }

    public int getDisplayPageRectBorderColor() {
        return 0xFF1460F3;
    }

    public float getDisplayPageRectBorderWidth() {
        return 2f;
    }

    public int getDisplayPageRectBorderAlpha() {
        return 255;
    }

    public int getDisplayPageRectFillColor() {
        return 0xFF1460F3;
    }

    public int getDisplayPageRectFillAlpha() {
        return 40;
    }

    public Paint getFormPreviewPaint() {
        return null;
    }

    public int getRotateAnnotationDrawableRes() {
        return 0;
    }

    public static class Builder {
        private int selectDrawableRes;
        private int selectLeftDrawableRes;
        private int selectRightDrawableRes;
        private float touchNodeRadius = 10f;

        public Builder() {
        }

        public Builder(CPDFEditConfig config) {
            selectDrawableRes = config.selectDrawableRes;
            selectLeftDrawableRes = config.selectLeftDrawableRes;
            selectRightDrawableRes = config.selectRightDrawableRes;
            touchNodeRadius = config.touchNodeRadius;
        }

        public Builder setSelectDrawableRes(int res) {
            selectDrawableRes = res;
            return this;
        }

        public Builder setSelectLeftDrawableRes(int res) {
            selectLeftDrawableRes = res;
            return this;
        }

        public Builder setSelectRightDrawableRes(int res) {
            selectRightDrawableRes = res;
            return this;
        }

        public Builder setTouchNodeRadius(float px) {
            touchNodeRadius = px;
            return this;
        }

        public CPDFEditConfig build() {
            return new CPDFEditConfig(this);
        }
    }
}
