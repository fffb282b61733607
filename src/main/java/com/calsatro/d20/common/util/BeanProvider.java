/*
 * Gives an XML converter reflective access to JavaBean properties. It creates objects through a
 * no-argument constructor, walks properties that are both readable and writable through a Visitor
 * callback, and sets or types single properties by name. Each lookup runs the Introspector afresh
 * on the class, and name lookups scan the descriptors in order. Every reflective failure is
 * rethrown as XStream's ObjectAccessException, naming the class and the property.
 */
package com.calsatro.d20.common.util;

import com.thoughtworks.xstream.converters.reflection.ObjectAccessException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * Reads and writes the bean properties of objects for XML conversion. A serializable property is
 * one with both a getter and a setter.
 */
public class BeanProvider {

	/**
	 * Receives each property's name, its declared type and the value its getter returned, which
	 * may be null.
	 */
	public interface Visitor {
		void visit(String propertyName, Class type, Object value);
	}

	public boolean canInstantiate(Class type) {
		// Interfaces and abstract classes cannot be instantiated even when they declare a
		// no-argument constructor.
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers()))
			return false;
		try {
			// A constructor of any visibility counts, since newInstance makes it accessible before
			// calling it.
			type.getDeclaredConstructor();
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public Object newInstance(Class type) {
		try {
			Constructor constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new ObjectAccessException("Cannot construct " + type.getName(), e);
		}
	}

	/**
	 * Visits the properties in the order the bean introspector gives them (by name).
	 */
	public void visitSerializableProperties(Object object, Visitor visitor) {
		for (PropertyDescriptor property : describe(object.getClass())) {
			if (!isSerializable(property))
				continue;
			try {
				// A getter that throws ends the whole walk: its exception is wrapped, and later
				// properties are not visited.
				Object value = property.getReadMethod().invoke(object);
				visitor.visit(property.getName(), property.getPropertyType(), value);
			} catch (Exception e) {
				throw new ObjectAccessException("Cannot read property " + property.getName() + " of " + object.getClass().getName(), e);
			}
		}
	}

	public void writeProperty(Object object, String propertyName, Object value) {
		PropertyDescriptor property = find(object.getClass(), propertyName);
		// Read-only properties are rejected here, unlike getPropertyType, which accepts any
		// property the introspector finds.
		if (null == property || null == property.getWriteMethod())
			throw new ObjectAccessException("No writable property " + propertyName + " in " + object.getClass().getName());
		try {
			property.getWriteMethod().invoke(object, value);
		} catch (Exception e) {
			throw new ObjectAccessException("Cannot write property " + propertyName + " of " + object.getClass().getName(), e);
		}
	}

	public Class getPropertyType(Object object, String propertyName) {
		PropertyDescriptor property = find(object.getClass(), propertyName);
		if (null == property)
			throw new ObjectAccessException("No property " + propertyName + " in " + object.getClass().getName());
		return property.getPropertyType();
	}

	public boolean propertyDefinedInClass(String propertyName, Class type) {
		PropertyDescriptor property = find(type, propertyName);
		// Read-only and write-only properties count as undefined, which matches what
		// visitSerializableProperties emits.
		return null != property && isSerializable(property);
	}

	private static boolean isSerializable(PropertyDescriptor property) {
		return null != property.getReadMethod() && null != property.getWriteMethod();
	}

	private static PropertyDescriptor find(Class type, String propertyName) {
		for (PropertyDescriptor property : describe(type))
			if (property.getName().equals(propertyName))
				return property;
		return null;
	}

	private static PropertyDescriptor[] describe(Class type) {
		try {
			// Stopping at Object.class leaves out the class property that getClass would otherwise
			// add.
			return Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new ObjectAccessException("Cannot inspect " + type.getName(), e);
		}
	}
}
