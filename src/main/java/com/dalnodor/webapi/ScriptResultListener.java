package com.dalnodor.webapi;

/**
 * Callback type taken by {@link WebAPI#executeScriptWithListener}; the browser host that implements WebAPI defines how it is called.
 */
public interface ScriptResultListener {
}
