/*
 * Key-value store used by the attribute classes, where each value is found by module name and key.
 * Each getter takes a fallback, and the callers here pass their built-in defaults, such as 2f for
 * widths.
 */
package com.bririzo.ui.attribute;

public interface IAttributeDataFether {

    int getIntValue(String moduleName, String attrKey, int defaultValue);

    void setIntValue(String moduleName, String attrKey, int value);

    float getFloatValue(String moduleName, String attrKey, float defaultValue);

    void setFloatValue(String moduleName, String attrKey, float value);

    long getLongValue(String moduleName, String attrKey, long defaultValue);

    void setLongValue(String moduleName, String attrKey, long value);

    boolean getBooleanValue(String moduleName, String attrKey, boolean defaultValue);

    void setBooleanValue(String moduleName, String attrKey, boolean value);

    String getString(String moduleName, String attrKey, String defaultValue);

    void setString(String moduleName, String attrKey, String value);
}
