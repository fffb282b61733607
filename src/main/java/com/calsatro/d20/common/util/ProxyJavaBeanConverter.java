/*
 * An XStream converter that writes an object as one child node per non-null serializable property,
 * as reported by BeanProvider. Each node carries an attribute naming the value's runtime class. On
 * reading, it reuses XStream's current object or asks BeanProvider for a new instance, then
 * decodes every child node. Only properties the class defines are written back. Types under
 * java.awt are refused, and everything else is accepted if BeanProvider can instantiate it.
 */
package com.calsatro.d20.common.util;

import com.thoughtworks.xstream.alias.ClassMapper;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.apache.log4j.Logger;

/**
 * Converts a java bean by visiting its serializable properties.
 */
public class ProxyJavaBeanConverter implements Converter {

	private final ClassMapper classMapper;

	/**
	 * Must be the same attribute name when writing and reading, since resolveType looks for it to
	 * choose each property's class.
	 */
	private final String classAttributeName;

	private final BeanProvider beanProvider;

	public ProxyJavaBeanConverter(ClassMapper classMapper, String attributeNameForType) {
		this.classMapper = classMapper;
		this.classAttributeName = attributeNameForType;
		this.beanProvider = new BeanProvider();
	}
	
	private static final Logger LOG = Logger.getLogger(ProxyJavaBeanConverter.class);

	/**
	 * java.awt types are rejected by name prefix before BeanProvider is asked.
	 */
	public boolean canConvert(Class type) {
		if(type.getName().startsWith("java.awt."))
			return false;
		return canConvert(type, false);
	}

	/**
	 * Inner classes, detected by a "$" in the name, are only logged. The result comes from
	 * canInstantiate alone.
	 */
	private boolean canConvert(Class type, boolean strict) {
		
		String typeName = type.getName();
		boolean isThisTypeAnInnerClas = typeName.indexOf("$")>=0;
		if (isThisTypeAnInnerClas) {
			LOG.trace(typeName+" is an inner class.");
		}
		
		
		boolean canConvert = beanProvider.canInstantiate(type);
		if(!canConvert) {
			LOG.warn(typeName+" cannot be converted using the Proxy JavaBean converter");
		} else {
			LOG.trace("Can convert " + typeName);
		}
		return canConvert;
	}

	public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		this.beanProvider.visitSerializableProperties(source, new BeanProvider.Visitor() {

			// Null properties write no node at all. On reading, such a property keeps whatever
			// value newInstance gave it.
			public void visit(String propertyName, Class type, Object value) {
				if (value!= null) {
					marshalProperty(propertyName, type, value);
				}
			}

			// The node name is the member name mapped through the ClassMapper. The class attribute
			// records the value's actual class rather than the declared type, so subclasses
			// survive a round trip.
			private void marshalProperty(String nodeName, Class type, Object value) {
				writer.startNode(classMapper.serializedMember(source.getClass(), nodeName));
				Class valueType = value.getClass();
				classMapper.defaultImplementationOf(type);
				writer.addAttribute(classAttributeName, classMapper.serializedClass(valueType));
				context.convertAnother(value);
				writer.endNode();
			}
		});
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Object result = getOrCreateObject(context);

		String canonicalName = result.getClass().getName();
		LOG.trace("Unmarshalling " + canonicalName);
		// moveDown and moveUp must stay paired for each child, or the reader loses its position
		// for the following nodes.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String fieldName = classMapper.realMember(result.getClass(), reader.getNodeName());

			boolean propertyDefinedInClass = beanProvider.propertyDefinedInClass(fieldName, result.getClass());
			Class type = resolveType(reader, result, fieldName);
			// The value is decoded even when the class lacks the property. In that case it is then
			// dropped rather than written.
			Object value = context.convertAnother(result, type);
			if (propertyDefinedInClass) {
				beanProvider.writeProperty(result, fieldName, value);
			}
			reader.moveUp();
		}
		LOG.trace(canonicalName + " is not a proxy, returning.");
		return result;
	}

	private Object getOrCreateObject(UnmarshallingContext context) {
		Object currentObject = context.currentObject();
		if (currentObject == null) {
			currentObject = beanProvider.newInstance(context.getRequiredType());
		}
		return currentObject;
	}

	/**
	 * An explicit class attribute wins. Otherwise the property's declared type, mapped to its
	 * default implementation, is used.
	 */
	private Class resolveType(HierarchicalStreamReader reader, Object result, String fieldName) {
		String classAttribute = reader.getAttribute(classAttributeName);
		if (classAttribute != null) {
			return classMapper.realClass(classAttribute);
		} else {
			Class type = beanProvider.getPropertyType(result, fieldName);
			return classMapper.defaultImplementationOf(type);
		}
	}

	public static class DuplicateFieldException extends ConversionException {

		public DuplicateFieldException(String msg) {
			super(msg);
		}
	}

}
