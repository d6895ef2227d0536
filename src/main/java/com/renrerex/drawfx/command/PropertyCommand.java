package com.renrerex.drawfx.command;

import com.renrerex.drawfx.Editor;

import javafx.beans.property.Property;

/**
 * A change of a property from an old to a new value. Later changes of the same property merge into it.
 */
public class PropertyCommand<T> extends Command {

    private final Property<T> property;
    private final T oldValue;
    private T newValue;

    public PropertyCommand(Property<T> property, T oldValue, T newValue) {
        super(property.getName());
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    public void execute(Editor editor) {
        property.setValue(newValue);
    }

    @Override
    public void undo(Editor editor) {
        property.setValue(oldValue);
    }

    @Override
    public boolean isMergeable(Command command) {
        return command instanceof PropertyCommand && ((PropertyCommand<?>) command).property == property;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Command merge(Command command) {
        newValue = ((PropertyCommand<T>) command).newValue;
        return this;
    }
}
