/*
 * Minimal contact record with public fields. numberList starts as an empty list, so it is not null
 * after construction.
 */
package com.caltetor.pcassist.objects;

import java.util.ArrayList;
import java.util.List;

public class SimpleContactStruct {
	public int id;
	public String displayName;
	public boolean starred;
	public List<NumberInfo> numberList;
	public String email;
	public SimpleContactStruct(){
		numberList = new ArrayList<NumberInfo>();
	}
}
