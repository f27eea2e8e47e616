/*
 * Builds one attribute object per annotation and form-field kind, all sharing the module name
 * below, and passes calls on to each of them. A caller creates it, hands a data fetcher to
 * setAttributeDataFetcher, and can then call onload to fill each attribute from stored values or
 * onstore to write them back. The getters return the held instances themselves, so edits made
 * through them are what onstore later saves. The stamp attribute takes no part in the fetcher,
 * load or store calls made here.
 */
package com.bririzo.ui.attribute;

import android.content.Context;

import com.bririzo.ui.attribute.form.CPDFCheckboxAttr;
import com.bririzo.ui.attribute.form.CPDFComboboxAttr;
import com.bririzo.ui.attribute.form.CPDFListboxAttr;
import com.bririzo.ui.attribute.form.CPDFPushButtonAttr;
import com.bririzo.ui.attribute.form.CPDFRadiobuttonAttr;
import com.bririzo.ui.attribute.form.CPDFSignatureWidgetAttr;
import com.bririzo.ui.attribute.form.CPDFTextfieldAttr;

public class CPDFAnnotAttribute implements IAttributeCallback {

    /**
     * Passed to every attribute that takes a name. With CPDFAttributeDataFether it becomes the
     * name of the preferences file, so these attributes read and write one shared store. Each
     * shown attribute therefore prefixes its keys, for example circle_, freetext_ or ink_, to keep
     * them from clashing.
     */
    private String moduleName = "TAnnnotation";

    private Context context;

    private CPDFHighlightAttr highlightAttr;
    private CPDFStrikeoutAttr strikeoutAttr;
    private CPDFUnderlineAttr underlineAttr;
    private CPDFSquigglyAttr squigglyAttr;
    private CPDFInkAttr inkAttr;
    private CPDFSquareAttr squareAttr;
    private CPDFCircleAttr circleAttr;
    private CPDFLineAttr lineAttr;
    private CPDFFreetextAttr freetextAttr;
    private CPDFStampAttr stampAttr;
    private CPDFRedactionAttr redactionAttr;
    private CPDFCheckboxAttr checkboxAttr;
    private CPDFRadiobuttonAttr radiobuttonAttr;
    private CPDFTextfieldAttr textfieldAttr;
    private CPDFSignatureWidgetAttr signatureWidgetAttr;
    private CPDFListboxAttr listboxAttr;
    private CPDFComboboxAttr comboboxAttr;
    private CPDFTextAttr textAttr;
    private CPDFPushButtonAttr pushButtonAttr;

    /**
     * Creates every attribute up front, so no getter returns null. Values stay at each class's
     * field defaults until onload runs; the freetext text attribute, alignment and border style
     * are null until then.
     */
    public CPDFAnnotAttribute(Context context) {
        this.context = context;
        highlightAttr = new CPDFHighlightAttr(moduleName);
        strikeoutAttr = new CPDFStrikeoutAttr(moduleName);
        underlineAttr = new CPDFUnderlineAttr(moduleName);
        squigglyAttr = new CPDFSquigglyAttr(moduleName);
        inkAttr = new CPDFInkAttr(moduleName);
        squareAttr = new CPDFSquareAttr(moduleName);
        circleAttr = new CPDFCircleAttr(moduleName);
        lineAttr = new CPDFLineAttr(moduleName);
        freetextAttr = new CPDFFreetextAttr(moduleName);
        // The stamp attribute is built without the module name, unlike the rest.
        stampAttr = new CPDFStampAttr();
        redactionAttr = new CPDFRedactionAttr(moduleName);
        checkboxAttr = new CPDFCheckboxAttr(moduleName);
        radiobuttonAttr = new CPDFRadiobuttonAttr(moduleName);
        textfieldAttr = new CPDFTextfieldAttr(moduleName);
        signatureWidgetAttr = new CPDFSignatureWidgetAttr(moduleName);
        listboxAttr = new CPDFListboxAttr(moduleName);
        comboboxAttr = new CPDFComboboxAttr(moduleName);
        textAttr = new CPDFTextAttr(moduleName);
        pushButtonAttr = new CPDFPushButtonAttr(moduleName);
    }

