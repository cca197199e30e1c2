/*
 * Checked RPC failure carrying a byte code alongside a message or cause.
 */
package com._21cn.framework.message.rpc;

/**
 * 远程调用异常。code：1 等待响应超时；2 连接失败；6 远端返回异常。
 */
public class RPCException extends Exception {

	private static final long serialVersionUID = -1960418322245916453L;
	/**
	 * Set once by a constructor; there is no setter.
	 */
	private byte code;

	public RPCException(byte code, String message) {
		super(message);
		this.code = code;
	}

	public RPCException(byte code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public byte getCode() {
		return code;
	}
}
