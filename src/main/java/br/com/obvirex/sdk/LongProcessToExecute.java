package br.com.obvirex.sdk;

/**
 * Callbacks around a long process: start before it runs and complete after it ends.
 */
public interface LongProcessToExecute {

    void start();

    void complete();
}
