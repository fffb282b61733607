package com.calsatro.d20.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The running app and the rules in force, for code that has no other way to reach them. A rule
 * is named by its path, "Rules.Group.NAME", and is looked up among the nested classes of
 * D20Rules: "Rules.Spell.MAX_SPELL_LEVEL" is D20Rules.Spell.MAX_SPELL_LEVEL. A rule that the rules
 * in force do not define raises an exception, so callers fall back to their own defaults.
 */
public final class Rules {
	private static final String PREFIX = "Rules.";
	private static final Rules INSTANCE = new Rules();

	private Rules() {
	}

	public static Rules getInstance() {
		return INSTANCE;
	}

	/**
	 * The app last started in this process; null before any.
	 */
	public AbstractApp getAbstractApp() {
		return AbstractApp.peekInstance();
	}

	/**
	 * The value of the static field the path names; primitive values come boxed.
	 */
	public Object getFieldValue(String path) throws ReflectiveOperationException {
		String[] parts = split(path);
		Field field = Class.forName(parts[0]).getField(parts[1]);
		if (!Modifier.isStatic(field.getModifiers()))
			throw new NoSuchFieldException(path);
		return field.get(null);
	}

	/**
	 * Calls the static method the path names with the arguments (boxed where the method takes
	 * primitives), and returns its result.
	 */
	public Object invokeMethod(String path, Object... args) throws ReflectiveOperationException {
		String[] parts = split(path);
		for (Method method : Class.forName(parts[0]).getMethods()) {
			if (method.getName().equals(parts[1]) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(null, args);
				} catch (IllegalArgumentException wrongTypes) {
					// an overload with other parameter types may fit
				}
			}
		}
		throw new NoSuchMethodException(path);
	}

	/**
	 * "Rules.Spell.MAX_SPELL_LEVEL" gives the class name of D20Rules.Spell and "MAX_SPELL_LEVEL".
	 */
	private static String[] split(String path) throws ClassNotFoundException {
		int last = path.lastIndexOf('.');
		if (!path.startsWith(PREFIX) || last < PREFIX.length())
			throw new ClassNotFoundException("Not a rules path: " + path);
		String group = path.substring(PREFIX.length(), last).replace('.', '$');
		return new String[] { D20Rules.class.getName() + '$' + group, path.substring(last + 1) };
	}
}
