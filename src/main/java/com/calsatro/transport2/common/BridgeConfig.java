package com.calsatro.transport2.common;

/**
 * One interface whose methods a dispatcher serves, the object that runs them, and the role a
 * caller needs for them ("ROLE_ANONYMOUS" lets every caller in).
 */
public class BridgeConfig {
	private final String role;
	private final Object bridge;
	private final Class iface;

	public BridgeConfig(String role, Object bridge, Class iface) {
		this.role = role;
		this.bridge = bridge;
		this.iface = iface;
	}

	public String getRole() {
		return role;
	}

	public Object getBridge() {
		return bridge;
	}

	public Class getInterface() {
		return iface;
	}
}
