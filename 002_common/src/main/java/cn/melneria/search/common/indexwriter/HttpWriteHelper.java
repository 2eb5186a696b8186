/*
 * Shared helpers for the HTTP adaptors: building the form-encoded post body, reading the server's
 * reply and judging it. A post carries the fields index, data and, when given, key, all in UTF-8.
 * A reply is un-gzipped when its entity says gzip, read fully and decoded. assertPostResult then
 * maps the trimmed text to success, a retry or an UpdateException. RAdaptor reads several of the
 * pool and timeout constants.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.search.common.UpdateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpWriteHelper {
	private static final Logger logger = LoggerFactory.getLogger(HttpWriteHelper.class);
	
	static final int MAX_ROUTE_CONNECTIONS = 50;
	static final long CONN_MANAGER_TIMEOUT = 60000L;
	static final int CONNECT_TIMEOUT = 10 * 1000;
	static final int SOCKET_TIMEOUT = 10 * 1000;
	static int MAX_TOTAL_CONN = 100;
	static final int RETRY_HANDLER_LIMIT = 3;
	
	static final String RESULT_OK = "HTTP_OK";
	static final String INTERNAL_ERROR = "INTERNAL_ERROR";
	
	
	/**
	 * Returns false for HTTP_OK, and true for INTERNAL_ERROR when retry is allowed. Any other case
	 * throws an UpdateException with the reply text as its code, e.g. a null reply throws with
	 * code "null".
	 */
	public static boolean assertPostResult(String rsp,String adminServer,boolean retry){
		if(rsp == null){
			rsp = "null";
		}else{
			rsp = rsp.trim();
		}
		if(!RESULT_OK.equals(rsp)){
			if(INTERNAL_ERROR.equals(rsp)){
				/**
				 * 如果是索引服务器端内部异常，需要重试几次
				 */
				if(retry){
					logger.warn("search server["+adminServer+"] return a error code:"+rsp);
					return true;
				}
			}
			throw new UpdateException("search server["+adminServer+"] return a error code:"+rsp,rsp);
		}
		return false;
	}
	
	public static final HttpEntity createHttpEntity(String indexName,String key,String jsonData) throws UnsupportedEncodingException{
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("index", indexName));
		list.add(new BasicNameValuePair("data", jsonData));
		if (StringUtils.isNotEmpty(key)) {
			list.add(new BasicNameValuePair("key", key));
		}

		// Form encoding lets the raw JSON travel as a field value; the logged length is the
		// encoded size.
		HttpEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
		logger.debug("Http post entity length:{} bytes",entity.getContentLength());
		return entity;
	}
	
	public static String readResponse(HttpResponse response, String encoding)
			throws IOException, UnsupportedEncodingException {
		if (response == null) {
			return null;
		}
		determineGzip(response);
		// The gzip check must come first because it may replace the entity whose content is read
		// here.
		byte[] data = read(response.getEntity().getContent());
		if (StringUtils.isBlank(encoding)) {
			encoding = "UTF-8";
		}

		return new String(data, encoding);
	}
	
	/**
	 * Reads to the end of the stream into a buffer that starts at 256 bytes and grows by half
	 * whenever it fills (256, 384, 576). It then trims to the bytes read and closes the stream
	 * even on error.
	 */
	private static byte[] read(InputStream inputStream) throws IOException {
		byte[] bytes = new byte[256];
		int i = 0;
		int n = 0;
		try {
			while ((n = inputStream.read(bytes, i, bytes.length - i)) != -1) {
				if (n < (bytes.length - i)) {
					i += n;
				} else {
					i += n;
					byte[] newBytes = new byte[bytes.length + (bytes.length >> 1)];
					System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
					bytes = newBytes;
					continue;
				}
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		if (bytes.length == i) {
			return bytes;
		} else {
			return Arrays.copyOf(bytes, i);
		}
	}
	
	private static void determineGzip(HttpResponse response) {
		Header header = response.getEntity().getContentEncoding();
		if (header == null) {
			return;
		}
		String value = header.getValue();
		if (StringUtils.isBlank(value)) {
			return;
		}
		for (HeaderElement element : header.getElements()) {
			// The first gzip element swaps in a decompressing entity; any other encoding leaves
			// the entity unchanged.
			if (element.getName().equalsIgnoreCase("gzip")) {
				response.setEntity(new GzipDecompressingEntity(response.getEntity()));
				return;
			}
		}
	}
	
}
