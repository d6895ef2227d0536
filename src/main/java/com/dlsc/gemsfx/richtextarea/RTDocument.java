/*
 * A document made only through create, which adds the given elements with withElements.
 */
package com.dlsc.gemsfx.richtextarea;

public class RTDocument extends RTElementContainer<RTDocument> {

    private RTDocument() {

    }

    public static RTDocument create(RTElement... elements) {
        return new RTDocument().withElements(elements);
    }
}
