package com.brightcove.player.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * {@hide}
 */
public class ReflectionUtil {

    /**
     * Index 0 is this method's own frame and index 1 the method that called it, so index 2 is the
     * caller of that method, which must carry the annotation.
     */
    private static final int CALLER_POSITION = 2;

    private ReflectionUtil() {
    }

    /**
     * Sets a public field of the given object by name.
     * @param target the object whose field is set.
     * @param fieldName the name of the public field.
     * @param value the value to set.
     * @return true if the field was set, false on any failure.
     */
    public static boolean setField(@NonNull Object target, @NonNull String fieldName, @Nullable Object value) {
        try {
            // getField finds only public fields, inherited ones included; a private or missing
            // field throws and the method returns false.
            Field field = target.getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
            return true;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * This reads the stack trace two levels up, looks at the caller's method and ensure the annotation
     * is present. If the annotation cannot be found (or there is a failure along the way due
     * to an error or security violation), we throw an UnsupportedOperationException.
     * We then display the exception message to the developer so they can see what needs to be done.
     * @param annotation the annotation class we are looking to see of the caller's method has.
     * @param message the message to show on a fail, telling the developer what to do next.
     * @throws UnsupportedOperationException
     */
    public static void assertCallerAnnotation(Class<? extends Annotation> annotation, String message) {
        try {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            // A stack shorter than three frames skips the check and falls through to the
            // exception.
            if (stackTraceElements.length > CALLER_POSITION) {
                StackTraceElement callerElement = stackTraceElements[CALLER_POSITION];

                String callingClassName = callerElement.getClassName();
                String callingMethodName = callerElement.getMethodName();

                Class<?> caller = Class.forName(callingClassName);
                Method[] declaredMethods = caller.getDeclaredMethods();
                for (Method method : declaredMethods) {
                    String methodName = method.getName();

                    // Methods are matched by name only, so any overload of that name in the
                    // calling class that has the annotation is enough to pass.
                    if (callingMethodName.equals(methodName)) {
                        if (method.getAnnotation(annotation) != null) {
                            return;
                        }
                    }
                }

            }
        } catch (SecurityException | ClassNotFoundException e) {
            // ignore
        }
        throw new UnsupportedOperationException(message);
    }
}
