/*
 * Prints one-line log messages to a replaceable PrintStream, filling {} placeholders from the
 * arguments and prefixing each line with a timestamp and the thread name.
 */
package cn.melneria.search.common.util;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoLogger {

	private static PrintStream infoStream = System.out;
	private static final String TIME_EXP = "yyyy-MM-dd HH:mm:ss";

	public static void info(String msg, Object... params) {
		if (infoStream == null)
			return;

		if (msg == null)
			return;

		if (params != null && params.length > 0) {
			StringBuilder out = null;
			int placeHolder = 0;
			int start = 0;
			int paramIndex = 0;
			// Placeholders are filled left to right until placeholders or params run out: with
			// params (1), "a {} b {}" becomes "a 1 b {}", and extra params are ignored.
			while (true) {
				placeHolder = msg.indexOf("{}", start);
				if (placeHolder >= start) {
					if (out == null) {
						out = new StringBuilder();
					}
					Object value = params[paramIndex];
					out.append(msg.subSequence(start, placeHolder)).append(
							fomartValue(value));
					paramIndex++;
					start = placeHolder + 2;
					if (paramIndex < params.length) {
						continue;
					}
				}
				if (out != null) {
					if (start < msg.length())
						out.append(msg.substring(start));
					msg = out.toString();
				}
				break;
			}
		}
		// Locking on the class keeps the several print calls of one message together among
		// concurrent info callers.
		synchronized (InfoLogger.class) {
			infoStream.print("######CommonIndexLog######");
			infoStream.print("["
					+ fomartValue(new java.util.Date()) + "]");
			infoStream.print("######");
			infoStream.print("[");
			infoStream.print(Thread.currentThread().getName());
			infoStream.print("]    ");
			infoStream.print(msg);
			infoStream.println();
		}
	}
	
	private static Object fomartValue(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat(TIME_EXP).format(((Date) value));
		} else if (value instanceof Number) {
			// Numbers use the default locale's format, which may add grouping separators.
			return DecimalFormat.getInstance().format(value);
		}
		return value;
	}

	public static void setInfoStream(PrintStream stream) {
		// Passing null turns logging off.
		infoStream = stream;
	}

}
