/*
 * Holds a phone number as an area code, a number and an extension, all defaulting to empty
 * strings. equals and hashCode use all three parts and treat null parts as equal to null. toString
 * joins the non-empty parts with hyphens.
 */
package com._21cn.framework.entity;

import com._21cn.framework.util.StringUtil;

import java.io.Serializable;

/**
 * 标准电话号码
 * 
 */
public class PhoneNumber implements Serializable {
 
	private static final long serialVersionUID = 7324781407076351811L;

	/**
	 * 区号
	 */
	protected String area = "";

	/**
	 * 号码
	 */
	protected String number = "";

	/**
	 * 分机
	 */
	protected String ext = "";

	/**
	 * 
	 * @param phone 
	 *            电话号码如 12346
	 */
	public PhoneNumber(String phone) {
		// Area and extension keep their empty defaults.
		this.number = phone;
	}

	/**
	 * 
	 * @param areaCode
	 *            区号
	 * @param number
	 *            号码
	 */
	public PhoneNumber(String areaCode,String number) {
		this.area=areaCode;
		this.number = number;
	}

	/**
	 * 
	 * @param areaCode
	 * @param number
	 * @param ext
	 */
	public PhoneNumber(String areaCode,String number, String ext) {
		this.area=areaCode;
		this.number = number;
		this.ext = ext;
	}

	/**
	 * for xml/json/xstream/oracle
	 */
	public PhoneNumber() {
	}

	public String getNumber() {
		return number;
	}

	public boolean equals(Object obj) {
		// instanceof lets a subclass instance compare equal to a plain PhoneNumber.
		if (!(obj instanceof PhoneNumber))
			return false;
		else {
			PhoneNumber p = (PhoneNumber) obj;
			if ((area == null ? p.area == null : area.equals(p.area))
					&& (number == null ? p.number == null : number.equals(p.number))
					&& (ext == null ? p.ext == null : ext.equals(p.ext))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Uses the same three fields as equals, with null counting as 0, so equal numbers give equal
	 * hashes.
	 */
	public int hashCode() {
		int result;
		result = (area != null ? area.hashCode() : 0);
		result = 29 * result + (number != null ? number.hashCode() : 0);
		result = 29 * result + (ext != null ? ext.hashCode() : 0);
		return result;
	}

	/**
	 * Example: area "010", number "888" and ext "9" give "010-888-9"; with an empty area the
	 * result is "888-9".
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		if (!StringUtil.isEmpty(area)) {
			result.append(area).append("-");
		}
		if (!StringUtil.isEmpty(number)) {
			result.append(number);
		}
		if (!StringUtil.isEmpty(ext)) {
			result.append("-").append(ext);
		}
		return result.toString();
	}

	/**
	 * 暂不校验号码，总是返回true
	 * @param phonenumber
	 * @return
	 */
	public static boolean isValid(String phonenumber) {
		return true;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String areaCode) {
		this.area = areaCode;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public void setNumber(String phone) {
		this.number = phone;
	}

}
