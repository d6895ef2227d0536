/*
 * A table head that only create can build, since the constructor is private.
 */
package com.dlsc.gemsfx.richtextarea;

public class RTTableHead extends RTTableContainer<RTTableHead> {

    private RTTableHead() {

    }

    public static RTTableHead create() {
        return new RTTableHead();
    }
}
