/*
 * Wraps the rest of the filter chain. When any Exception escapes, it logs the request URL together
 * with the full exception, then rethrows a ServletException. That ServletException wraps the
 * innermost cause, found by peeling off NestedServletException, InvocationTargetException and
 * ExecutionException layers. Errors that are not Exceptions pass through without being logged.
 */
package cn.melneria.search.common.web;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.NestedServletException;

public class ErrorFilter implements Filter {

   private final static Logger logger = LoggerFactory.getLogger(ErrorFilter.class);

   public void init(FilterConfig config) throws ServletException {

   }

   @Override
   public void destroy() {

   }

   @Override
   public void doFilter(ServletRequest req, ServletResponse rsp, FilterChain chain)
         throws IOException, ServletException {
      try {
         chain.doFilter(req, rsp);
      } catch (Exception e) {
         Throwable problem = getError(e);
         logger.error("Handle request[" + ((HttpServletRequest) req).getRequestURL() + "] error",
               e);
         throw new ServletException(problem);
      }

   }

   /**
    * Recursion stops at the first throwable of another type. A wrapper whose cause is null yields
    * null, which then becomes the ServletException's cause.
    */
   private Throwable getError(Throwable e) {
      if (e instanceof NestedServletException) {
         return getError(((NestedServletException) e).getCause());
      }
      if (e instanceof InvocationTargetException) {
         return getError(((InvocationTargetException) e).getTargetException());
      }
      if (e instanceof ExecutionException) {
         return getError(((ExecutionException) e).getCause());
      }
      return e;
   }

}
