/*
 * Blacklists IPv4 networks: each entry stores a masked network value, and keyEquals matches any
 * address inside that network.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.util.StringUtil;

/**
 * 基于IP的验证器
 */
public class IpDynamicValidator extends DynamicLimitRequestValidator {

	class BlackListIP extends DynamicLimitRequestValidator.BlackListItem {
		private long ipValue;
		private long mask;

		BlackListIP(String item) {
			super(item);
		}

		@Override
		boolean keyEquals(String ip) {
			long ipValue = StringUtil.valueOfIpv4(ip);
			if ((ipValue & this.mask) == this.ipValue) {
				return true;
			} else {
				return false;
			}

		}
	}

	/**
	 * 增加IP段到黑名单
	 * 
	 * @param ip
	 * @param bits
	 *            掩码用bit位数
	 * @param seconds
	 */
	public void add2BlackList(String ip, int bits, long seconds) {
		bits = Math.min(32, Math.max(24, bits));
		BlackListIP blip = new BlackListIP(ip);
		long mask = 0xFFFFFFFFL;
		// 保留高bits位作为网段掩码
		blip.mask = (mask << (32 - bits)) & mask;
		blip.ipValue = StringUtil.valueOfIpv4(ip) & blip.mask;

		blip.key = StringUtil.ipv4(blip.ipValue) + "/" + bits;
		add2BlackList(blip, seconds);
	}

	public void add2BlackList(String ipSeg, long seconds) {
		String temp[] = ipSeg.split("/");
		int bits = 32;
		if (temp.length > 1) {
			// Without a /n suffix, the address alone is blocked as /32.
			bits = Integer.parseInt(temp[1]);
		}
		add2BlackList(temp[0], bits, seconds);
	}
}
