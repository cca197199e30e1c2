package com._21cn.framework.util;

import java.text.SimpleDateFormat;

import org.springframework.beans.propertyeditors.CustomDateEditor;

/**
 * Turns text in the given pattern into a Date; empty text gives null.
 */
public class DatePropertyEditor extends CustomDateEditor {

	public DatePropertyEditor(String pattern) {
		super(new SimpleDateFormat(pattern), true);
	}
}
