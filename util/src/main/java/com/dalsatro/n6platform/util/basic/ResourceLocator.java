/*
 * Finds a classpath resource relative to a given class and returns it as a File, a Path or an open
 * InputStream. Each public method wraps its lookup in Guards.unchecked, and the two private
 * resolvers join the path parts the same way and throw when nothing is found.
 */
package com.dalsatro.n6platform.util.basic;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class ResourceLocator {

  /**
   * File(URI) accepts only file: URIs, so a resource packed inside a jar cannot be returned this
   * way.
   */
  public static File asFile(Class<?> clazz, String... path) {
    return Guards.unchecked(() -> new File(resolveResource(clazz, path).toURI()));
  }

  public static Path asPath(Class<?> clazz, String... path) {
    return Guards.unchecked(() -> Paths.get(resolveResource(clazz, path).toURI()));
  }

  /**
   * The caller owns the returned stream and must close it.
   */
  public static InputStream asInputStream(Class<?> clazz, String... path) {
    return Guards.unchecked(() -> resolveResourceAsStream(clazz, path));
  }

  private static  URL resolveResource(Class<?> clazz, String[] path) {
    // Parts are joined with '/', e.g. ("data", "a.csv") gives "data/a.csv", resolved against
    // clazz's package; a leading '/' makes it classpath-absolute.
    String relative = StringUtils.join(Arrays.asList(path),'/');
    URL url =  clazz.getResource(relative);
    // A missing resource throws rather than returning null.
    if(url == null){
      throw new RuntimeException("Can not find test resource " + relative + " via class " + clazz.getName());
    } else {
      return url;
    }
  }

  private static  InputStream resolveResourceAsStream(Class<?> clazz, String[] path) {
    // The stream is opened directly rather than through a URI, so a resource inside a jar can be
    // read here.
    String relative = StringUtils.join(Arrays.asList(path),'/');
    InputStream resourceAsStream =  clazz.getResourceAsStream(relative);
    if(resourceAsStream == null){
      throw new RuntimeException("Can not find test resource " + relative + " via class " + clazz.getName());
    } else {
      return resourceAsStream;
    }
  }




}
