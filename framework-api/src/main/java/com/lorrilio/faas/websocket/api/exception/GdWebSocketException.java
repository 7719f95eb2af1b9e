/*
 * Unchecked error type for this client; the invoker throws it for rejected input and wraps send
 * failures with their cause.
 */
package com.lorrilio.faas.websocket.api.exception;

public class GdWebSocketException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GdWebSocketException() {
        super();
    }

    public GdWebSocketException(String msg) {
        super(msg);
    }

    public GdWebSocketException(String msg, Throwable e) {
        super(msg, e);
    }

}
