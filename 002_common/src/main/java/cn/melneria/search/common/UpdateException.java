/*
 * Unchecked exception for failed index writes that carries a result code along with the usual
 * message and cause.
 */
package cn.melneria.search.common;

public class UpdateException extends RuntimeException {

	private static final long serialVersionUID = 5665203759609159495L;
	
	private String resultCode;

	/**
	 * The single argument is the result code, not a message, so getMessage stays null.
	 */
	public UpdateException(String resultCode) {
		super();
		this.resultCode = resultCode;
	}

	public UpdateException(String message, Throwable cause, String resultCode) {
		super(message, cause);
		this.resultCode = resultCode;
	}

	public UpdateException(String message, String resultCode) {
		super(message);
		this.resultCode = resultCode;
	}

	public UpdateException(Throwable cause, String resultCode) {
		super(cause);
		this.resultCode = resultCode;
	}

	public String getResultCode() {
		return resultCode;
	}

	
	
}
