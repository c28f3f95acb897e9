package com.belrolia.bstats.cloud;

import java.io.IOException;

/**
 * The server answered with an error status instead of a report answer.
 */
public class ServerException extends IOException {
    public ServerException(int error, String message) {
        super(message);
    }
}
