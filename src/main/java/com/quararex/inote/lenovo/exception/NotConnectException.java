/*
 * IOException subtype that only passes its message to IOException.
 */
package com.quararex.inote.lenovo.exception;

import java.io.IOException;

public class NotConnectException extends IOException {
	public NotConnectException(String msg) {
		super(msg);
	}
}
