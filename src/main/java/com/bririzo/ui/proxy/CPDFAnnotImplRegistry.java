/*
 * Maps each concrete annotation class to the class that renders it and, separately, to the class
 * that attaches it, so other code can create those objects by reflection. The constructor fills
 * both tables with defaults; registImpl and registAttachHelper add or replace entries, and the two
 * getters look them up. The builder in this package calls newInstance on the class from
 * getAnnotImpl, which is why registration refuses abstract classes and interfaces. Lookups match
 * the exact runtime class only, so a subclass of a registered annotation type gets null unless it
 * is registered itself.
 */
package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.annotation.CPDFMovieAnnotation;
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
import com.bririzo.ui.proxy.attach.CPDFCircleAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFFreetextAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFHighlightAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFInkAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFLineAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFLinkAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFRedactAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFSoundAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFSquareAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFSquigglyAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFStampAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFStrikeoutAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFTextAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFUnderlineAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFCheckboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFComboboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFListboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFPushButtonWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFRadiobuttonWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFSignatureWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFTextFieldWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFUnkownWidgetAttachHelper;
import com.bririzo.ui.proxy.form.CPDFCheckboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFComboboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFListboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFPushbuttonWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFRadiobuttonWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFUnkownWidgetImpl;

import java.lang.reflect.Modifier;
import java.util.HashMap;

public class CPDFAnnotImplRegistry {

    /**
     * Render table from annotation class to the implementation class instantiated for it; values
     * are typed as CPDFBaseAnnotImpl subclasses, while registImpl accepts only CPDFAnnotImpl
     * subclasses.
     */
    private HashMap<Class<? extends CPDFAnnotation>, Class<? extends CPDFBaseAnnotImpl>> annotRenderStrategy;

    /**
     * Attach table, keyed the same way. Its keys differ from the render table's by one:
     * CPDFMovieAnnotation has a renderer but no attach helper, so getAnnotAttachHelper returns
     * null for it.
     */
    private HashMap<Class<? extends CPDFAnnotation>, Class<? extends IAnnotAttachHelper>> annotAttachHelperStrategy;

    /**
     * Both maps are created before any put, and the defaults below are loaded on every
     * construction, so each new registry starts with 23 render mappings and 22 attach mappings
     * that later registrations can override.
     */
    public CPDFAnnotImplRegistry() {
        annotRenderStrategy = new HashMap<>();
        annotAttachHelperStrategy = new HashMap<>();

        // Markup and drawing annotation types, each paired with its implementation in this
        // package.
        annotRenderStrategy.put(CPDFSquareAnnotation.class, CPDFSquareAnnotImpl.class);
        annotRenderStrategy.put(CPDFCircleAnnotation.class, CPDFCircleAnnotImpl.class);
        annotRenderStrategy.put(CPDFLineAnnotation.class, CPDFLineAnnotImpl.class);
        annotRenderStrategy.put(CPDFHighlightAnnotation.class, CPDFHighlightAnnotImpl.class);
        annotRenderStrategy.put(CPDFStrikeoutAnnotation.class, CPDFStrikeoutAnnotImpl.class);
        annotRenderStrategy.put(CPDFUnderlineAnnotation.class, CPDFUnderlineAnnotImpl.class);
        annotRenderStrategy.put(CPDFSquigglyAnnotation.class, CPDFSquigglyAnnotImpl.class);
        annotRenderStrategy.put(CPDFFreetextAnnotation.class, CPDFFreetextAnnotImpl.class);
        annotRenderStrategy.put(CPDFLinkAnnotation.class, CPDFLinkAnnotImpl.class);
        annotRenderStrategy.put(CPDFInkAnnotation.class, CPDFInkAnnotImpl.class);
        annotRenderStrategy.put(CPDFStampAnnotation.class, CPDFStampAnnotImpl.class);
        annotRenderStrategy.put(CPDFSoundAnnotation.class, CPDFSoundAnnotImpl.class);
        annotRenderStrategy.put(CPDFMovieAnnotation.class, CPDFMovieAnnotImpl.class);
        annotRenderStrategy.put(CPDFTextAnnotation.class, CPDFTextAnnotImpl.class);


        // Form widget types map to implementations from the form subpackage.
        annotRenderStrategy.put(CPDFCheckboxWidget.class, CPDFCheckboxWidgetImpl.class);
        annotRenderStrategy.put(CPDFComboboxWidget.class, CPDFComboboxWidgetImpl.class);
        annotRenderStrategy.put(CPDFListboxWidget.class, CPDFListboxWidgetImpl.class);
        annotRenderStrategy.put(CPDFPushbuttonWidget.class, CPDFPushbuttonWidgetImpl.class);
        annotRenderStrategy.put(CPDFRadiobuttonWidget.class, CPDFRadiobuttonWidgetImpl.class);
        annotRenderStrategy.put(CPDFSignatureWidget.class, CPDFSignatureWidgetImpl.class);
        annotRenderStrategy.put(CPDFTextWidget.class, CPDFTextWidgetImpl.class);

        annotRenderStrategy.put(CPDFRedactAnnotation.class, CPDFRedactAnnotImpl.class);

        // Giving the unknown-widget class its own entry means the builder also produces an
        // implementation for widgets of that class instead of returning null.
        annotRenderStrategy.put(CPDFUnkownWidget.class, CPDFUnkownWidgetImpl.class);

        //attach helpers
        annotAttachHelperStrategy.put(CPDFTextAnnotation.class, CPDFTextAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFCircleAnnotation.class, CPDFCircleAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFFreetextAnnotation.class, CPDFFreetextAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFHighlightAnnotation.class, CPDFHighlightAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFInkAnnotation.class, CPDFInkAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFLineAnnotation.class, CPDFLineAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSquareAnnotation.class, CPDFSquareAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSquigglyAnnotation.class, CPDFSquigglyAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFStampAnnotation.class, CPDFStampAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFStrikeoutAnnotation.class, CPDFStrikeoutAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFUnderlineAnnotation.class, CPDFUnderlineAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFLinkAnnotation.class, CPDFLinkAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSoundAnnotation.class, CPDFSoundAnnotAttachHelper.class);
        // Widget attach helpers come from the attach.form subpackage; CPDFTextWidget pairs with
        // CPDFTextFieldWidgetAttachHelper.
        annotAttachHelperStrategy.put(CPDFCheckboxWidget.class, CPDFCheckboxWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFRadiobuttonWidget.class, CPDFRadiobuttonWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFTextWidget.class, CPDFTextFieldWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSignatureWidget.class, CPDFSignatureWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFListboxWidget.class, CPDFListboxWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFComboboxWidget.class, CPDFComboboxWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFPushbuttonWidget.class, CPDFPushButtonWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFRedactAnnotation.class, CPDFRedactAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFUnkownWidget.class, CPDFUnkownWidgetAttachHelper.class);

    }

