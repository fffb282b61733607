/*
 * Holds, for one remote method name, the reflected method, the bridge object it is invoked on and
 * the roles allowed to call it. The dispatcher creates one per name, calls merge for each further
 * config exposing that name, then calls finalizeRoles once, and afterwards uses checkMethodAccess
 * for each request.
 */
package com.calsatro.transport2.common;

import com.lorbenix.common.exception.InvalidStateException;
import com.calsatro.transport2.common.exceptions.AuthorizationException;

import java.lang.reflect.Method;
import java.util.Arrays;

import javolution.util.FastComparator;
import javolution.util.FastSet;

public class BridgeMethodMapping {
	private Method _method;
	private Object _bridge;
	private FastSet _roles;
	/**
	 * Set by finalizeRoles when exactly one role exists; _roles is then emptied and this string is
	 * used instead.
	 */
	private String _singleRole;

	public BridgeMethodMapping(Method method, Object bridge, String role) {
		_method = method;
		_bridge = bridge;
		_roles = new FastSet().setValueComparator(FastComparator.STRING);
		addRole(role);
	}

	private void addRole(String role) {
		// Interned so allowsRole can compare a single role by identity; the set keeps a role added
		// twice only once.
		_roles.add(role.intern());
	}

	protected void finalizeRoles() {
		if (_roles.size() == 1) {
			// The entry after the head sentinel is the only element when the size is 1.
			_singleRole = ((String) _roles.valueOf(_roles.head().getNext()))
					.intern();
			_roles.clear();
		} else
			_singleRole = null;
	}

	protected Object getBridge() {
		return _bridge;
	}

	// Roles are merged only when both the bridge and the parameter types match.
	protected void merge(Method otherMethod, Object otherBridge,
			String otherRole) {
		Class[] params = _method.getParameterTypes();
		Class[] otherPrams = otherMethod.getParameterTypes();
		// True when the bridges are different objects. paramMismatch is likewise true when the
		// parameter types differ.
		boolean bridgeMismatch = _bridge != otherBridge;
		boolean paramMismatch = !Arrays.equals(params, otherPrams);
		if ((bridgeMismatch) || (paramMismatch)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Invalid duplicate method '");
			buf.append(otherMethod.getName());
			buf.append("' detected. Reason: ");

			if (paramMismatch) {
				buf.append("param mismatch");
			}
			if (bridgeMismatch) {
				if (paramMismatch) {
					buf.append('&');
				}
				buf.append("bridge mismatch");
			}

			buf.append(". Params (");
			int j;
			for (j = 0; j < params.length; j++) {
				buf.append(params[j].getName());
				if (j < params.length - 1)
					buf.append(", ");
			}
			buf.append(") on bridge: ").append(_bridge.getClass().toString());
			buf.append("  conflict with Params (");
			for (j = 0; j < otherPrams.length; j++) {
				buf.append(otherPrams[j].getName());
				if (j < otherPrams.length - 1)
					buf.append(", ");
			}
			buf.append(") on bridge: ").append(otherBridge.getClass().toString());
			throw new InvalidStateException(buf.toString());
		}
		addRole(otherRole);
	}

	private boolean allowsRole(String role) {
		if (_singleRole == null) {
			return _roles.contains(role);
		}
		// Identity comparison works because stored roles are interned and the string literal
		// passed in by checkMethodAccess is interned by the language.
		return _singleRole == role;
	}

	protected Method checkMethodAccess(AbstractDispatcher dispatcher)
			throws AuthorizationException {
		// Anonymous access returns the method without asking the dispatcher for any role check.
		if (allowsRole("ROLE_ANONYMOUS"))
			return _method;
		if (_singleRole == null)
			dispatcher.checkRoleAccess(_roles);
		else
			dispatcher.checkRoleAccess(_singleRole);
		return _method;
	}
}
