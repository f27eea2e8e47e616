/*
 * Keeps a radio button field's checked state, check style, border style, fill, border and check
 * colors, and border width. The fill color, border color and border width are fields inherited
 * from CPDFWidgetAttr. onload reads each value from attributeDataFetcher under
 * radiobutton_-prefixed keys, with a default for each, and onstore writes the same seven keys
 * back. The check and border styles are saved as their int ids and rebuilt with valueOf.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.ui.attribute.IAttributeCallback;

public class CPDFRadiobuttonAttr extends CPDFWidgetAttr implements IAttributeCallback {

    private final String KEY_FILLCOLOR = "radiobutton_bgcolor";

    private final String KEY_BORDERCOLOR = "radiobutton_bordercolor";

    private final String KEY_BORDERWIDTH = "radiobutton_borderwidth";

    private final String KEY_BORDERSTYLE = "radiobutton_borderstyle";

    private final String KEY_ISCHECK = "radiobutton_ischecked";

    private final String KEY_CHECKSTYLE = "radiobutton_checkstyle";


    private final String KEY_CHECKCOLOR = "radiobutton_checkcolor";

    /**
     * False until onload runs; onload sets it to true when nothing is stored.
     */
    private boolean isChecked;

    /**
     * The default is the circle check style, while the check box attribute defaults to CK_Check.
     */
    private CPDFWidget.CheckStyle checkStyle = CPDFWidget.CheckStyle.CK_Circle;

    private CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;

    private int color = Color.BLACK;

    public CPDFRadiobuttonAttr(String moduleName) {
        super(moduleName, "Radio Button");
    }


    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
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
        checkStyle = CPDFWidget.CheckStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_CHECKSTYLE, CPDFWidget.CheckStyle.CK_Circle.id));
        borderStyle = CPDFWidget.BorderStyle.valueOf(attributeDataFetcher.getIntValue(moduleName, KEY_BORDERSTYLE, CPDFWidget.BorderStyle.BS_Solid.id));
        fillColor = attributeDataFetcher.getIntValue(moduleName, KEY_FILLCOLOR, Color.WHITE);
        borderColor = attributeDataFetcher.getIntValue(moduleName, KEY_BORDERCOLOR, Color.BLACK);
        // The fallback is the current color field, not a constant, so a color set through setColor
        // before onload is kept when nothing is stored; otherwise the value is Color.BLACK.
        color = attributeDataFetcher.getIntValue(moduleName, KEY_CHECKCOLOR, color);
        // Border width defaults to 2f here, while the other widget attributes default to 0f.
        borderWidth = attributeDataFetcher.getFloatValue(moduleName, KEY_BORDERWIDTH, 2f);
    }

    @Override
    public void onstore() {
        // The style ids are read directly, so both styles must be non-null when this runs.
        attributeDataFetcher.setBooleanValue(moduleName, KEY_ISCHECK, isChecked);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKSTYLE, checkStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERSTYLE, borderStyle.id);
        attributeDataFetcher.setIntValue(moduleName, KEY_FILLCOLOR, fillColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_BORDERCOLOR, borderColor);
        attributeDataFetcher.setIntValue(moduleName, KEY_CHECKCOLOR, color);
        attributeDataFetcher.setFloatValue(moduleName, KEY_BORDERWIDTH, borderWidth);
    }
}
