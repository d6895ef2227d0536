/*
 * Closes the held JavaFX Stage when run, packaging close() as a Runnable task.
 */
package com.renrerex.pb.conn;

import javafx.stage.Stage;

class StageCloser
  implements Runnable
{
  final Stage stage;
  
  StageCloser(Stage stage)
  {
    this.stage = stage;
  }
  
  public void run()
  {
    this.stage.close();
  }
}
