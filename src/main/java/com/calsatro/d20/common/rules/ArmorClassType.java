/*
 * Serializable value pairing an armor class type's name with its index; the JxBrowser annotation
 * exposes it to JavaScript.
 */
package com.calsatro.d20.common.rules;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.io.Serializable;

@JsAccessible
public class ArmorClassType  implements Serializable {

    private String _name;
    private Integer _index;

    public ArmorClassType(String name, Integer index) {
        _name = name;
        _index = index;
    }

}
