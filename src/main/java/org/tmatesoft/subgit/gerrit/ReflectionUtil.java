package org.tmatesoft.subgit.gerrit;

import java.lang.reflect.Field;
import java.util.Arrays;

public class ReflectionUtil {

    /**
     * Sets the first field of the given names found on the target's class or its superclasses;
     * throws when none exists.
     */
    public static void setField(Object target, Object value, String... names) {
        for (Class cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = cls.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(target, value);
                    return;
                } catch (NoSuchFieldException e) {
                    // try the next name
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Failed to set field '" + name + "' of " + cls, e);
                }
            }
        }
        throw new IllegalStateException("None of the fields " + Arrays.toString(names) + " found in " + target.getClass());
    }
}
