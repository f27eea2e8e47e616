/*
 * Routes the page view's lifecycle, page, touch and draw calls to per-annotation-type helpers,
 * each an IAnnotAttachHelper like this class itself. The constructor asks the reader view's
 * annotation registry for a helper class per annotation and form-widget type and instantiates each
 * one it gets. Types with no registered class keep a null field and are skipped everywhere. onInit
 * stores the reader view and page view and hands them to every helper; it has to come first, since
 * setPDFPage, onTouchEvent and onDraw return at once while no reader view is stored. Those three
 * then read the reader view's currently focused annotation type, and for widgets its focused form
 * type, and forward only to the matching helper.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Composite helper that holds one optional delegate per annotation or widget kind. After init it
 * acts only through whichever delegate matches the reader view's focus at the moment of each call,
 * so a focus change between calls changes which delegate receives the next page, touch or draw.
 */
public class CPDFAnnotAttachHelper implements IAnnotAttachHelper {

    /**
     * Delegates for markup and drawing annotation kinds. Each is null unless the registry supplied
     * a class for that annotation type and its no-argument instantiation succeeded.
     */
    private IAnnotAttachHelper squareAnnotAttachHelper;
    private IAnnotAttachHelper circleAnnotAttachHelper;
    private IAnnotAttachHelper lineAnnotAttachHelper;
    private IAnnotAttachHelper freetextAnnotAttachHelper;
    private IAnnotAttachHelper highlightAnnotAttachHelper;
    private IAnnotAttachHelper underlineAnnotAttachHelper;
    private IAnnotAttachHelper strikeoutAnnotAttachHelper;
    private IAnnotAttachHelper squigglyAnnotAttachHelper;
    private IAnnotAttachHelper inkAnnotAttachHelper;
    private IAnnotAttachHelper stampAnnotAttachHelper;
    private IAnnotAttachHelper linkAnnotAttachHelper;
    private IAnnotAttachHelper textAnnotAttachHelper;
    private IAnnotAttachHelper soundAnnotAttachHelper;

    /**
     * Delegates for form widget kinds. The dispatch methods pick among them by the focused form
     * type rather than the focused annotation type; textfieldWidgetAttachHelper serves
     * CPDFTextWidget and the Widget_TextField case.
     */
    private IAnnotAttachHelper checkboxWidgetAttachHelper;
    private IAnnotAttachHelper radiobuttonWidgetAttachHelper;
    private IAnnotAttachHelper textfieldWidgetAttachHelper;
    private IAnnotAttachHelper signatureWidgetAttachHelper;
    private IAnnotAttachHelper listboxWidgetAttachHelper;
    private IAnnotAttachHelper comboboxWidgetAttachHelper;
    private IAnnotAttachHelper pushButtonWidgetAttachHelper;
    /**
     * Redaction is dispatched with the top-level annotation cases (REDACT), not inside the widget
     * switch, even though it is declared after the widget fields.
     */
    private IAnnotAttachHelper redactAnnotAttachHelper;
    /**
     * Serves the CPDFUnkownWidget registry entry and the Widget_Unknown form case.
     */
    private IAnnotAttachHelper unknowWidgetAttachHelper;

    /**
     * Page last given to setPDFPage. It is only recorded once a reader view is stored, so calls
     * made before onInit leave it unchanged.
     */
    private CPDFPage tpdfPage;
    /**
     * Page view received in onInit; it is kept here and also passed to every delegate in that same
     * call.
     */
    private CPDFPageView pageView;
    /**
     * Reader view received in onInit. Every dispatch method checks it for null, and it supplies
     * the focused type that selects the delegate.
     */
    private CPDFReaderView readerView;

