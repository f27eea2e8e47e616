/*
 * Holds a check box form field's appearance: checked state, check-box and check styles, border
 * style, fill, border and check colors, and border width. It moves these values to and from the
 * inherited attributeDataFetcher under checkbox_-prefixed keys scoped by moduleName. onload
 * overwrites every field from storage, using a default for each key that has no stored value.
 * onstore writes the same eight keys back, so storing and then loading returns the same values.
 * Enum settings are saved as their int id and turned back into constants through valueOf.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFCheckboxAttr extends CPDFWidgetAttr implements IAttributeCallback {

    /**
     * Every key is combined with moduleName on each read and write, and renaming a key leaves any
     * value saved under the old name unread.
     */
    private final String KEY_ISCHECK = "checkbox_ischecked";

    private final String KEY_STYLE = "checkbox_style";

    private final String KEY_CHECKSTYLE = "checkbox_checkstyle";

    private final String KEY_BORDERSTYLE = "checkbox_borderstyle";

    private final String KEY_FILLCOLOR = "checkbox_bgcolor";

    private final String KEY_BORDERCOLOR = "checkbox_bordercolor";

    private final String KEY_CHECKCOLOR = "checkbox_checkcolor";

    private final String KEY_BORDERWIDTH = "checkbox_borderwidth";

    /**
     * Starts false, but onload sets it to true when nothing is stored, so the value you see
     * depends on whether onload has run.
     */
    private boolean isChecked;

    private CPDFCheckboxWidget.CheckboxStyle checkboxStyle = CPDFCheckboxWidget.CheckboxStyle.CHECKBOX_TICK;

    private CPDFWidget.CheckStyle checkStyle = CPDFWidget.CheckStyle.CK_Check;

    private CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;

    /**
     * Color of the check mark, saved under KEY_CHECKCOLOR; the fill and border colors use the
     * inherited fields.
     */
    private int color = Color.BLACK;

    public CPDFCheckboxAttr(String moduleName) {
        super(moduleName, "Check Button");
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public CPDFCheckboxWidget.CheckboxStyle getCheckboxStyle() {
        return checkboxStyle;
    }

    public void setCheckboxStyle(CPDFCheckboxWidget.CheckboxStyle checkboxStyle) {
        this.checkboxStyle = checkboxStyle;
    }

    public CPDFWidget.CheckStyle getCheckStyle() {
        return checkStyle;
    }

    public void setCheckStyle(CPDFWidget.CheckStyle checkStyle) {
        this.checkStyle = checkStyle;
    }

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(CPDFWidget.BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void onload() {
        isChecked = attributeDataFetcher.getBooleanValue(moduleName, KEY_ISCHECK, true);
        // The stored int id is mapped back to a constant with valueOf, and the default id is that
        // of the constant the field starts with, so an empty store leaves the style as
        // initialised.
        checkboxStyle = CPDFCheckboxWidget.CheckboxStyle.valueOf(
                attributeDataFetcher.getIntValue(moduleName, KEY_STYLE, CPDFCheckboxWidget.CheckboxStyle.CHECKBOX_TICK.id));
        checkStyle = CPDFWidget.CheckStyle.valueOf(
                attributeDataFetcher.getIntValue(moduleName, KEY_CHECKSTYLE, CPDFWidget.CheckStyle.CK_Check.id));
        borderStyle = CPDFWidget.BorderStyle.valueOf(
                attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE, CPDFWidget.BorderStyle.BS_Solid.id));
        // The inherited fill, border color and width fields are loaded here too, with the border
        // width defaulting to 0f.
        fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        color = attributeDataFetcher.getIntValue(moduleName, KEY_CHECKCOLOR, Color.BLACK);
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 0f);

    }

    @Override
    public void onstore() {
        // Each enum is written as its id, so a null style passed to a setter makes this method
        // throw NullPointerException before the later keys are written.
        attributeDataFetcher.setBooleanValue(moduleName, KEY_ISCHECK, isChecked);
        attributeDataFetcher.setIntValue(moduleName, KEY_STYLE, checkboxStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKSTYLE, checkStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKCOLOR, color);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
    }
}
