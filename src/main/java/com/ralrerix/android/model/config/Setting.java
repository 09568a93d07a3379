package com.ralrerix.android.model.config;

/**
 * One named value inside a settings collection.
 */
public interface Setting<T> {

    T getValue();

    void setValue(T newValue);

    boolean hasValue();
}
