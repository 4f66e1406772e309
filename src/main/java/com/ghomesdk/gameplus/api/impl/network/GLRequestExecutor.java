package com.ghomesdk.gameplus.api.impl.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs platform requests off the UI thread; their onSuccess and onFailure run on that thread too.
 */
public class GLRequestExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "GLRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void doAsync(final GLPostRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.execute();
            }
        });
    }
}
