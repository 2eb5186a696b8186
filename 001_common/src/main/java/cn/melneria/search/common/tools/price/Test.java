/*
 * Times a single PriceExtractor.getPriceRange call on a sample Chinese phrase, then prints the
 * elapsed milliseconds and the resulting range.
 */
package cn.melneria.search.common.tools.price;

import java.io.UnsupportedEncodingException;

/**
 * 
 * @ClassName: Test
 * @Description: 测试工具类
 */
public class Test {
	public static void main(String[] args) throws UnsupportedEncodingException {
		long start = System.currentTimeMillis();
		PriceRange r = null;
		r = PriceExtractor.getPriceRange("200万以上的车");
		// The elapsed time covers only the extraction call, because the result is printed after
		// it.
		System.out.println(System.currentTimeMillis() - start);
		System.out.println(r);
	}
}
