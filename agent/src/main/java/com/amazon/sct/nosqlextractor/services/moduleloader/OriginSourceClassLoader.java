/*
 * Class loader over a list of jar file paths. The static factory turns each path into a jar URL
 * for the parent URLClassLoader. register then adds those same URLs to the system class loader
 * through reflection, so the system loader can also find classes in the jars.
 */
package com.amazon.sct.nosqlextractor.services.moduleloader;

import com.amazon.sct.nosqlextractor.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime usable external adapter for getting data from origin.
 */
public final class OriginSourceClassLoader extends URLClassLoader {

  private List<String> paths;

  static {
    // Lets this loader load different classes concurrently on separate threads.
    ClassLoader.registerAsParallelCapable();
  }

  public static OriginSourceClassLoader of(String... paths) {
    return new OriginSourceClassLoader(Arrays.asList(paths));
  }

  private OriginSourceClassLoader(List<String> paths) {
    super(getURLtoJARFile(paths));
    this.paths = paths;
  }

  @Override
  public URL[] getURLs() {
    return super.getURLs();
  }

  @Override
  protected void addURL(URL url) {
    super.addURL(url);
  }

  /**
   * Calls URLClassLoader.addURL reflectively on the system class loader for each URL. Reflection
   * failures are logged, not rethrown.
   */
  public void register() {
    try {
      Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      method.setAccessible(true);
      for (URL url : this.getURLs()) {
        method.invoke(ClassLoader.getSystemClassLoader(), url);
      }
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      Logger.AGENT.writeCriticalError(e);
    }
  }

  private static URL[] getURLtoJARFile(List<String> paths) {
    URL[] urls = new URL[paths.size()];
    int index = 0;
    try {
      for (String path : paths) {
        // For example, "/opt/a.jar" becomes "jar:file:/opt/a.jar!/". If a path is malformed, the
        // loop stops and the remaining array slots stay null.
        urls[index++] = new URL("jar:file:" + path + "!/");
      }
    } catch (MalformedURLException e) {
      Logger.AGENT.writeCriticalError(e);
    }
    return urls;
  }
}
