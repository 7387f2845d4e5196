/*
 * Reads and writes a field by name through reflection, so private fields declared in any
 * superclass can be reached. Both accessors share one lookup that walks from the object's class
 * upward and makes the field accessible before use. A name that is absent from the whole chain
 * raises NoSuchFieldException.
 */
package com.belnevel.symphony;

import java.lang.reflect.Field;

/**
 * Reads and writes a declared field of the object's class or of one of its superclasses.
 */
public class ReflectionHelper {

    public static Object getField(Object object, String name) throws NoSuchFieldException, IllegalAccessException {
        return findField(object, name).get(object);
    }

    public static void setField(Object object, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        findField(object, name).set(object, value);
    }

    private static Field findField(Object object, String name) throws NoSuchFieldException {
        // The first match wins, so a subclass field hides a superclass field of the same name.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Try the superclass
            }
        }

        throw new NoSuchFieldException(name);
    }
}
