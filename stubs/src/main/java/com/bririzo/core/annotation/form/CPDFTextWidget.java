// Stands in for the closed PDF engine: a text field widget. Backed by Apache PDFBox (PDTextField), which
// writes the appearance from the value and the field's /DA.
package com.bririzo.core.annotation.form;

import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;

public class CPDFTextWidget extends CPDFWidget {
    /** Special text fields (a date field keeps a date format action). */
    public enum TextFiledSpecial {
        TextField_Normal(0), TextField_Date(1);

        public final int id;

        TextFiledSpecial(int id) {
            this.id = id;
        }

        public static TextFiledSpecial valueOf(int id) {
            return id == 1 ? TextField_Date : TextField_Normal;
        }
    }

    CPDFTextWidget(CPDFPage page, PDAnnotationWidget widget, PDTerminalField field) {
        super(page, widget, field);
    }

    private PDTextField text() {
        return (PDTextField) field;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Widget_TextField;
    }

    public String getText() {
        return text().getValue();
    }

    public void setText(String text) {
        synchronized (lock()) {
            changing();
            try {
                text().setValue(text);
            } catch (IOException e) {
                text().getCOSObject().setString(COSName.V, text);
            }
        }
    }

    public String getFontName() {
        return getDa().getFontName();
    }

    public float getFontSize() {
        return getDa().getFontSize();
    }

    public int getFontColor() {
        return getDa().getColor();
    }

    public CPDFTextAlignment getTextAlignment() {
        return CPDFTextAlignment.valueOf(text().getQ());
    }

    public void setTextAlignment(CPDFTextAlignment alignment) {
        synchronized (lock()) {
            changing();
            text().setQ(alignment.id);
        }
    }

    public boolean isMultiLine() {
        return text().isMultiline();
    }

    public void setMultiLine(boolean multiLine) {
        synchronized (lock()) {
            changing();
            text().setMultiline(multiLine);
        }
    }

    public boolean isPassword() {
        return text().isPassword();
    }

    /** true makes it a date field: a format action (/AA /F) with a date format. */
    public void setTextFieldSpecial(boolean date) {
        synchronized (lock()) {
            changing();
            COSDictionary fieldDict = text().getCOSObject();
            if (date) {
                COSDictionary format = new COSDictionary();
                format.setName(COSName.S, "JavaScript");
                format.setString(COSName.JS, "AFDate_FormatEx(\"yyyy-mm-dd\");");
                COSDictionary actions = new COSDictionary();
                actions.setItem(COSName.F, format);
                fieldDict.setItem(COSName.AA, actions);
            } else {
                fieldDict.removeItem(COSName.AA);
            }
        }
    }

    /** PDFBox writes the appearance when the value is set again. */
    @Override
    protected boolean generateAp() {
        try {
            text().setValue(text().getValue() == null ? "" : text().getValue());
            return true;
        } catch (IOException | RuntimeException e) {
            return plainAp(text().getValue());
        }
    }
}
