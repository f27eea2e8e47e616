/*
 * onload fills the group from its store, and onstore writes it back.
 */
package com.bririzo.ui.attribute;

/**
 * Loads and stores one attribute group through its IAttributeDataFether.
 */
public interface IAttributeCallback {

    void onload();

    void onstore();
}
