package io.ixnolin.util.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Runs blocking calls off the caller's thread. The threads are daemons, so a program that used
 * them can still exit.
 */
public final class Async {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "async-blocking");
        thread.setDaemon(true);
        return thread;
    });

    private Async() {
    }

    public static <T> CompletionStage<T> supplyBlocking(final Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, EXECUTOR);
    }

    public static CompletionStage<Void> runBlocking(final Runnable runnable) {
        return CompletableFuture.runAsync(runnable, EXECUTOR);
    }
}