    /**
     * Builds the delegates from the registry of the reader view passed in. That reader view is
     * only used for lookup and is not stored, so onInit must still be called with a reader view
     * before any dispatching does anything.
     */
    public CPDFAnnotAttachHelper(ReaderView readerView) {
        // The cast throws ClassCastException for any ReaderView that is not a CPDFReaderView, so
        // only that subtype can be passed here.
        CPDFReaderView pdfReaderView = ((CPDFReaderView) readerView);
        CPDFAnnotImplRegistry annotImplRegistry = pdfReaderView.getAnnotImplRegistry();
        // All lookups share one try. If a newInstance call throws one of the caught exceptions,
        // the lookups after it are skipped and those fields stay null, while helpers already
        // created are kept.
        try {
            // One variable is reused for every lookup; each assignment below overwrites it before
            // its null check.
            Class<? extends IAnnotAttachHelper> clazz;
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFSquareAnnotation.class);
            // A null class means no helper is registered for this annotation type. The field then
            // stays null, and each dispatch method skips that kind without error.
            if (clazz != null) {
                // Class.newInstance needs an accessible no-argument constructor. An abstract class
                // or interface throws InstantiationException and an inaccessible constructor
                // throws IllegalAccessException, both caught below.
                squareAnnotAttachHelper = clazz.newInstance();
            }

            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFCircleAnnotation.class);
            if (clazz != null) {
                circleAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFLineAnnotation.class);
            if (clazz != null) {
                lineAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFFreetextAnnotation.class);
            if (clazz != null) {
                freetextAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFHighlightAnnotation.class);
            if (clazz != null) {
                highlightAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFUnderlineAnnotation.class);
            if (clazz != null) {
                underlineAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFStrikeoutAnnotation.class);
            if (clazz != null) {
                strikeoutAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFSquigglyAnnotation.class);
            if (clazz != null) {
                squigglyAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFInkAnnotation.class);
            if (clazz != null) {
                inkAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFStampAnnotation.class);
            if (clazz != null) {
                stampAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFLinkAnnotation.class);
            if (clazz != null) {
                linkAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFTextAnnotation.class);
            if (clazz != null) {
                textAnnotAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFSoundAnnotation.class);
            if (clazz != null) {
                soundAnnotAttachHelper = clazz.newInstance();
            }
            // The form widget lookups follow, keyed by widget classes instead of annotation
            // classes.
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFCheckboxWidget.class);
            if (clazz != null) {
                checkboxWidgetAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFRadiobuttonWidget.class);
            if (clazz != null) {
                radiobuttonWidgetAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFTextWidget.class);
            if (clazz != null) {
                textfieldWidgetAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFSignatureWidget.class);
            if (clazz != null) {
                signatureWidgetAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFListboxWidget.class);
            if (clazz != null) {
                listboxWidgetAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFComboboxWidget.class);
            if (clazz != null) {
                comboboxWidgetAttachHelper = clazz.newInstance();
            }
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFPushbuttonWidget.class);
            if (clazz != null) {
                pushButtonWidgetAttachHelper = clazz.newInstance();
            }

            // Redaction is looked up after the widgets, so a failed widget instantiation leaves
            // this field null as well.
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFRedactAnnotation.class);
            if (clazz != null) {
                redactAnnotAttachHelper = clazz.newInstance();
            }

            // This is the last lookup, so a failure here affects only this field.
            clazz = annotImplRegistry.getAnnotAttachHelper(CPDFUnkownWidget.class);
            if (clazz != null) {
                unknowWidgetAttachHelper = clazz.newInstance();
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the views used by the dispatch methods and initializes every non-null delegate, not
     * just the focused one, so a later focus change finds its delegate already initialized.
     */
    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        // Storing readerView is what enables setPDFPage, onTouchEvent and onDraw, which all return
        // early while it is null.
        this.readerView = readerView;
        this.pageView = pageView;
        // Each delegate receives the same reader view and page view pair; a null delegate is
        // skipped without error.
        if (squareAnnotAttachHelper != null) {
            squareAnnotAttachHelper.onInit(readerView, pageView);
        }

        if (circleAnnotAttachHelper != null) {
            circleAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (lineAnnotAttachHelper != null) {
            lineAnnotAttachHelper.onInit(readerView, pageView);
        }

        if (freetextAnnotAttachHelper != null) {
            freetextAnnotAttachHelper.onInit(readerView, pageView);
        }

        if (highlightAnnotAttachHelper != null) {
            highlightAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (underlineAnnotAttachHelper != null) {
            underlineAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (strikeoutAnnotAttachHelper != null) {
            strikeoutAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (squigglyAnnotAttachHelper != null) {
            squigglyAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (inkAnnotAttachHelper != null) {
            inkAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (stampAnnotAttachHelper != null) {
            stampAnnotAttachHelper.onInit(readerView, pageView);
        }

        if (linkAnnotAttachHelper != null) {
            linkAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (textAnnotAttachHelper != null) {
            textAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (soundAnnotAttachHelper != null) {
            soundAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (checkboxWidgetAttachHelper != null) {
            checkboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (radiobuttonWidgetAttachHelper != null) {
            radiobuttonWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (textfieldWidgetAttachHelper != null) {
            textfieldWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (signatureWidgetAttachHelper != null) {
            signatureWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (listboxWidgetAttachHelper != null) {
            listboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (comboboxWidgetAttachHelper != null) {
            comboboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (pushButtonWidgetAttachHelper != null) {
            pushButtonWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (redactAnnotAttachHelper != null) {
            redactAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (unknowWidgetAttachHelper != null) {
            unknowWidgetAttachHelper.onInit(readerView, pageView);
        }
    }

    /**
     * Records the page and passes it only to the delegate for the currently focused type. A
     * delegate that gains focus later receives a page through this method only on the next
     * setPDFPage call.
     */
    @Override
    public void setPDFPage(CPDFPage tpdfPage) {
        // Before onInit there is no reader view to ask for focus, so the call is ignored entirely,
        // including storing the page.
        if (readerView == null) {
            return;
        }
        this.tpdfPage = tpdfPage;
        // Focus is read at call time. If the focused type has no case here, or its case's delegate
        // is null, the page is passed to nobody.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE: {
                // Each case checks its own field for null because the constructor may have left it
                // unset.
                if (squareAnnotAttachHelper != null) {
                    squareAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case CIRCLE: {
                if (circleAnnotAttachHelper != null) {
                    circleAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case LINE: {
                if (lineAnnotAttachHelper != null) {
                    lineAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case FREETEXT: {
                if (freetextAnnotAttachHelper != null) {
                    freetextAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case HIGHLIGHT: {
                if (highlightAnnotAttachHelper != null) {
                    highlightAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case UNDERLINE: {
                if (underlineAnnotAttachHelper != null) {
                    underlineAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case STRIKEOUT: {
                if (strikeoutAnnotAttachHelper != null) {
                    strikeoutAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case SQUIGGLY: {
                if (squigglyAnnotAttachHelper != null) {
                    squigglyAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case INK: {
                if (inkAnnotAttachHelper != null) {
                    inkAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case STAMP: {
                if (stampAnnotAttachHelper != null) {
                    stampAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case LINK: {
                if (linkAnnotAttachHelper != null) {
                    linkAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case TEXT: {
                if (textAnnotAttachHelper != null) {
                    textAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case SOUND: {
                if (soundAnnotAttachHelper != null) {
                    soundAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            case REDACT: {
                if (redactAnnotAttachHelper != null) {
                    redactAnnotAttachHelper.setPDFPage(tpdfPage);
                }
                break;
            }
            // Widgets count as one annotation type at this level, so a second lookup of the
            // focused form type picks the widget delegate. A form type with no case falls through
            // to the outer break without forwarding.
            case WIDGET: {
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox: {
                        if (checkboxWidgetAttachHelper != null) {
                            checkboxWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                    case Widget_RadioButton: {
                        if (radiobuttonWidgetAttachHelper != null) {
                            radiobuttonWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                    case Widget_TextField: {
                        if (textfieldWidgetAttachHelper != null) {
                            textfieldWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                    case Widget_SignatureFields: {
                        if (signatureWidgetAttachHelper != null) {
                            signatureWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                    case Widget_ListBox: {
                        if (listboxWidgetAttachHelper != null) {
                            listboxWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                    case Widget_ComboBox: {
                        if (comboboxWidgetAttachHelper != null) {
                            comboboxWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                    case Widget_PushButton: {
                        if (pushButtonWidgetAttachHelper != null) {
                            pushButtonWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                    // Unknown widgets still get a delegate of their own if the registry supplied
                    // one.
                    case Widget_Unknown: {
                        if (unknowWidgetAttachHelper != null) {
                            unknowWidgetAttachHelper.setPDFPage(tpdfPage);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Forwards the touch event to the focused delegate and returns its answer unchanged. With
     * focus on INK and inkAnnotAttachHelper null, nothing is called and false is returned. With
     * focus on WIDGET and form type Widget_CheckBox, the checkbox delegate's result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before onInit the event is reported as unhandled by returning false.
        if (readerView == null) {
            return false;
        }
        // Defaults to false, so unmatched focus types, missing delegates and unmatched form types
        // all return false.
        boolean shouldChildCallActivity=false;
        // At most one delegate receives the event, selected by the focus at the moment of the
        // touch.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE: {
                if (squareAnnotAttachHelper != null) {
                    shouldChildCallActivity = squareAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case CIRCLE: {
                if (circleAnnotAttachHelper != null) {
                    shouldChildCallActivity = circleAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case LINE: {
                if (lineAnnotAttachHelper != null) {
                    shouldChildCallActivity = lineAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case FREETEXT: {
                if (freetextAnnotAttachHelper != null) {
                    shouldChildCallActivity = freetextAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case HIGHLIGHT: {
                if (highlightAnnotAttachHelper != null) {
                    shouldChildCallActivity = highlightAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case UNDERLINE: {
                if (underlineAnnotAttachHelper != null) {
                    shouldChildCallActivity = underlineAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case STRIKEOUT: {
                if (strikeoutAnnotAttachHelper != null) {
                    shouldChildCallActivity = strikeoutAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case SQUIGGLY: {
                if (squigglyAnnotAttachHelper != null) {
                    shouldChildCallActivity = squigglyAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case INK: {
                if (inkAnnotAttachHelper != null) {
                    shouldChildCallActivity = inkAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case STAMP: {
                if (stampAnnotAttachHelper != null) {
                    shouldChildCallActivity = stampAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case LINK: {
                if (linkAnnotAttachHelper != null) {
                    shouldChildCallActivity = linkAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case TEXT: {
                if (textAnnotAttachHelper != null) {
                    shouldChildCallActivity = textAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case SOUND: {
                if (soundAnnotAttachHelper != null) {
                    shouldChildCallActivity = soundAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            case REDACT: {
                if (redactAnnotAttachHelper != null) {
                    shouldChildCallActivity = redactAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            }
            // This is the same two-level choice as in setPDFPage: the form type decides which
            // widget delegate gets the event.
            case WIDGET: {
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox: {
                        if (checkboxWidgetAttachHelper != null) {
                            shouldChildCallActivity = checkboxWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                    case Widget_RadioButton: {
                        if (radiobuttonWidgetAttachHelper != null) {
                            shouldChildCallActivity = radiobuttonWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                    case Widget_TextField: {
                        if (textfieldWidgetAttachHelper != null) {
                            shouldChildCallActivity = textfieldWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                    case Widget_SignatureFields: {
                        if (signatureWidgetAttachHelper != null) {
                            shouldChildCallActivity = signatureWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                    case Widget_ListBox: {
                        if (listboxWidgetAttachHelper != null) {
                            shouldChildCallActivity = listboxWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                    case Widget_ComboBox: {
                        if (comboboxWidgetAttachHelper != null) {
                            shouldChildCallActivity = comboboxWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                    case Widget_PushButton: {
                        if (pushButtonWidgetAttachHelper != null) {
                            shouldChildCallActivity = pushButtonWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                    case Widget_Unknown: {
                        if (unknowWidgetAttachHelper != null) {
                            shouldChildCallActivity = unknowWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Returns whatever the chosen delegate returned, or false if no delegate was called.
        return shouldChildCallActivity;
    }


    /**
     * Lets only the focused delegate draw on the canvas. Delegates for other types draw nothing in
     * this pass, even if they were given a page earlier.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn before onInit.
        if (readerView == null) {
            return;
        }
        // As in the other dispatch methods, the focus read at draw time decides the delegate, so a
        // focus change between two draws switches which delegate draws.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE: {
                if (squareAnnotAttachHelper != null) {
                    squareAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case CIRCLE: {
                if (circleAnnotAttachHelper != null) {
                    circleAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case LINE: {
                if (lineAnnotAttachHelper != null) {
                    lineAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case FREETEXT: {
                if (freetextAnnotAttachHelper != null) {
                    freetextAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case HIGHLIGHT: {
                if (highlightAnnotAttachHelper != null) {
                    highlightAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case UNDERLINE: {
                if (underlineAnnotAttachHelper != null) {
                    underlineAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case STRIKEOUT: {
                if (strikeoutAnnotAttachHelper != null) {
                    strikeoutAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case SQUIGGLY: {
                if (squigglyAnnotAttachHelper != null) {
                    squigglyAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case INK: {
                if (inkAnnotAttachHelper != null) {
                    inkAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case STAMP: {
                if (stampAnnotAttachHelper != null) {
                    stampAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case LINK: {
                if (linkAnnotAttachHelper != null) {
                    linkAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case TEXT: {
                if (textAnnotAttachHelper != null) {
                    textAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case SOUND: {
                if (soundAnnotAttachHelper != null) {
                    soundAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            case REDACT: {
                if (redactAnnotAttachHelper != null) {
                    redactAnnotAttachHelper.onDraw(canvas);
                }
                break;
            }
            // Widget drawing again depends on the focused form type; an unmatched form type draws
            // nothing.
            case WIDGET: {
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox: {
                        if (checkboxWidgetAttachHelper != null) {
                            checkboxWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                    case Widget_RadioButton: {
                        if (radiobuttonWidgetAttachHelper != null) {
                            radiobuttonWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                    case Widget_TextField: {
                        if (textfieldWidgetAttachHelper != null) {
                            textfieldWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                    case Widget_SignatureFields: {
                        if (signatureWidgetAttachHelper != null) {
                            signatureWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                    case Widget_ListBox: {
                        if (listboxWidgetAttachHelper != null) {
                            listboxWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                    case Widget_ComboBox: {
                        if (comboboxWidgetAttachHelper != null) {
                            comboboxWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                    case Widget_PushButton: {
                        if (pushButtonWidgetAttachHelper != null) {
                            pushButtonWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                    case Widget_Unknown: {
                        if (unknowWidgetAttachHelper != null) {
                            unknowWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

}
