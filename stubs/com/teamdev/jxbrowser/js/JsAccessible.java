/*
 * Stand-in for JxBrowser's JsAccessible (JxBrowser is not to be had): marks a class whose public
 * members page scripts may use. WebView lets scripts use public members anyway.
 */
package com.teamdev.jxbrowser.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface JsAccessible {
}
