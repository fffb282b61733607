/*
 * Serializable handout content with a name, module, filename extension, data type and encrypted
 * flag. The content is kept in one string: binary data is base64-encoded, while a URL is stored as
 * plain text. The type decides which accessor may read it.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.util.CryptUtil;

import java.io.Serializable;

public class HandoutTemplate implements Serializable, CryptUtil.Encryptable {
    private String _name;

    private String _module;

    private String _filenameExtension;

    private String _data = null;

    /**
     * Neither assign method changes the type, so setType must be called separately to mark URL
     * data.
     */
    private DataType _type = DataType.UNKNOWN;

    private boolean _encrypted;

    public HandoutTemplate() {
        _module = "";
        _filenameExtension = null;
        _encrypted = false;
    }

    public void assignRawData(byte[] bytes) {
        // Base64 lets binary data share the same string field as a URL.
        _data = ObjectLibrary.base64EncodeBytes(bytes);
    }

    /**
     * Refuses URL-typed templates. For any other type, including UNKNOWN, it decodes the stored
     * string, or returns null if no data was assigned.
     */
    public byte[] accessRawData() {
        if (_type == DataType.URL)
            throw new UnsupportedOperationException("invalid type, call accessURL");

        if (null == _data)
            return null;

        return ObjectLibrary.base64DecodeString(_data);
    }

    public void assignURL(String url) {
        _data = url;
    }

    public byte[] accessURL() {
        if (_type != DataType.URL)
            throw new UnsupportedOperationException("invalid type, call accessRawData");

        // The URL text is returned as bytes in the platform's default charset.
        return _data.getBytes();
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setModule(String module) {
        _module = module;
    }

    public String getModule() {
        return _module;
    }

    @Deprecated
    public String getData() {
        // Returns the stored string as it is: base64 text or a URL.
        return _data;
    }

    @Deprecated
    public void setData(String data) {
        this._data = data;
    }

    public DataType getType() {
        return _type;
    }

    public void setType(DataType type) {
        this._type = type;
    }

    public String getFilenameExtension() {
        return _filenameExtension;
    }

    public void setFilenameExtension(String filenameExtension) {
        this._filenameExtension = filenameExtension;
    }

    public boolean isEncrypted() {
        return _encrypted;
    }

    public void setEncrypted(boolean ecnrypted) {
        _encrypted = ecnrypted;
    }

    public enum DataType {
        UNKNOWN, URL, IMG, PDF, OTHER
    }
}
