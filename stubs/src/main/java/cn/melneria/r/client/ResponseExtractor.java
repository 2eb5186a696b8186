/*
 * Stand-in for the outside library's response callback (cn.melneria.r.client.ResponseExtractor),
 * which cannot be had: turns the HTTP response of SimpleHttpTemplate into the caller's value.
 */
package cn.melneria.r.client;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseExtractor<T> {

	T extractData(HttpResponse response) throws IOException;
}
