/*
 * Wraps one Class found by name. field() stores a Field on the instance for get() to read, while
 * set() looks up its own field and ignores the stored one. Fields are read and written with a null
 * receiver, so only static fields work.
 */
package com.common.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection on a class's static fields, by chained calls: {@code ofClass(className)} takes the
 * class, {@code field(field)} a field of it, {@code get()} reads that field and
 * {@code set(field, value)} sets a field, final or not.
 */
public class ReflectUtils {
    private final Class<?> type;
    private Field field;

    private ReflectUtils(Class<?> type) {
        this.type = type;
    }

    public static ReflectUtils ofClass(String className) throws ClassNotFoundException {
        return new ReflectUtils(Class.forName(className));
    }

    public ReflectUtils field(String fieldName) throws NoSuchFieldException {
        field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get() throws IllegalAccessException {
        // Needs field() to be called first; otherwise field is null and this throws
        // NullPointerException.
        return (T) field.get(null);
    }

    public void set(String fieldName, Object value) throws ReflectiveOperationException {
        Field target = type.getDeclaredField(fieldName);
        target.setAccessible(true);
        if (Modifier.isFinal(target.getModifiers())) {
            Field modifiers = Field.class.getDeclaredField("accessFlags");
            modifiers.setAccessible(true);
            // Clears FINAL in the field's accessFlags through reflection on Field itself, so that
            // the set below does not fail as a write to a final field.
            modifiers.setInt(target, target.getModifiers() & ~Modifier.FINAL);
        }
        target.set(null, value);
    }
}
