package com.dalnodor.webapi;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class StageView extends Pane{
	
	public StageView(Stage stage) {
		// Set first: the size listeners below call getStage(), so the stage must not be null.
		setStage(stage);
		
		// Max-valued preferred and max sizes let the parent stretch this view over all space it
		// offers.
		setPrefHeight(Double.MAX_VALUE);
		setPrefWidth(Double.MAX_VALUE);
		setMaxHeight(Double.MAX_VALUE);
		setMaxWidth(Double.MAX_VALUE);
		widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> value, Number oldVal, Number newVal) {
	            // Mirrors changes only once both dimensions are positive, so a view that is still
	            // zero-sized never shrinks the stage, and never while the view sits in that stage,
	            // whose size already holds the view besides its title bar, borders and other content.
	            if(getWidth() > 0 && getHeight() > 0 && (getScene() == null || getScene().getWindow() != getStage())) {
	            	System.out.println("wh: " + getWidth()+ " - " + getHeight());
	            	getStage().setWidth(newVal.doubleValue());
	    		}
            }
        });
		heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> value, Number oldVal, Number newVal) {
	            if(getWidth() > 0 && getHeight() > 0 && (getScene() == null || getScene().getWindow() != getStage())) {
	            	System.out.println("wh: " + getWidth()+ " - " + getHeight());
	            	getStage().setHeight(newVal.doubleValue());
	    		}
            }
        });
		// Width and height stay zero until the first layout, so this copies the size only if the
		// view is already laid out.
		if(getWidth() > 0 && getHeight() > 0) {
        	getStage().setHeight(getHeight());
			getStage().setWidth(getWidth());
			System.out.println("wh: " + getWidth()+ " - " + getHeight());
		}
	}
	
	ObjectProperty<Stage> _stageProperty = new SimpleObjectProperty<Stage>(null);

	public ObjectProperty<Stage> stageProperty() {
		return _stageProperty;
	}

	public void setStage(javafx.stage.Stage value) {
		stageProperty().set(value);
	}

	public javafx.stage.Stage getStage() {
		return stageProperty().get();
	}
	
}
