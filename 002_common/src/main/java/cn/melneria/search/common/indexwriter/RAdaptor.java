/*
 * HttpAdaptor that posts index data through a Route-aware SimpleHttpTemplate and retries on
 * transient server errors. The constructor sets the template's pool and timeouts and initializes
 * it. postData builds the form body once with HttpWriteHelper and loops until the reply is
 * accepted or an error is thrown. close shuts the template down.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.r.client.ResponseExtractor;
import cn.melneria.r.client.SimpleHttpTemplate;
import cn.melneria.r.route.Route;
import cn.melneria.search.common.UpdateException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RAdaptor implements HttpAdaptor {

	private Logger logger = LoggerFactory.getLogger(RAdaptor.class);
	
	private SimpleHttpTemplate httpTemplate = new SimpleHttpTemplate();
	
	public RAdaptor(Route route){
		//连接超时时间
		httpTemplate.setConnectTimeout((int) HttpWriteHelper.CONN_MANAGER_TIMEOUT);
		//每个Route路由最大连接数
		httpTemplate.setMaxPerRoute(HttpWriteHelper.RETRY_HANDLER_LIMIT);
		//最大连接总数
		httpTemplate.setMaxTotalConnections(HttpWriteHelper.MAX_ROUTE_CONNECTIONS);
		//读取超时时间
		httpTemplate.setReadTimeout(HttpWriteHelper.SOCKET_TIMEOUT);
		
		httpTemplate.setRoute(route);
		
		//init
		httpTemplate.init();
		
	}
	
	@Override
	public void close() {
		httpTemplate.shutdown();
	}

	@Override
	public void postData(final String server, String indexName, String key,String jsonData) throws UpdateException{
		try {
			HttpEntity entity = HttpWriteHelper.createHttpEntity(indexName, key, jsonData);
			
			final int maxRetry = 3;
			// One-element arrays let the anonymous extractor read the attempt count and set the
			// retry flag that this loop checks.
			final boolean[] retry = new boolean[]{false};
			final int[] i = new int[]{0};
			while(true){
				i[0]++;
				retry[0] = false;
				
				String rsp = httpTemplate.post(server, null, new ResponseExtractor<String>() {
					
					@Override
					public String extractData(HttpResponse response)throws IOException {
						//http status
						int status = response.getStatusLine().getStatusCode();
						// HTTP 500, 503 and 504 ask for another attempt while the count is at most
						// 3; on the fourth attempt they fall through and throw an IOException.
						if(i[0] <= maxRetry && (status == HttpStatus.SC_INTERNAL_SERVER_ERROR || status == HttpStatus.SC_SERVICE_UNAVAILABLE || status == HttpStatus.SC_GATEWAY_TIMEOUT)){
							logger.warn("Server[{}]return a http error [{}],will be retry again...",server,response.getStatusLine());
							retry[0] = true;
						}else if(status != HttpStatus.SC_OK){
							throw new IOException("Server [" + server + "]return a error http status:" + response.getStatusLine());
						}
						
						//TODO:指定什么字符编码
						return HttpWriteHelper.readResponse(response, "UTF-8");
					}
					
				}, entity);
				
				// A reply body of INTERNAL_ERROR also retries while the count is at most 3;
				// HTTP_OK leaves the loop and any other body throws.
				if(!retry[0]){
					if(!HttpWriteHelper.assertPostResult(rsp, server, i[0]<=maxRetry)){
						break;
					}	
				}
				// Waits 10, 15 and 20 seconds before attempts two, three and four, so there are at
				// most four posts.
				Thread.sleep(i[0]*5000 + 5000);
			}
		}  catch (Exception e) {
            // An UpdateException from the reply check passes through unchanged; anything else,
            // including IO errors and an interrupted wait, is wrapped with a null code.
            if(e instanceof UpdateException){
                throw (UpdateException) e;
            }
            throw new UpdateException("A error has occur while request search server["+server+"]",e,null);
        }
	}

}
