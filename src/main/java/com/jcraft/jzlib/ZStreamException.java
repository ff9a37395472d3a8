/*
 * An IOException, so inflate errors from ZInputStream reach ordinary I/O handlers.
 */
package com.jcraft.jzlib;

import java.io.IOException;

public class ZStreamException extends IOException {
    public ZStreamException(String message) {
        super(message);
    }
}
