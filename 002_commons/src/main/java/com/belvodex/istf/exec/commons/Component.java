package com.belvodex.istf.exec.commons;

/**
 * Service which internally uses resources that should be demolished to ensure correct VM shutdown.
 */
public interface Component {

    /**
     * Acquires the resources that stop() must release.
     */
    void start();

    void stop();

}
