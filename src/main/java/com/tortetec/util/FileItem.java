/*
 * Holds one file's descriptive strings, set by the constructor, plus a percent value, a bitmap and
 * a modification time that start at 0 or null until assigned.
 */
package com.tortetec.util;

import android.graphics.Bitmap;

public class FileItem {

	public String FPATH;
	public String NAME;
	public String SIZE;
	public String TIMECODE;
	public String TIME;
	public String ATTR;

	public float percent;
	
	/**
	 * Takes name before path, so argument order differs from the field order.
	 */
	public FileItem(String name, String path, String size, String timecode,
			String time, String attr) {
		this.NAME = name;
		this.FPATH = path;
		this.SIZE = size;
		this.TIMECODE = timecode;
		this.TIME = time;
		this.ATTR = attr;
	}

	public String toString() {
		return "FileItem NAME:" + NAME + "  FPATH:" + FPATH + "  SIZE:" + SIZE
				+ "  TIMECODE:" + TIMECODE + "  TIME:" + TIME
				+ "  ATTR:" + ATTR;
	}
	public Bitmap bitmap = null;
	public long modifyTime = 0;
}
