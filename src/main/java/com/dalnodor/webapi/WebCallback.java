package com.dalnodor.webapi;

/**
 * Callback type taken by {@link WebAPI#registerJavaFunction}; the browser host that implements WebAPI defines how it is called.
 */
public interface WebCallback {
}
