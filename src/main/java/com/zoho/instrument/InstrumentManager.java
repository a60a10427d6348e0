/*
 * Keeps the request of each thread in a ThreadLocal from startRequest to completeRequest, and
 * hands the request to RequestHolder at both ends. Calls started on that thread find their request
 * here.
 */
package com.zoho.instrument;

/**
 * What the application calls around each request, on the request's own thread.
 */
public class InstrumentManager {
    private static final ThreadLocal<Request> currentRequest = new ThreadLocal<>();

    public static Request getCurrentRequest() {
        return currentRequest.get();
    }

    public static void startRequest(Request req) {
        currentRequest.set(req);
        RequestHolder.addStartedRequest(req);
    }

    public static void completeRequest() throws Exception {
        Request req = currentRequest.get();
        // completeRequest has a precondition: startRequest must have run on the same thread, or
        // req is null here.
        req.setDuration(System.currentTimeMillis() - req.getStartTime());
        req.computeCpuTimeAndMemoryAllocated();
        // Once the request is removed, a Call completed later on this thread finds no request and
        // is not added to it.
        currentRequest.remove();
        RequestHolder.addCompletedRequest(req);
    }
}