    /**
     * Adds or replaces the render mapping for dest and returns this, so calls can be chained, e.g.
     * new CPDFAnnotImplRegistry().registImpl(A.class, B.class).registAttachHelper(A.class,
     * C.class). Putting a key that already exists, such as CPDFInkAnnotation.class, overwrites the
     * default entry.
     */
    public CPDFAnnotImplRegistry registImpl(Class<? extends CPDFAnnotation> dest,
                                            Class<? extends CPDFAnnotImpl> render) {
        // An annotation's runtime class from getClass() is never abstract or an interface, so a
        // key of that kind could never be matched by a lookup.
        if (Modifier.isAbstract(dest.getModifiers()) || dest.isInterface()) {
            throw new IllegalArgumentException("The dest cannot be an abstract class or an interface");
        }

        // The render class must be instantiable because the builder creates it with newInstance,
        // which would fail with InstantiationException for an abstract class or interface. This
        // check does not verify the public no-argument constructor that newInstance also needs.
        if (Modifier.isAbstract(render.getModifiers()) || render.isInterface()) {
            throw new IllegalArgumentException("The render cannot be an abstract class or an interface");
        }
        annotRenderStrategy.put(dest, render);
        return this;
    }

    public CPDFAnnotImplRegistry registAttachHelper(Class<? extends CPDFAnnotation> dest,
                                                    Class<? extends IAnnotAttachHelper> attachHelper) {
        // An abstract or interface helper is refused with IllegalArgumentException before the map
        // is touched, so a failed call leaves the table unchanged.
        if (Modifier.isAbstract(attachHelper.getModifiers()) || attachHelper.isInterface()) {
            throw new IllegalArgumentException("The attachHelper cannot be an abstract class or an interface");
        }

        if (Modifier.isAbstract(attachHelper.getModifiers()) || attachHelper.isInterface()) {
            throw new IllegalArgumentException("The attachHelper cannot be an abstract class or an interface");
        }
        // HashMap.put replaces any earlier helper for the same dest, including a default set in
        // the constructor.
        annotAttachHelperStrategy.put(dest, attachHelper);
        return this;
    }

    /**
     * Returns the render class registered for exactly this annotation class, or null when there is
     * none. A null key or an unregistered subclass of, say, CPDFInkAnnotation yields null, and the
     * builder then returns no implementation.
     */
    public Class<? extends CPDFBaseAnnotImpl> getAnnotImpl(Class<? extends CPDFAnnotation> dest){
        return annotRenderStrategy.get(dest);
    }

    /**
     * Uses the same exact-class lookup against the attach table. Callers must handle null, which
     * is what CPDFMovieAnnotation.class returns with the defaults.
     */
    public Class<? extends IAnnotAttachHelper> getAnnotAttachHelper(Class<? extends CPDFAnnotation> dest){
        return annotAttachHelperStrategy.get(dest);
    }


}
