/*
 * Offers the blocking CRUD calls for one entity type in several shapes, plus an asynchronous twin
 * of each. The single-item, varargs and stream forms build a list and call one of the abstract
 * collection methods, then unwrap the result. A subclass therefore only implements the batch get,
 * count, create, update and delete. async() returns an AsyncHandler whose methods each defer to
 * the matching blocking method of this same instance. The class keeps no state of its own.
 */
package io.ixnolin.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static io.ixnolin.util.concurrent.Async.supplyBlocking;

/**
 * CRUD by key. Subclasses write the collection forms; the single and varargs forms here go
 * through them.
 */
public abstract class AbstractEntityManager<K, E> {

    /**
     * Keys that match no row get no entry.
     */
    public abstract Map<K, E> get(List<K> keys);

    /**
     * Total number of stored entities, with no condition applied.
     */
    public abstract long count();

    /**
     * Hands back the given collection, its entities now as stored.
     */
    public abstract <C extends Collection<E>> C create(C entities);

    public abstract <C extends Collection<E>> C update(C entities);

    /**
     * Returns how many of the keys matched a row that is now deleted.
     */
    public abstract long delete(Collection<K> keys);

    /**
     * Looks the key up as a one-element batch; a key with no row has no map entry, so Map.get
     * yields null and the Optional is empty. List.of throws NullPointerException on a null key.
     */
    public Optional<E> get(final K key) {
        return Optional.ofNullable(get(List.of(key)).get(key));
    }

    /**
     * Joins key and keys into one list so the subclass sees a single batch: get(a, b, c) asks for
     * [a, b, c].
     */
    @SafeVarargs
    public final Map<K, E> get(final K key, final K... keys) {
        return get(list(key, keys));
    }

    /**
     * Stores one entity through a one-element list and returns element 0 of the result; a null
     * entity fails in List.of.
     */
    public E create(final E entity) {
        return create(List.of(entity)).get(0);
    }

    /**
     * create(a, b) becomes one batch call, create([a, b]).
     */
    @SafeVarargs
    public final List<E> create(final E first, final E... rest) {
        return create(list(first, rest));
    }

    /**
     * The stream is collected first, so it is consumed here and cannot be used again; an empty
     * stream gives an empty batch.
     */
    public List<E> create(final Stream<E> stream) {
        return create(stream.collect(Collectors.toList()));
    }

    /**
     * Same unwrapping as create(entity), but through the abstract update.
     */
    public E update(final E entity) {
        return update(List.of(entity)).get(0);
    }

    @SafeVarargs
    public final List<E> update(final E first, final E... rest) {
        return update(list(first, rest));
    }

    public List<E> update(final Stream<E> stream) {
        return update(stream.collect(Collectors.toList()));
    }

    /**
     * Any count above zero counts as found; for one key, a count of 0 means no row matched.
     */
    public boolean delete(final K key) {
        return delete(List.of(key)) > 0;
    }

    @SafeVarargs
    public final long delete(final K key, final K... keys) {
        return delete(list(key, keys));
    }

    /**
     * Each method runs its blocking twin through Async.supplyBlocking.
     */
    public AsyncHandler<K, E> async() {
        // Each override captures its arguments in a supplier that calls the blocking method on
        // this manager, so the work runs only when supplyBlocking runs that supplier.
        return new AsyncHandler<>() {
            @Override
            public CompletionStage<Optional<E>> get(final K key) {
                return supplyBlocking(() -> AbstractEntityManager.this.get(key));
            }

            @Override
            public CompletionStage<Map<K, E>> get(final K key, final K... keys) {
                return supplyBlocking(() -> AbstractEntityManager.this.get(key, keys));
            }

            @Override
            public CompletionStage<Map<K, E>> get(final List<K> keys) {
                return supplyBlocking(() -> AbstractEntityManager.this.get(keys));
            }

            @Override
            public CompletionStage<Long> count() {
                return supplyBlocking(AbstractEntityManager.this::count);
            }

            @Override
            public CompletionStage<E> create(final E entity) {
                return supplyBlocking(() -> AbstractEntityManager.this.create(entity));
            }

            @Override
            public CompletionStage<List<E>> create(final E first, final E... rest) {
                return supplyBlocking(() -> AbstractEntityManager.this.create(first, rest));
            }

            @Override
            public <C extends Collection<E>> CompletionStage<C> create(final C entities) {
                return supplyBlocking(() -> AbstractEntityManager.this.create(entities));
            }

            @Override
            public CompletionStage<List<E>> create(final Stream<E> stream) {
                // The stream is collected inside the supplier, so the caller must not touch it
                // after handing it over.
                return supplyBlocking(() -> AbstractEntityManager.this.create(stream));
            }

            @Override
            public CompletionStage<E> update(final E entity) {
                return supplyBlocking(() -> AbstractEntityManager.this.update(entity));
            }

            @Override
            public CompletionStage<List<E>> update(final E first, final E... rest) {
                return supplyBlocking(() -> AbstractEntityManager.this.update(first, rest));
            }

            @Override
            public <C extends Collection<E>> CompletionStage<C> update(final C entities) {
                return supplyBlocking(() -> AbstractEntityManager.this.update(entities));
            }

            @Override
            public CompletionStage<List<E>> update(final Stream<E> stream) {
                return supplyBlocking(() -> AbstractEntityManager.this.update(stream));
            }

            @Override
            public CompletionStage<Boolean> delete(final K key) {
                return supplyBlocking(() -> AbstractEntityManager.this.delete(key));
            }

            @Override
            public CompletionStage<Long> delete(final K key, final K... keys) {
                return supplyBlocking(() -> AbstractEntityManager.this.delete(key, keys));
            }

            @Override
            public CompletionStage<Long> delete(final Collection<K> keys) {
                return supplyBlocking(() -> AbstractEntityManager.this.delete(keys));
            }
        };
    }

    @SafeVarargs
    private static <T> List<T> list(final T first, final T... rest) {
        // Starts a mutable ArrayList with first, then appends rest: list(1, 2, 3) gives [1, 2, 3].
        // Because of List.of, a null first argument throws NullPointerException.
        final List<T> list = new ArrayList<>(List.of(first));
        list.addAll(Arrays.asList(rest));
        return list;
    }

    /**
     * Asynchronous form of the public API; each method returns a CompletionStage of what its
     * blocking twin returns, with boolean and long boxed.
     */
    public interface AsyncHandler<K, E> {
        CompletionStage<Optional<E>> get(K key);

        CompletionStage<Map<K, E>> get(K key, K... keys);

        CompletionStage<Map<K, E>> get(List<K> keys);

        CompletionStage<Long> count();

        CompletionStage<E> create(E entity);

        CompletionStage<List<E>> create(E first, E... rest);

        <C extends Collection<E>> CompletionStage<C> create(C entities);

        CompletionStage<List<E>> create(Stream<E> stream);

        CompletionStage<E> update(E entity);

        CompletionStage<List<E>> update(E first, E... rest);

        <C extends Collection<E>> CompletionStage<C> update(C entities);

        CompletionStage<List<E>> update(Stream<E> stream);

        CompletionStage<Boolean> delete(K key);

        CompletionStage<Long> delete(K key, K... keys);

        CompletionStage<Long> delete(Collection<K> keys);
    }
}
