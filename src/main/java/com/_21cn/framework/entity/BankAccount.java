/*
 * Holds a bank account as a bank name, an account number, a holder name and an address. The string
 * fields default to empty strings, and the address defaults to a new Address. equals compares the
 * three strings only. toString joins the non-empty parts and appends the address text when that
 * text is not empty.
 */
package com._21cn.framework.entity;

import com._21cn.framework.util.StringUtil;

import java.io.Serializable;

/**
 * 标准银行账户
 * 
 */
public class BankAccount implements Serializable {
 
	private static final long serialVersionUID = 7973608818583761646L;

	/**
	 * 账户地址
	 */
	protected Address address = new Address();

	/**
	 * 银行名称
	 */
	protected String bankName = "";
	/**
	 * 帐号
	 */
	protected String accountNumber = "";
	/**
	 * 持卡人名称,如 张三
	 */
	protected String accountName = "";

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getBankName() {
		return bankName;
	}

	public String getAccountName() {
		return accountName;
	}

	/**
	 * 
	 * @param bankName
	 *            银行名
	 * @param accountNumber
	 *            帐号
	 * @param accountName
	 *            持卡人名称
	 */
	public BankAccount(String bankName, String accountNumber, String accountName) {
		this(accountNumber);
		this.bankName = bankName;
		this.accountName = accountName;
	}

	/**
	 * 
	 * @param accountNumber
	 *            帐号
	 */
	public BankAccount(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * for xml/json/xstream/oracle
	 */
	public BankAccount() {
	}

	/**
	 * instanceof lets a subclass instance compare equal to a plain BankAccount.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof BankAccount))
			return false;
		else {
			BankAccount p = (BankAccount) obj;
			// Only the three string fields are compared; the address plays no part. A field of the
			// other object set to null through a setter makes this line throw a
			// NullPointerException.
			if (p.accountName.equals(accountName)
					&& p.accountNumber.equals(accountNumber)
					&& p.bankName.equals(bankName)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public int hashCode() {
		int result;
		result = (bankName != null ? bankName.hashCode() : 0);
		result = 29 * result + (accountName != null ? accountName.hashCode() : 0);
		result = 29 * result + (accountName != null ? accountName.hashCode() : 0);
		return result;
	}

	/**
	 * Example: bank "B", holder "N" and number "123" give "B:N/123", followed by " :" and the
	 * address text when that text is not empty.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		if (!StringUtil.isEmpty(bankName)) {
			result.append(bankName).append(":");
		}
		if (!StringUtil.isEmpty(accountName)) {
			result.append(accountName).append("/");
		}
		if (!StringUtil.isEmpty(accountNumber)) {
			result.append(accountNumber);
		}
		if (!StringUtil.isEmpty(address.toString())) {
			result.append(" :").append(address.toString());
		}
		return result.toString();
	}

	public Address getAddress() {
		return address;
	}
	public void setAddress(Address address) {
		this.address = address;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

}
