/*
 * A callback pair through which a plugin call reports either its result or an error message.
 */
package com.garvalio.fm.core;

/**
 * Handed in by the caller of PluginBase.execute; the plugin answers through it.
 */
public interface PluginResponse {

    void onSuccess(Object result);

    void onError(String message);
}
