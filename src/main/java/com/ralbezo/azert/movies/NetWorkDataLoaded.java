/*
 * Callback for a finished background fetch, receiving a status word and the response body.
 */
package com.ralbezo.azert.movies;

public interface NetWorkDataLoaded {
    void success(final String status, final String body);
}
