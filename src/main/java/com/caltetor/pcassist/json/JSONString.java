/*
 * Lets a type supply its own JSON text through toJSONString.
 */
package com.caltetor.pcassist.json;

public interface JSONString {
    public String toJSONString();
}
