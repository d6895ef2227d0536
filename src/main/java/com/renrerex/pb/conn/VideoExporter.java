/*
 * Public class with no members beyond the default constructor.
 */
package com.renrerex.pb.conn;

public class VideoExporter {

}
