/*
 * Serializable holder for three optional parts: a manifest string, an ID-to-owner map and key
 * credentials, each stored with an MD5 string. Each setter replaces a part and its MD5 together.
 * The has methods test only whether the part itself is non-null.
 */
package com.calsatro.res;

import java.io.Serializable;
import java.util.Map;

public class ManifestData implements Serializable {
	private String _manifest;
	private String _manifestMD5;
	private Map<Short, String> _ownership;
	private String _ownershipMD5;
	private EncryptedEntityKeyCredentials _credentials;
	private String _credentialsMD5;

	public boolean hasManifest() {
		return (_manifest != null);
	}

	public boolean hasCredentials() {
		return (_credentials != null);
	}

	public boolean hasOwnership() {
		return (_ownership != null);
	}

	public String getManifest() {
		return _manifest;
	}

	public String getManifestMD5() {
		return _manifestMD5;
	}

	public Map<Short, String> getOwnership() {
		return _ownership;
	}

	public String getOwnershipMD5() {
		return _ownershipMD5;
	}

	public EncryptedEntityKeyCredentials getCredentials() {
		return _credentials;
	}

	public String getCredentialsMD5() {
		return _credentialsMD5;
	}

	/**
	 * Passing null as the manifest makes hasManifest false, while the MD5 is still stored as
	 * given.
	 */
	public void setManifest(String manifest, String md5) {
		this._manifest = manifest;
		this._manifestMD5 = md5;
	}

	public void setOwnership(Map<Short, String> ownership, String md5) {
		this._ownership = ownership;
		this._ownershipMD5 = md5;
	}

	public void setCredentials(EncryptedEntityKeyCredentials creds, String md5) {
		this._credentials = creds;
		this._credentialsMD5 = md5;
	}
}
