/*
 * Generic holder that bundles three values of any types in public, mutable fields.
 */
package com.caltetor.pcassist.objects;

public class KeyValue<First,Second,Third>{
	public First first;
	public Second second;
	public Third third;
	public KeyValue(First first, Second second,Third third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
