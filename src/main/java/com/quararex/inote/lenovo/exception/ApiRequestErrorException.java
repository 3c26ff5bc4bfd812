/*
 * IOException for a failed API request. errorCode holds the message text.
 */
package com.quararex.inote.lenovo.exception;

import java.io.IOException;

public class ApiRequestErrorException extends IOException {

	public String errorCode;
	
	public ApiRequestErrorException(String message) {
		super(message);
		this.errorCode = message;
	}
}
