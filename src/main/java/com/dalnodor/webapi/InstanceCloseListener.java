package com.dalnodor.webapi;

/**
 * Listener type taken by {@link WebAPI#addInstanceCloseListener}; the browser host that implements WebAPI defines how it is called.
 */
public interface InstanceCloseListener {
}
