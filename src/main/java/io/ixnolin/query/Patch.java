package io.ixnolin.query;

import java.util.concurrent.CompletionStage;

/**
 * A patch sets values on every row that its conditions match.
 */
public interface Patch {

    /**
     * Completes with the number of rows changed.
     */
    interface AsyncHandler<E> {
        CompletionStage<Long> patch();
    }
}
