package cn.melneria.search.common.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtil {

   /**
    * Returns null when the class loader cannot find the resource, or finds it other than as a
    * file (inside a jar).
    */
   public static File getResourceInClasspath(String path) {
      ClassLoader loader = ResourceUtil.class.getClassLoader();
      URL url = loader.getResource(path);
      if (url == null || !"file".equals(url.getProtocol())) return null;
      try {
         return new File(url.toURI());
      } catch (URISyntaxException e) {
         return new File(url.getPath());
      }
   }
   
   public static File getRelativeFile(String path) {
      return new File(new File("").getAbsolutePath(), path);
   }
   
   public static File getOrgnialFile(String path) {
      return new File(path);
   }
   
   /**
    * Lookup order: classpath, then the working directory if the file exists there, then the path
    * as given, which may not exist.
    */
   public static File findFile(String path) {
      File f = getResourceInClasspath(path);
      if (f != null) return f;
      f = getRelativeFile(path);
      if (f != null && f.exists()) return f;
      return getOrgnialFile(path);
   }
   
}
