/*
 * Process-wide dispatcher that collects BaseRequest objects and runs each one on a shared pool of
 * three threads. enqueue puts a request in an incoming list and schedules this object's run, which
 * moves incoming requests to a pending list and then hands each pending one to a RequestTask. Both
 * lists are copy-on-write, so several run passes can iterate them at once while others remove
 * entries.
 */
package com.zalvilor.android.airshare.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class RequestDispatcher implements Runnable {

    private static final String TAG = RequestDispatcher.class.getSimpleName();

    private static RequestDispatcher instance = null;


    private List<BaseRequest> pending;


    private List<BaseRequest> incoming;


    private final Executor executor;

    private RequestDispatcher() {
        this.pending = new CopyOnWriteArrayList<BaseRequest>();
        this.incoming = new CopyOnWriteArrayList<BaseRequest>();
        // Dispatch passes and request tasks share these three threads; extra work waits in the
        // pool's queue.
        this.executor = Executors.newFixedThreadPool(3);
    }

    public static RequestDispatcher getInstance() {
        if (null == instance) {
            instance = new RequestDispatcher();
        }
        return instance;
    }


    public void enqueue(BaseRequest request) {
        if (null == request) {
            return;
        }

        // contains uses equals, so a request that is already waiting is not added twice, but a
        // dispatch pass is still scheduled.
        if (!incoming.contains(request)) {
            incoming.add(request);
        }
        executor.execute(this);
    }


    @Override
    public void run() {

        // move incoming requests to the pending list
        for (BaseRequest request : incoming) {
            if (!pending.contains(request)) {
                pending.add(request);
            }
            incoming.remove(request);
        }


        for (BaseRequest request : pending) {
            // Only the pass that takes the request off the list runs it.
            if (pending.remove(request)) {
                RequestTask task = new RequestTask(request);
                executor.execute(task);
            }
        }
    }

    private class RequestTask implements Runnable {

        private BaseRequest request;

        public RequestTask(BaseRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // onFinish runs before the readiness check; an exception from it or from
            // isNetworkReady is not caught here and ends the task on its pool thread.
            request.onFinish();
            if (request.isNetworkReady()) {
                try {
                    request.onDestroy();

                    // After onDestroy, exactly one of onPrepare or onRelease runs, chosen by
                    // shouldRetry; when the network is not ready, none of these three runs.
                    if (request.shouldRetry()) {
                        request.onPrepare();
                    } else {
                        request.onRelease();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
