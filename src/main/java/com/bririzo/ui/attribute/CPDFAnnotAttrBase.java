/*
 * Base for attribute groups: the module name is fixed at construction, and the data fetcher is
 * injected later through its setter.
 */
package com.bririzo.ui.attribute;

/**
 * Shared state of the annotation attributes: the store they load from and save to, and the
 * module name they use in it.
 */
public abstract class CPDFAnnotAttrBase {

    /**
     * Null until set.
     */
    protected IAttributeDataFether attributeDataFetcher;

    protected String moduleName;

    public CPDFAnnotAttrBase(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setAttributeDataFetcher(IAttributeDataFether attributeDataFetcher) {
        this.attributeDataFetcher = attributeDataFetcher;
    }
}
