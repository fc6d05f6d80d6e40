package com.common.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection on a class's static fields, by chained calls: {@code vwyOo(className)} takes the
 * class, {@code Dyrx(field)} a field of it, {@code hUt()} reads that field and
 * {@code ueTu(field, value)} sets a field, final or not.
 */
public class ReflectUtils {
    private final Class<?> type;
    private Field field;

    private ReflectUtils(Class<?> type) {
        this.type = type;
    }

    public static ReflectUtils vwyOo(String className) throws ClassNotFoundException {
        return new ReflectUtils(Class.forName(className));
    }

    public ReflectUtils Dyrx(String fieldName) throws NoSuchFieldException {
        field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T hUt() throws IllegalAccessException {
        return (T) field.get(null);
    }

    public void ueTu(String fieldName, Object value) throws ReflectiveOperationException {
        Field target = type.getDeclaredField(fieldName);
        target.setAccessible(true);
        if (Modifier.isFinal(target.getModifiers())) {
            Field modifiers = Field.class.getDeclaredField("accessFlags");
            modifiers.setAccessible(true);
            modifiers.setInt(target, target.getModifiers() & ~Modifier.FINAL);
        }
        target.set(null, value);
    }
}
