package com.dalsatro.n6platform.util.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File Utils. <br> Note : These methods cannot handle files inside Jars
 *
 */
public class FileUtils {

  /**
   * Chain directories on top of one Directory
   *
   * @param parent
   * @param dirs
   * @return
   */
  public static File chainDirs(File parent, String... dirs) {
    File result = parent;
    for (String s : dirs) {
      result = new File(result, s);
    }
    return result;
  }

  /**
   * Read Entire file
   *
   * @param file
   * @return
   * @throws IOException
   */
  public static byte[] readFile(File file) throws IOException {
    // Closed in the finally below, which also releases the channel taken from it, even if reading
    // throws.
    FileInputStream fis = new FileInputStream(file);
    try {
      FileChannel fc = fis.getChannel();
      byte data[] = new byte[(int) fc.size()];

      ByteBuffer byteBuffer = ByteBuffer.wrap(data);
      fc.read(byteBuffer);
      return data;

    } finally {
      fis.close();
    }
  }

  /**
   * find the location of a class Jar/directory.
   *
   * @param clazz Class
   * @return Location of the Jar/directory for a class
   */
  public static String getJarLocation(Class<?> clazz) {

    // For com.a.B this gives "/com/a/B.class"; the leading slash makes getResource look from the
    // classpath root, not the class's package.
    String relativePath = "/" + clazz.getName().replace('.', '/') + ".class";
    // Jar classes are returned with path jar:file....
    URL resource = clazz.getResource(relativePath);

    if (resource == null) {
      return null;
    }

    String path = resource.getPath();

    // A class in a jar has a path like "file:/x/lib.jar!/com/a/B.class"; the part before '!' is
    // the jar location.
    int index = path.indexOf("!");

    if (index != -1) {
      return path.substring(0, index);
    } else {
      // From a directory, cutting the relative path leaves its root: "/x/classes/com/a/B.class"
      // becomes "/x/classes".
      return path.substring(0, path.length() - relativePath.length());
    }
  }


  /**
   * Delete a file quietly.
   *
   * @param file File or directory to delete.
   */
  public static void deleteQuietly(File file) {
    // Null is ignored, and a failure part way through is dropped, so some entries may remain.
    if (file != null) {
      try {
        deleteRecursively(file.toPath());
      } catch (Exception e) {
        // Swallow
      }
    }
  }

  /**
   * Delete a file. Not quietly.
   *
   * @param root Location of the file.
   * @throws IOException if the file cannot be deleted
   */
  public static void deleteRecursively(final Path root) throws IOException {
    if (root != null && Files.exists(root)) {
      // Each directory is deleted only after its contents, since a non-empty directory cannot be
      // deleted; a null or missing root does nothing.
      Files.walkFileTree(root, new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            throws IOException {
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir,
                                                  IOException exc) throws IOException {
          Files.delete(dir);
          return FileVisitResult.CONTINUE;
        }
      });
    }
  }
}
