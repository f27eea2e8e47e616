/*
 * Records which kind of stamp to place next: standard, text, digital or image. Each setter saves
 * its value and also sets stampType, so getStampType tells which of the getters holds the current
 * choice. Nothing here is loaded from or saved to storage.
 */
package com.bririzo.ui.attribute;

import com.bririzo.core.annotation.CPDFStampAnnotation;

public class CPDFStampAttr {

    /**
     * Before any setter runs, the type and the standard stamp are UNKNOWN values and the other
     * fields are null.
     */
    private CPDFStampAnnotation.StampType stampType = CPDFStampAnnotation.StampType.UNKNOWN_STAMP;
    private CPDFStampAnnotation.StandardStamp standardStamp = CPDFStampAnnotation.StandardStamp.UNKNOWN;
    private CPDFStampAnnotation.TextStamp textStamp;
    private CPDFStampAnnotation.DigitalStamp digitalStamp;

    private String imagePath;

    private boolean isSignature;

    CPDFStampAttr() {}

    public CPDFStampAnnotation.StampType getStampType() {
        return stampType;
    }

    public CPDFStampAnnotation.StandardStamp getStandardStamp() {
        return standardStamp;
    }

    /**
     * The standard, text and digital setters each clear isSignature, but they leave the other
     * stamp fields as they were, so callers should choose by stampType.
     */
    public void setStandardStamp(CPDFStampAnnotation.StandardStamp standardStamp) {
        this.standardStamp = standardStamp;
        this.stampType = CPDFStampAnnotation.StampType.STANDARD_STAMP;
        this.isSignature = false;
    }

    public CPDFStampAnnotation.TextStamp getTextStamp() {
        return textStamp;
    }

    public void setTextStamp(CPDFStampAnnotation.TextStamp textStamp) {
        this.textStamp = textStamp;
        this.stampType = CPDFStampAnnotation.StampType.TEXT_STAMP;
        this.isSignature = false;
    }

    public CPDFStampAnnotation.DigitalStamp getDigitalStamp() {
        return digitalStamp;
    }

    public void setDigitalStamp(CPDFStampAnnotation.DigitalStamp digitalStamp) {
        this.digitalStamp = digitalStamp;
        this.stampType = CPDFStampAnnotation.StampType.DIGITAL_STAMP;
        this.isSignature = false;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * This is the only place where isSignature can turn true; it takes the caller's flag along
     * with the image type.
     */
    public void setImagePath(String imagePath, boolean isSign) {
        this.imagePath = imagePath;
        this.stampType = CPDFStampAnnotation.StampType.IMAGE_STAMP;
        this.isSignature = isSign;
    }

    public boolean isSignature() {
        return isSignature;
    }
}
