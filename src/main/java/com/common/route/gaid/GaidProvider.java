/*
 * Declares the two calls that an advertising-id route implementation must provide.
 */
package com.common.route.gaid;

/**
 * The advertising-id route: fetches the Google advertising id and answers it.
 */
public interface GaidProvider {
    void initGaid();

    String getGAID();
}
