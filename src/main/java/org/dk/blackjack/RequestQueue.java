/*
 * Keeps one lazily created queue that lists the running HttpRequests: add records a request and
 * starts it on a new thread, and remove drops it. Both methods are synchronized on the queue, so
 * the request threads can call remove while add runs.
 */
package org.dk.blackjack;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the running HttpRequests: add starts the request on its own thread, and the request
 * removes itself when done.
 */
final class RequestQueue {
    private static RequestQueue instance;
    private final List<HttpRequest> running = new ArrayList<HttpRequest>();

    static synchronized RequestQueue getInstance() {
        if (instance == null) instance = new RequestQueue();
        return instance;
    }

    synchronized void add(HttpRequest request) {
        running.add(request);
        new Thread(request).start();
    }

    synchronized void remove(HttpRequest request) {
        running.remove(request);
    }
}
