/*
 * JSONWriter collecting output into a StringWriter.
 */
package com.soldanex.json;

import org.json.JSONWriter;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
	public JSONStringer() {
        super(new StringWriter());
    }
	
	public String toString() {
        // Returns the text only once mode is 'd'; otherwise null.
        return mode == 'd' ? writer.toString() : null;
    }
}
