/*
 * Export monitor that prints the stack trace of each storage exception and does nothing on finish.
 */
package com.renrerex.drawfx;

class ExportErrorLogger implements Editor.ExportMonitor {

  final Editor editor;

  ExportErrorLogger(Editor editor) {
    this.editor = editor;
  }

  @Override
  public void logStorageException(Throwable e) {
    e.printStackTrace();
  }

  @Override
  public void finished() {

  }
}
