/*
 * Implements the attribute key-value store on Android SharedPreferences, using the module name as
 * the preferences file and the key within it. Each getter and setter opens that file anew in
 * private mode. Each setter commits its single value synchronously before returning and ignores
 * the boolean result of commit.
 */
package com.bririzo.ui.attribute;

import android.content.Context;
import android.content.SharedPreferences;

public class CPDFAttributeDataFether implements IAttributeDataFether {

    private Context context;

    public CPDFAttributeDataFether(Context context) {
        this.context = context;
    }

    @Override
    public int getIntValue(String moduleName, String key, int defaultValue) {
        // Returns defaultValue when the key is absent. A key stored under another type, such as a
        // float read here as an int, makes SharedPreferences throw ClassCastException, so each key
        // must keep one type across loads and stores.
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    @Override
    public void setIntValue(String moduleName, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        // commit writes to disk on the calling thread, so a full onstore across many attributes
        // performs one blocking write per value.
        pref.edit().putInt(key, value).commit();
    }

    @Override
    public float getFloatValue(String moduleName, String key, float defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return pref.getFloat(key, defaultValue);
    }

    @Override
    public void setFloatValue(String moduleName, String key, float value) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        pref.edit().putFloat(key, value).commit();
    }

    @Override
    public long getLongValue(String moduleName, String key, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return pref.getLong(key, defaultValue);
    }

    @Override
    public void setLongValue(String moduleName, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        pref.edit().putLong(key, value).commit();
    }

    @Override
    public boolean getBooleanValue(String moduleName, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    @Override
    public void setBooleanValue(String moduleName, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        pref.edit().putBoolean(key, value).commit();
    }

    @Override
    public String getString(String moduleName, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    @Override
    public void setString(String moduleName, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        // Passing null to putString removes the key, so the next getString returns its default.
        pref.edit().putString(key, value).commit();
    }
}
