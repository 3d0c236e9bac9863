package com.caltetor.pcassist;

import com.caltetor.pcassist.activity.MainActivity;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static fields from one test to the next: this puts the screens'
 * state back to that of a new process.
 */
public class TestSupport {

	static void setStatic(Class<?> owner, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void resetScreens() {
		setStatic(MainActivity.class, "currentFragmentName", null);
		setStatic(MainActivity.class, "firstPageState", 0);
		setStatic(MainActivity.class, "isInFront", false);
	}
}
