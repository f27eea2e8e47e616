/*
 * Has a single method, and the host returns the name for a newly created field.
 */
package com.bririzo.ui.attribute;

/**
 * Host hook that supplies the name of a newly created form field.
 */
public interface IAttributeUpdateCallback {

    String updateFieldName();
}
