/*
 * A table body that only create can build, since the constructor is private.
 */
package com.dlsc.gemsfx.richtextarea;

public class RTTableBody extends RTTableContainer<RTTableBody> {

    private RTTableBody() {

    }

    public static RTTableBody create() {
        return new RTTableBody();
    }
}
