/*
 * Holds one Env per thread. getEnv() creates one on first use, getEnv(false) may return null, and
 * removeEnv clears the value so a reused pooled thread does not carry it over.
 */
package cn.melneria.search.common.web;

public class EnvUtils {

   public static Env getEnv(boolean force) {
      Env e = threadLocal.get();
      if (e == null && force) {
         e = new Env();
         threadLocal.set(e);
      }
      return e;
   }
   
   public static void setEnv(Env env) {
      threadLocal.set(env);
   }
   
   public static Env getEnv() {
      return getEnv(true);
   }
   
   public static void removeEnv() {
      threadLocal.remove();
   }
   
   private static ThreadLocal<Env> threadLocal = new ThreadLocal<Env>();
}
