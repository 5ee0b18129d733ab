/*
 * Used with Files.walkFileTree, deletes each file as it is visited and each directory after its
 * contents, so the tree is removed bottom-up.
 */
package app.sandbox;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class RecursiveFileDeleter extends SimpleFileVisitor {
  @Override
  public final FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
    Files.delete((Path) dir);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public final FileVisitResult visitFile(Object file, BasicFileAttributes attrs)
      throws IOException {
    Files.delete((Path) file);
    return FileVisitResult.CONTINUE;
  }
}
