/*
 * Callbacks through which Engine reports logs, status, messages and connection errors.
 */
package com.miberix.redpillracoon.core;

public interface EventListener {
    void onLog(String text);

    void onStatus(String status);

    void onMessage(String peer, String direction, String body);

    void onError(String message);
}
