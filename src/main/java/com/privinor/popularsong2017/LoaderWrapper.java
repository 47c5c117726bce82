package com.privinor.popularsong2017;

/**
 * Receives an AsyncLoader's result on the main thread.
 */
public interface LoaderWrapper {
    void postHook(Object returnObject);
}
