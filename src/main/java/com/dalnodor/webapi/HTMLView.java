/*
 * Keeps a string of content in an observable property on a Region. The constructor that takes
 * content runs the empty one first and then sets it.
 */
package com.dalnodor.webapi;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;

public class HTMLView extends Region {
	public HTMLView() {
	}
	
	public HTMLView(String content) {
		this();
		setContent(content);
	}
	
	/**
	 * Starts as an empty string, so getContent returns "" instead of null until it is set.
	 */
	private SimpleStringProperty content = new SimpleStringProperty("");
	public StringProperty contentProperty() {
		return content;
	}
	public void setContent(String value) {
		content.set(value);
	}
	public String getContent() {
		return content.get();
	}
}
