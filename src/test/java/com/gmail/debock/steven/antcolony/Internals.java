/*
 * Lets the tests read and write private fields by reflection. find starts at the object's runtime
 * class and walks up the superclasses, so fields declared in GlEffect, such as positions or
 * settings, are found on any subclass. The first class that declares the name wins.
 */
package com.gmail.debock.steven.antcolony;

import java.lang.reflect.Field;

/** Reads and writes the private state that the tests check, through reflection. */
public final class Internals {
    private Internals() {
    }

    private static Field find(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            // The cast is unchecked: a wrong type only fails with a ClassCastException where the
            // caller assigns the result.
            return (T) find(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionErrors, so a misnamed field fails the test
            // directly.
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            find(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
