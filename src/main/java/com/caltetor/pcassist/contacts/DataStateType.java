/*
 * Integer states that the item classes check to choose an insert, update or delete, with -1
 * meaning no change.
 */
package com.caltetor.pcassist.contacts;

public class DataStateType {
	//无变化
	public static final int NoChanaged = -1;
	//新建
	public static final int New = 0;
	//删除
	public static final int Delete = 1;
	//更新
	public static final int Update = 2;
}
