package com.calsatro.common.util.net;

import java.io.Serializable;

/**
 * One header of an HTTP request or response. Names compare without regard to case, as HTTP has
 * it.
 */
public class HTTPHeader implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _name;
	private final String _value;

	public HTTPHeader(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	public boolean matchesName(String name) {
		return _name.equalsIgnoreCase(name);
	}

	public StringBuilder appendTo(StringBuilder buf) {
		return buf.append(_name).append(": ").append(_value);
	}

	public String toString() {
		return appendTo(new StringBuilder()).toString();
	}
}
