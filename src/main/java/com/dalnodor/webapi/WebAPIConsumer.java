package com.dalnodor.webapi;

/**
 * Receives the WebAPI of a node's scene (see {@link WebAPI#getWebAPI(javafx.scene.Node, WebAPIConsumer)}).
 */
@FunctionalInterface
public interface WebAPIConsumer {
    void consume(WebAPI webAPI);
}
