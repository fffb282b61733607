/*
 * Stored-object reference to a HandoutTemplate that keeps a copy of the template's name and
 * module. assignTemplate stores the template and copies its name, module and encrypted flag.
 * accessTemplate loads the template back off the event thread and wraps any failure in a
 * UserVisibleException.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.d20.common.D20LF;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.control.exception.UserVisibleException;

public final class StoredHandoutReference extends StoredObjectRef<HandoutTemplate> {
    private String _name;

    private String _module;

    public StoredHandoutReference(HandoutTemplate handout) {
        assignTemplate(handout);
    }

    public void assignTemplate(HandoutTemplate handout) {
        super.assignObject(handout);
        this._name = handout.getName();
        // Name and module are copied at assignment, so later changes to the template don't reach
        // this reference.
        this._module = handout.getModule();
        this.setEncrypted(handout.isEncrypted());
    }

    public HandoutTemplate accessTemplate() throws UserVisibleException {
        // Loading must not run on the event thread; this check fails otherwise.
        D20LF.throwIfEventThread();

        try {
            return super.accessObject();
        } catch (Exception e) {
            // The message includes toString, which has the form "name (ID: id)".
            throw new UserVisibleException("Handout not available: " + this, e);
        }
    }

    @Override
    public String toString() {
        return this._name + " (ID: " + accessID() + ")";
    }

    @Deprecated
    public StoredHandoutReference() {
        _name = "";
        _module = "";
    }

    public void setName(String name) {
        // Unlike assignTemplate, which copies whatever the template holds, these setters reject
        // null.
        if (null == name)
            throw new IllegalArgumentException("null name not allowed");

        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setModule(String catagory) {
        if (null == catagory)
            throw new IllegalArgumentException("null catagory not allowed");

        _module = catagory;
    }

    public String getModule() {
        return _module;
    }
}
