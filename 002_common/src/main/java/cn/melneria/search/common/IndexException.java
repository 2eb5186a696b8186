/*
 * Carries a message, a cause or both straight to Exception. Because it is a checked exception,
 * callers must declare it or catch it.
 */
package cn.melneria.search.common;

/**
 * 索引过程中的受检异常：读取数据、记录索引历史等失败时抛出
 */
public class IndexException extends Exception {

	private static final long serialVersionUID = -3164950381706284271L;

	public IndexException(String message) {
		super(message);
	}

	public IndexException(Throwable cause) {
		super(cause);
	}

	public IndexException(String message, Throwable cause) {
		super(message, cause);
	}
}
