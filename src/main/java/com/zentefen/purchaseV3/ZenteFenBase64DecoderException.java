/*
 * A checked exception that adds nothing to Exception except an optional detail message.
 */
package com.zentefen.purchaseV3;

public class ZenteFenBase64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZenteFenBase64DecoderException() {
		super();
	}

	public ZenteFenBase64DecoderException(String s) {
		super(s);
	}
}
