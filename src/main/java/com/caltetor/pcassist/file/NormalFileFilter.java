/*
 * A FileFilter for listFiles whose accept method returns true for every File it is given.
 */
package com.caltetor.pcassist.file;

import java.io.File;
import java.io.FileFilter;

/**  
 * 该类实现FileFilter接口，过滤掉 . 和 .. 目录
 */
class NormalFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			if (".".equals(file) || "..".equals(file)) {
				return false;
			}
		}
		return true;
	}
}
