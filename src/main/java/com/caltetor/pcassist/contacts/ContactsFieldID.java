/*
 * Declares distinct integer codes, one for each kind of contact field such as name, phone, email,
 * address, group, photo and event. The values run from 0x0000 to 0x0010, and 0x000e is not
 * assigned.
 */
package com.caltetor.pcassist.contacts;

public class ContactsFieldID {
	public static final int contactID 			= 0x0000;
	public static final int contactName			 	= 0x0001;
	public static final int contactPhone 			= 0x0002;
	public static final int contactEmail 			= 0x0003;
	public static final int contactAddress 			= 0x0004;
	public static final int contactNote 			= 0x0005;
	public static final int contactIM 			= 0x0006;
	public static final int contactOrganizations 			= 0x0007;
	public static final int contactWebsite 			= 0x0008;
	public static final int contactNameInfo 			= 0x0009;
	public static final int contactGroup 			= 0x000a;
	public static final int contactHasPhoto 			= 0x000b;
	public static final int contactPhoto 			= 0x000c;
	public static final int contactRawID 			= 0x000d;
	public static final int contactBaseInfo 			= 0x000f;
	public static final int contactEvent 			= 0x0010;

}
