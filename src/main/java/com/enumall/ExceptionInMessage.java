/*
 * Carries a message code and its text as a checked exception; BaseAction's handler reads both
 * getters to build the {code, message} reply.
 */
package com.enumall;

/*
 * 带消息编号的业务异常，控制器把它转成 {code, message}
 */
public class ExceptionInMessage extends Exception {
	private static final long serialVersionUID = 1L;
	private final String code;
	private final String messText;

	public ExceptionInMessage(String code, String messText) {
		super(messText);
		this.code = code;
		this.messText = messText;
	}

	public String getCode() {
		return code;
	}

	public String getMessText() {
		return messText;
	}
}
