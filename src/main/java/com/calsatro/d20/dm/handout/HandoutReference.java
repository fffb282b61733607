/*
 * Deprecated stored-object reference to a handout. It holds a name, location, module, file type,
 * save flag and a list of names the handout is shared with. It can be built from a file, or filled
 * from another HandoutReference kept as its stored object through syncWithTemplate. URL, IMG and
 * PDF are the file-type strings.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@Deprecated
public class HandoutReference extends StoredObjectRef {
    private String _name;

    private String _location;

    private String _module;

    private boolean _allowSave = false;

    private ArrayList<String> _shareList;

    private String _fileType;

    public static final String URL = "url";

    public static final String IMG = "image";

    public static final String PDF = "pdf";

    public HandoutReference() {
        _name = "";
        _location = "";
        _module = "";
        _allowSave = false;
        _shareList = new ArrayList<String>();
        _fileType = "";
    }

    public HandoutReference(File filename) {
        super();

        // The location is the file's path as given and the name is its last component; for
        // example, docs/map.png gives the name map.png.
        setLocation(filename.getPath());
        setName(filename.getName());
    }

    public boolean allowSave() {
        return _allowSave;
    }

    public void allowSave(boolean asv) {
        _allowSave = asv;
    }

    public void addShare(String name) {
        _shareList.add(name);
    }

    /**
     * ArrayList.remove drops only the first match, so a name added twice is still shared after one
     * removal.
     */
    public void removeShare(String name) {
        _shareList.remove(name);
    }

    public boolean isSharedWith(String name) {
        if (_shareList.contains(name))
            return true;
        else
            return false;
    }

    public void updateShareList(ArrayList<String> list) {
        // Keeps the caller's list itself, so later changes to that list change this reference's
        // sharing; getShareList likewise returns the live list.
        _shareList = list;
    }

    public ArrayList<String> getShareList() {
        return _shareList;
    }

    public void setModule(String module) {
        _module = module;
    }

    public String getModule() {
        return _module;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setLocation(String location) {
        _location = location;
    }

    public String getLocation() {
        return _location;
    }

    public void setFileType(String type) {
        _fileType = type;
    }

    public String getFileType() {
        return _fileType;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Copies the stored object and the name, location, file type and module, but leaves the save
     * flag and share list as they are.
     */
    public void assignTemplate(HandoutReference handout) {
        super.assignObject(handout);
        this.setName(handout.getName());
        this.setLocation(handout.getLocation());
        this.setFileType(handout.getFileType());
        this.setModule(handout.getModule());
    }

    public void syncWithTemplate() throws IOException, XMLException {
        // Loads the stored object, which must be a HandoutReference, and copies its fields onto
        // this one; load errors come back as IOException or XMLException.
        assignTemplate((HandoutReference) accessObject());
    }

}
