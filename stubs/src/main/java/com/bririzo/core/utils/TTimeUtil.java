// Stands in for the closed PDF engine; backed by Apache PDFBox.
package com.bririzo.core.utils;

import org.apache.pdfbox.util.DateConverter;

import java.util.Calendar;

public class TTimeUtil {

    /** Now, as a PDF date string (D:yyyyMMddHHmmssOHH'mm). */
    public static String getCurrentDate() {
        return DateConverter.toString(Calendar.getInstance());
    }
}
