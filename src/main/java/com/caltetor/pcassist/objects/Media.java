/*
 * Contract for media files that expose a size, name and path.
 */
package com.caltetor.pcassist.objects;

//定义了所有多媒体体文件数据结构必须具有的方法
public interface Media {   
	public long getSize();
	public String getName();
	public String getPath();
}
