/*
 * A phone number paired with an int type code.
 */
package com.caltetor.pcassist.objects;

public class NumberInfo {
	public String number;
	public int type;
	public NumberInfo(String number,int type){
		this.number = number;
		this.type = type;		
	}
}
