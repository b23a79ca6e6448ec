package com.alveza.o.widget;

/**
 * 
 * The TextFieldHandler class is used by <code>MultiTapTextField</code>
 * to deal with events it defers to its event handler.
 * 
 */
public abstract class TextFieldHandler {

    /**
     * Handles the given text field.
     * 
     * @param tf The text field to handle.
     */
    public abstract boolean handle(MultiTapTextField tf);
    
    /**
     * Returns a reference to the Text Field that this handler
     * is currently handling.
     * 
     * @return MultiTapTextField
     */
    public abstract MultiTapTextField getTextField();
}
