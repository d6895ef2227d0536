/*
 * Reports an export job's end: both callbacks clear the progress message, pass exportId to
 * XpsConnection with an error text or null, and release CoachFXConn.exportSemaphore.
 */
package com.renrerex.pb.conn;

import com.renrerex.drawfx.Editor;
import com.renrerex.pb.util.Util;

class DirkExportMonitor
  implements Editor.ExportMonitor
{
  final DirkExportJob job;
  private static final String fallbackMessage = "".intern();
  
  DirkExportMonitor(DirkExportJob job)
  {
    this.job = job;
  }
  
  public void logStorageException(Throwable e)
  {
    Util.setProgressMessage("", 0L);
    e.printStackTrace();
    // A missing message becomes fallbackMessage, keeping failures distinct from finished()'s null.
    XpsConnection.getInstance().dirkHasFinished(this.job.exportId, e.getMessage() == null || e.getMessage().isEmpty() ? fallbackMessage : e.getMessage());
    CoachFXConn.exportSemaphore.release();
  }
  
  public void finished()
  {
    Util.setProgressMessage("", 0L);
    XpsConnection.getInstance().dirkHasFinished(this.job.exportId, null);
    CoachFXConn.exportSemaphore.release();
  }
}
