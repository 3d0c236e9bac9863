/*
 * Lets an object supply its own JSON text.
 */
package com.soldanex.json;

public interface JSONString {
    String toJSONString();
}
