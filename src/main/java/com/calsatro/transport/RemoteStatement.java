package com.calsatro.transport;

import java.io.Serializable;

/**
 * Describes a method call on a proxied object: method name, parameter types and arguments.
 */
public class RemoteStatement implements Serializable {
	private String methodName;
	private Class[] paramTypes;

	/**
	 * Arguments to be passed into the invoked method.
	 */
	private Object[] params;

	public RemoteStatement(String methodName, Class[] classes, Object[] objects) {
		this.methodName = methodName;
		paramTypes = classes;
		params = objects;
	}


	private static String simpleName(Class cl) {
		String packagedName = cl.getName();
		int i = packagedName.lastIndexOf('.');
		if (i == -1)
			return packagedName;

		return packagedName.substring(i + 1);
	}


	public String toString() {
		StringBuffer buf = new StringBuffer(methodName);

		buf.append("(");
		int count = paramTypes.length;
		for (int i = 0; i < count; ++i) {
			buf.append(simpleName(paramTypes[i]));
			if (i < count - 1)
				buf.append(", ");
		}
		buf.append(")");

		return new String(buf);
	}


	public String getMethodName() {
		return methodName;
	}


	public Class[] getParamTypes() {
		return paramTypes;
	}


	public Object[] getParams() {
		return params;
	}
}
