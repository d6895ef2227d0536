/*
 * Holds a shared single-thread scheduler and reads a file or stream fully into text in a named
 * charset.
 */
package com.renrerex.pb.conn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class XpsUtils
{
  public static ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();
  
  public static String readStringFromFile(File file, String charsetName)
    throws Exception
  {
    return readStringFromFile(new FileInputStream(file), charsetName);
  }
  
  public static String readStringFromFile(InputStream inputStream, String charsetName)
    throws Exception
  {
    StringBuilder output = new StringBuilder();
    // An unsupported charsetName makes this constructor throw before any reading.
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
    
    String line = reader.readLine();
    while (line != null)
    {
      output.append(line);
       
      line = reader.readLine();
      // Newlines go only between lines, so CRLF and LF endings both become \n and a final line
      // break is dropped.
      if (line != null) {
        output.append("\n");
      }
    }
    reader.close();
    
    return output.toString();
  }
}
