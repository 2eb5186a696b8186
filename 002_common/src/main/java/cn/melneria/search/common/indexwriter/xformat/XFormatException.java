/*
 * Unchecked error for invalid xformat data, such as a bad header marker, a newer version or a
 * field type clash.
 */
package cn.melneria.search.common.indexwriter.xformat;

public class XFormatException extends RuntimeException {

	
	public XFormatException(){
		super();
	}
	
	public XFormatException(String message,Throwable cause){
		super(message, cause);
	}
	
	public XFormatException(String message){
		super(message);
	}
	
	public XFormatException(Throwable cause){
		super(cause);
	}
	
}
