/*
 * Stand-in for icepick's runtime (not served by any registry). saveInstanceState/restoreInstanceState
 * walk the target's classes from its own up: a class with a generated "$$Icepick" injector hands
 * itself and its superclasses to it; a class without one has its own @State fields saved by
 * reflection, under the same "Class$$Icepick.field" keys, and the walk goes on to its superclass.
 */
package icepick;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

public final class Icepick {

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Injector.Object<T> injector = injectorOf(c);
            if (injector != null) {
                injector.save(target, state);
                return;
            }
            Injector.Helper helper = helperFor(c);
            for (Field field : stateFields(c)) {
                try {
                    helper.put(state, field.getName(), field.get(target));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (state == null) return;
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Injector.Object<T> injector = injectorOf(c);
            if (injector != null) {
                injector.restore(target, state);
                return;
            }
            Injector.Helper helper = helperFor(c);
            for (Field field : stateFields(c)) {
                Object value = helper.get(state, field.getName());
                if (value == null && field.getType().isPrimitive()) continue;
                try {
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorOf(Class<?> c) {
        try {
            return (Injector.Object<T>) Class.forName(c.getName() + "$$Icepick", true, c.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null; // no generated injector for this class
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Injector.Helper helperFor(Class<?> c) {
        return new Injector.Helper(c.getName() + "$$Icepick.", Collections.emptyMap());
    }

    private static java.util.List<Field> stateFields(Class<?> c) {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field field : c.getDeclaredFields()) {
            if (field.isAnnotationPresent(State.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
