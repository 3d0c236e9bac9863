/*
 * Distinct integer codes for a group's id, title and deleted fields.
 */
package com.caltetor.pcassist.contacts;

public class GroupField {
    public static final int _ID = 0;
    public static final int Title = 1;
    public static final int Deleted = 2;
}