    /**
     * Sets the data fetcher on every attribute except the stamp attribute.
     *
     * @param fether the fetcher, must not be null
     */
    public void setAttributeDataFetcher(IAttributeDataFether fether) {
        // Throwing before any assignment means no attribute is left holding the fetcher while
        // others lack it.
        if (fether == null) {
            throw new IllegalArgumentException("attributeDataFether is null!");
        }
        // Each attribute reads and writes through this fetcher in onload and onstore, so this call
        // has to come before either of them.
        highlightAttr.setAttributeDataFetcher(fether);
        strikeoutAttr.setAttributeDataFetcher(fether);
        underlineAttr.setAttributeDataFetcher(fether);
        squigglyAttr.setAttributeDataFetcher(fether);
        inkAttr.setAttributeDataFetcher(fether);
        squareAttr.setAttributeDataFetcher(fether);
        circleAttr.setAttributeDataFetcher(fether);
        lineAttr.setAttributeDataFetcher(fether);
        freetextAttr.setAttributeDataFetcher(fether);
        redactionAttr.setAttributeDataFetcher(fether);
        checkboxAttr.setAttributeDataFetcher(fether);
        radiobuttonAttr.setAttributeDataFetcher(fether);
        textfieldAttr.setAttributeDataFetcher(fether);
        signatureWidgetAttr.setAttributeDataFetcher(fether);
        listboxAttr.setAttributeDataFetcher(fether);
        comboboxAttr.setAttributeDataFetcher(fether);
        textAttr.setAttributeDataFetcher(fether);
        pushButtonAttr.setAttributeDataFetcher(fether);
    }

    /**
     * Returns the live instance, not a copy, so changes made to it are kept and saved by the next
     * onstore.
     */
    public CPDFHighlightAttr getHighlightAttr() {
        return highlightAttr;
    }

    public CPDFStrikeoutAttr getStrikeoutAttr() {
        return strikeoutAttr;
    }

    public CPDFUnderlineAttr getUnderlineAttr() {
        return underlineAttr;
    }

    public CPDFSquigglyAttr getSquigglyAttr() {
        return squigglyAttr;
    }

    public CPDFInkAttr getInkAttr() {
        return inkAttr;
    }

    public CPDFSquareAttr getSquareAttr() {
        return squareAttr;
    }

    public CPDFCircleAttr getCircleAttr() {
        return circleAttr;
    }

    public CPDFLineAttr getLineAttr() {
        return lineAttr;
    }

    public CPDFFreetextAttr getFreetextAttr() {
        return freetextAttr;
    }

    public CPDFStampAttr getStampAttr() {
        return stampAttr;
    }

    public CPDFRedactionAttr getRedactionAttr() {
        return redactionAttr;
    }

    public CPDFCheckboxAttr getCheckboxAttr() {
        return checkboxAttr;
    }

    public CPDFRadiobuttonAttr getRadiobuttonAttr() {
        return radiobuttonAttr;
    }

    public CPDFTextfieldAttr getTextfieldAttr() {
        return textfieldAttr;
    }

    public CPDFSignatureWidgetAttr getSignatureWidgetAttr() {
        return signatureWidgetAttr;
    }

    public CPDFListboxAttr getListboxAttr() {
        return listboxAttr;
    }

    public CPDFComboboxAttr getComboboxAttr() {
        return comboboxAttr;
    }

    public CPDFTextAttr getTextAttr() {
        return textAttr;
    }

    public CPDFPushButtonAttr getPushButtonAttr() {
        return pushButtonAttr;
    }

    /**
     * Loads the stored data of every attribute.
     */
    @Override
    public void onload() {
        // Each attribute replaces its in-memory values with stored ones. In the shown attributes,
        // keys that were never written fall back to built-in defaults, and anything set since the
        // last onstore is lost.
        highlightAttr.onload();
        strikeoutAttr.onload();
        underlineAttr.onload();
        squigglyAttr.onload();
        inkAttr.onload();
        squareAttr.onload();
        circleAttr.onload();
        lineAttr.onload();
        freetextAttr.onload();
        redactionAttr.onload();
        checkboxAttr.onload();
        radiobuttonAttr.onload();
        textfieldAttr.onload();
        signatureWidgetAttr.onload();
        listboxAttr.onload();
        comboboxAttr.onload();
        textAttr.onload();
        pushButtonAttr.onload();
    }

    /**
     * Stores the data of every attribute.
     */
    @Override
    public void onstore() {
        // Writes each attribute's current values through the fetcher. With
        // CPDFAttributeDataFether, every value is committed synchronously, one write per key.
        highlightAttr.onstore();
        strikeoutAttr.onstore();
        underlineAttr.onstore();
        squigglyAttr.onstore();
        inkAttr.onstore();
        squareAttr.onstore();
        circleAttr.onstore();
        lineAttr.onstore();
        freetextAttr.onstore();
        redactionAttr.onstore();
        checkboxAttr.onstore();
        radiobuttonAttr.onstore();
        textfieldAttr.onstore();
        signatureWidgetAttr.onstore();
        listboxAttr.onstore();
        comboboxAttr.onstore();
        textAttr.onstore();
        pushButtonAttr.onstore();
    }
}
