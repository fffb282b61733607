package com.calsatro.transport2.client;

import com.calsatro.d20server.client.ServerLocatorImpl;

import java.security.PublicKey;

/**
 * How a TransportClient reaches and talks to its server: where the server is, the stub that
 * calls it, the object and interface that answer the server's calls back, and the server's public
 * key, with which the client hands over the master secret that seals secure calls.
 */
public class ClientConfig {
	private final String clientVersion;
	private ServerLocatorImpl serverLocator;
	private BaseServerStub serverStub;
	private Class serverCallbackInterface;
	private Object serverCallbackBridge;
	private PublicKey serverPublicKey;
	private boolean defaultMethodSecurity;

	public ClientConfig(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public ServerLocatorImpl getServerLocator() {
		return serverLocator;
	}

	public void setServerLocator(ServerLocatorImpl serverLocator) {
		this.serverLocator = serverLocator;
	}

	public BaseServerStub getServerStub() {
		return serverStub;
	}

	public void setServerStub(BaseServerStub serverStub) {
		this.serverStub = serverStub;
	}

	public Class getServerCallbackInterface() {
		return serverCallbackInterface;
	}

	/**
	 * @param serverCallbackInterface the methods the server may call on the callback bridge
	 */
	public void setServerCallbackInterface(Class serverCallbackInterface) {
		this.serverCallbackInterface = serverCallbackInterface;
	}

	public Object getServerCallbackBridge() {
		return serverCallbackBridge;
	}

	public void setServerCallbackBridge(Object serverCallbackBridge) {
		this.serverCallbackBridge = serverCallbackBridge;
	}

	public PublicKey getServerPublicKey() {
		return serverPublicKey;
	}

	public void setServerPublicKey(PublicKey serverPublicKey) {
		this.serverPublicKey = serverPublicKey;
	}

	public boolean isDefaultMethodSecurity() {
		return defaultMethodSecurity;
	}

	/**
	 * @param secure whether the stub's calls are sealed with the master secret
	 */
	public void setDefaultMethodSecurity(boolean secure) {
		this.defaultMethodSecurity = secure;
	}
}
