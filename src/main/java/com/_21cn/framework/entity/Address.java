/*
 * Serializable postal address of four optional text parts, joined for display by toString.
 */
package com._21cn.framework.entity;

import java.io.Serializable;

/**
 * 地址：省、市、街道和邮编，都可为空
 */
public class Address implements Serializable {
	private static final long serialVersionUID = -2715546380419137592L;
	private String province;
	private String city;
	private String street;
	private String postcode;

	public Address() {
	}

	/**
	 * 非空的各部分以空格连接，都为空时返回""
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Fixed order: province, city, street, postcode; null and empty parts are skipped.
		for (String part : new String[] { province, city, street, postcode }) {
			if (part != null && part.length() > 0) {
				// The space goes only before a part that follows another, so there are no leading
				// or doubled spaces: just province "a" and postcode "b" give "a b".
				sb.append(sb.length() > 0 ? " " : "").append(part);
			}
		}
		return sb.toString();
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
}
