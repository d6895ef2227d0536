package com.renrerex.pb.conn;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonEventTable;

import java.util.ArrayList;

public interface XpsConnection$EventTable {

	public abstract void refresh(ArrayList<JsonEventTable> events);

	public abstract void xpsSent(JsonEventTable evento);

}
