/*
 * Builds JSON in memory with a StringWriter; toString returns the text only when the inherited
 * mode equals 'd', otherwise null.
 */
package com.caltetor.pcassist.json;

import org.json.JSONWriter;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
    public JSONStringer() {
        super(new StringWriter());
    }

    public String toString() {
        return this.mode == 'd' ? this.writer.toString() : null;
    }

}
