package com.renrerex.drawfx.command;

import com.renrerex.drawfx.Editor;

/**
 * An undoable edit of the editor. The editor keeps executed commands on its undo stack and merges a command into
 * the previous one when that one allows it.
 */
public abstract class Command {

    private static boolean active;
    private static boolean flowFlag;
    private static boolean toggled;
    private static boolean checked = true;
    private static boolean flagged;
    private static boolean controlFlag;
    private static boolean flag = true;

    private final String name;
    private boolean preventMerge;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void execute(Editor editor) throws CommandException;

    public abstract void undo(Editor editor) throws CommandException;

    public boolean isUndoable() {
        return true;
    }

    /**
     * @return whether the given command, executed right after this one, can be merged into this one
     */
    public boolean isMergeable(Command command) {
        return false;
    }

    /**
     * @return the command that does this one and the given one
     */
    public Command merge(Command command) {
        return this;
    }

    /**
     * Makes the change with the editor's recording of property changes off: they are part of this command, not
     * commands of their own.
     */
    public static void runUnrecorded(Editor editor, Runnable change) {
        boolean ignore = editor.isIgnorePropertyChanges();
        editor.setIgnorePropertyChanges(true);
        try {
            change.run();
        } finally {
            editor.setIgnorePropertyChanges(ignore);
        }
    }

    public boolean isPreventMerge() {
        return preventMerge;
    }

    public void setPreventMerge(boolean preventMerge) {
        this.preventMerge = preventMerge;
    }

    public static void setActive(boolean active) {
        Command.active = active;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setFlowFlag(boolean flowFlag) {
        Command.flowFlag = flowFlag;
    }

    public static boolean isFlowFlag() {
        return flowFlag;
    }

    public static void setToggled(boolean toggled) {
        Command.toggled = toggled;
    }

    public static boolean isToggled() {
        return toggled;
    }

    public static boolean isChecked() {
        return checked;
    }

    public static boolean isFlagged() {
        return flagged;
    }

    public static void setControlFlag(boolean controlFlag) {
        Command.controlFlag = controlFlag;
    }

    public static boolean isControlFlag() {
        return controlFlag;
    }

    public static void setFlag(boolean flag) {
        Command.flag = flag;
    }

    public static boolean checkFlag() {
        return flag;
    }

    /**
     * Thrown when a command cannot be executed or undone.
     */
    public static class CommandException extends Exception {
    }
}
