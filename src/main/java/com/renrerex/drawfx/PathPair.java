/*
 * Mutable holder that pairs a source path with a target path.
 */
package com.renrerex.drawfx;

import java.nio.file.Path;

class PathPair {

  Path sourcePath;

  Path targetPath;

  public PathPair(Path initSource, Path initTarget) {
    sourcePath = initSource;
    targetPath = initTarget;
  }
}
