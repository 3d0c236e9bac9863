package com.caltetor.pcassist.common;

public class Constants {
	/**
	 * Separates the values of one text field on the wire.
	 */
	public static final String FieldSplit = "<%_sep_%>";

	/**
	 * Columns of an SMS row, in the order DeviceSmsManager writes them.
	 */
	public static final String[] SMS_PROJECTION = new String[] { "_id", "address", "date", "read",
			"status", "type", "body", "person", "thread_id" };

	/**
	 * The same columns plus a last slot that DeviceSmsManager fills with the phone's SIM column.
	 */
	public static final String[] SMS_PROJECTION_GEMINI = new String[] { "_id", "address", "date",
			"read", "status", "type", "body", "person", "thread_id", "" };
}
