/*
 * Requests are queued on one daemon worker thread, so they run strictly one after another in the
 * order execute was called. The worker calls request.execute() and then posts exactly one outcome
 * to the main looper: the exception to onException, or the result to onResponse. A listener set to
 * null before the posted runnable runs means the outcome is dropped with no error.
 */
package com.cynorio.http;

import android.os.Handler;
import android.os.Looper;

import com.cynorio.http.request.HttpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs HTTP requests one at a time on a background thread and delivers each answer on the main
 * thread to the listener the request holds at that moment.
 */
public class RequestManager {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RequestManager");
            // A daemon thread does not keep the JVM from exiting while a request is queued or
            // running.
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler handler = new Handler(Looper.getMainLooper());

    public <T> void execute(final HttpRequest<T> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final T result;
                try {
                    result = request.execute();
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            HttpRequest.OnResponseListener<T> listener = request.getOnResponseListener();
                            if (listener != null) {
                                listener.onException(e);
                            }
                        }
                    });
                    // Returning here keeps a failed request from also posting onResponse with an
                    // unset result.
                    return;
                }
                // A null result, for example from a request that skips the network, is still
                // delivered to onResponse.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        HttpRequest.OnResponseListener<T> listener = request.getOnResponseListener();
                        if (listener != null) {
                            listener.onResponse(result);
                        }
                    }
                });
            }
        });
    }
}
