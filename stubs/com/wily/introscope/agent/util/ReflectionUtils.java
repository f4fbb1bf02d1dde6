/* Stand-in for the APM agent's API (the host program can't be had here): reflective calls and field reads. */
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** Calls the public method (own or inherited) of that name and parameter types on the object. */
	public static Object invokeMethodOnObject(Object target, String methodName, Class<?>[] parameterTypes,
			Object[] arguments) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return target.getClass().getMethod(methodName, parameterTypes).invoke(target, arguments);
	}

	/** Reads a field, private or not, declared on exactly the given class. */
	public static Object getFieldValueOfObject(Class<?> declaringClass, Object target, String fieldName)
			throws Exception {
		Field field = declaringClass.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(target);
	}
}
