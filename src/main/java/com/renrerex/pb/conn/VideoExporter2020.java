package com.renrerex.pb.conn;

public class VideoExporter2020 {

}
