/*
 * Stand-in for icepick's runtime (not served by any registry). saveInstanceState/restoreInstanceState
 * use the target's generated "$$Icepick" injector (of its class or nearest superclass that has one);
 * a class with none gets its @State fields (its own and its superclasses') saved by reflection,
 * under the same "Class$$Icepick.field" keys.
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
        Injector.Object<T> injector = injectorFor(target.getClass());
        if (injector != null) {
            injector.save(target, state);
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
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
        Injector.Object<T> injector = injectorFor(target.getClass());
        if (injector != null) {
            injector.restore(target, state);
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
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
    private static <T> Injector.Object<T> injectorFor(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return (Injector.Object<T>) Class.forName(c.getName() + "$$Icepick", true, c.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // no generated injector for this class: look at its superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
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
