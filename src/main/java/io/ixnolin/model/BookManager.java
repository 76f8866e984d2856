/*
 * Gives Book records, keyed by Integer, a typed and chainable API on top of a generic
 * EntityManager. Each top-level shortcut starts a builder from get(), select(), handle() or
 * newInstance(), which come from TypedEntityManager, and forwards one call to it. The nested Get,
 * Create and Select builders keep a handler from the base class and pass work to it; their
 * abstract chaining and caching methods are left for subclasses. Async variants wrap the
 * synchronous call in Async.supplyBlocking or Async.runBlocking and return a CompletionStage.
 * Consumer<Includes> varargs let callers choose related data, such as the author, to load with
 * each result.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.AbstractEntityManager;
import io.ixnolin.persistence.EntityManager;
import io.ixnolin.persistence.TypedEntityManager;
import io.ixnolin.util.concurrent.Async;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Supplies the nine type arguments of TypedEntityManager, so that every builder the base class
 * returns already has the Book-specific type declared below.
 */
public class BookManager extends TypedEntityManager<Integer, Book, BookManager.Get, BookManager.Create,
    BookManager.Setter, BookManager.Patch, BookManager.Select, BookManager.PredicateHandler<?>, BookManager.Includes> {

    /**
     * Hands the untyped entity manager to the base class, which all of the delegating calls below
     * go through.
     */
    public BookManager(final EntityManager<Integer, Book> entityManager) {
        super(entityManager);
    }

    // CRUD
    public Create newBook() {
        // The returned Create builder collects values through the Properties setters, and its
        // create() writes the record.
        return super.newInstance();
    }

    public PredicateHandler<Select> where() {
        // PredicateHandler<Select> fixes the callback type, so finishing a condition returns the
        // Select and the query chain can go on.
        return select().and();
    }

    /**
     * The first Sort is a separate parameter, so the call needs at least one sort key; further
     * keys go in the varargs.
     */
    public Select orderedBy(final Sort sort, Sort... sorts) {
        return select().orderedBy(sort, sorts);
    }

    public Select startAt(final int start) {
        return select().startAt(start);
    }

    public Select limitTo(final int limit) {
        return select().limitTo(limit);
    }

    @Override
    public AsyncHandler async() {
        // AsyncHandler has no fields of its own, only the outer instance, so making a new one per
        // call is cheap.
        return new AsyncHandler();
    }

    @SafeVarargs
    public final Optional<Book> get(final int id, final Consumer<Includes>... includes) {
        // An int id with includes goes through the Get builder; the result is empty when the
        // handler finds no record.
        return get().get(id, includes);
    }

    @SafeVarargs
    public final Map<Integer, Book> get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
        return get().get(ids, includes);
    }

    @SafeVarargs
    public final Optional<Book> first(final Consumer<Includes>... includes) {
        return select().first(includes);
    }

    @SafeVarargs
    public final List<Book> list(final Consumer<Includes>... includes) {
        return select().list(includes);
    }

    @SafeVarargs
    public final Book create(final Book book, final Consumer<Includes>... includes) {
        return handle().create(book, includes);
    }

    @SafeVarargs
    public final <CollectionType extends Collection<Book>> CollectionType create(final CollectionType books,
        final Consumer<Includes>... includes) {

        return handle().create(books, includes);
    }

    @SafeVarargs
    public final Book update(final Book book, final Consumer<Includes>... includes) {
        return handle().update(book, includes);
    }

    @SafeVarargs
    public final <CollectionType extends Collection<Book>> CollectionType update(final CollectionType books,
        final Consumer<Includes>... includes) {

        return handle().update(books, includes);
    }

    @SafeVarargs
    public final boolean delete(final int id, final Consumer<Includes>... includes) {
        return handle().delete(id, includes);
    }

    @SafeVarargs
    public final long delete(final Collection<Integer> ids, final Consumer<Includes>... includes) {
        return handle().delete(ids, includes);
    }

    /**
     * Two groups of methods: the ones that take includes run the outer synchronous methods on
     * Async.supplyBlocking, and the overrides without includes forward to the base class's async
     * handler.
     */
    public class AsyncHandler implements AbstractEntityManager.AsyncHandler<Integer, Book> {

        @SafeVarargs
        public final CompletionStage<Optional<Book>> get(final int id, final Consumer<Includes>... includes) {
            // The lambda captures id and includes, and the blocking lookup runs inside
            // supplyBlocking, not on the caller's thread.
            return Async.supplyBlocking(() -> BookManager.this.get(id, includes));
        }

        @SafeVarargs
        public final CompletionStage<Map<Integer, Book>> get(final Collection<Integer> ids,
            final Consumer<Includes>... includes) {

            return Async.supplyBlocking(() -> BookManager.this.get(ids, includes));
        }

        @SafeVarargs
        public final CompletionStage<Optional<Book>> first(final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.first(includes));
        }

        @SafeVarargs
        public final CompletionStage<List<Book>> list(final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.list(includes));
        }

        @SafeVarargs
        public final CompletionStage<Book> create(final Book book, final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.create(book, includes));
        }

        @SafeVarargs
        public final <CollectionType extends Collection<Book>> CompletionStage<CollectionType> create(
            final CollectionType books, final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.create(books, includes));
        }

        @SafeVarargs
        public final CompletionStage<Book> update(final Book book, final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.update(book, includes));
        }

        @SafeVarargs
        public final <CollectionType extends Collection<Book>> CompletionStage<CollectionType> update(
            final CollectionType books, final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.update(books, includes));
        }

        @SafeVarargs
        public final CompletionStage<Boolean> delete(final int id, final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.delete(id, includes));
        }

        @SafeVarargs
        public final CompletionStage<Long> delete(final Collection<Integer> ids, final Consumer<Includes>... includes) {
            return Async.supplyBlocking(() -> BookManager.this.delete(ids, includes));
        }

        /**
         * A call such as async().get(5) binds here, not to get(int, Consumer...), because Java
         * picks boxing before varargs when resolving overloads.
         */
        @Override
        public CompletionStage<Optional<Book>> get(final Integer key) {
            // BookManager.super is needed because BookManager.this.async() returns this handler,
            // so get(key) would call itself without end.
            return BookManager.super.async().get(key);
        }

        @Override
        public CompletionStage<Map<Integer, Book>> get(final Integer key, Integer... keys) {
            return BookManager.super.async().get(key, keys);
        }

        @Override
        public CompletionStage<Map<Integer, Book>> get(final List<Integer> keys) {
            return BookManager.super.async().get(keys);
        }

        @Override
        public CompletionStage<Long> count() {
            return BookManager.super.async().count();
        }

        @Override
        public CompletionStage<Book> create(final Book entity) {
            return BookManager.super.async().create(entity);
        }

        @Override
        public CompletionStage<List<Book>> create(final Book first, final Book... rest) {
            return BookManager.super.async().create(first, rest);
        }

        @Override
        public <CollectionType extends Collection<Book>> CompletionStage<CollectionType> create(
            final CollectionType entities) {
            return BookManager.super.async().create(entities);
        }

        @Override
        public CompletionStage<List<Book>> create(final Stream<Book> stream) {
            return BookManager.super.async().create(stream);
        }

        @Override
        public CompletionStage<Book> update(final Book entity) {
            return BookManager.super.async().update(entity);
        }

        @Override
        public CompletionStage<List<Book>> update(final Book first, final Book... rest) {
            return BookManager.super.async().update(first, rest);
        }

        @Override
        public CompletionStage<List<Book>> update(final Stream<Book> stream) {
            return BookManager.super.async().update(stream);
        }

        @Override
        public <CollectionType extends Collection<Book>> CompletionStage<CollectionType> update(
            final CollectionType entities) {
            return BookManager.super.async().update(entities);
        }

        @Override
        public CompletionStage<Boolean> delete(final Integer key) {
            return BookManager.super.async().delete(key);
        }

        @Override
        public CompletionStage<Long> delete(final Integer key, final Integer... keys) {
            return BookManager.super.async().delete(key, keys);
        }

        @Override
        public CompletionStage<Long> delete(final Collection<Integer> keys) {
            return BookManager.super.async().delete(keys);
        }
    }

    // CRUD caching
    public Get cached() {
        // Returns a Get builder; how long results are cached and how they are reused depends on
        // the subclass's cached().
        return get().cached();
    }

    public Get cachedFor(final Duration ttl) {
        return get().cachedFor(ttl);
    }

    public Get invalidateCache() {
        return get().invalidateCache();
    }

    public Get.Evict evictCache() {
        return get().evictCache();
    }

    /**
     * SelfType makes each setter return the implementing builder, so Create chains as Create and
     * Setter chains as Setter.
     */
    public interface Properties<SelfType> {

        SelfType name(final String name);

        SelfType author(Author author);
    }

    /**
     * The constructor is private, so sorts can only come from the three factory methods, each
     * passing a fixed field name string to BaseSort.
     */
    public static class Sort extends TypedEntityManager.BaseSort<Sort> {

        private Sort(final String fieldName) {
            super(fieldName);
        }

        public static Sort id() {
            return new Sort("id");
        }

        public static Sort name() {
            return new Sort("name");
        }

        public static Sort author() {
            return new Sort("author");
        }
    }

    /**
     * CallBack is the type returned once a condition is complete: Select for queries and Patch for
     * updates.
     */
    public interface PredicateHandler<CallBack> {
        TypedEntityManager.NumberHandler<Integer, CallBack> id();
        TypedEntityManager.StringHandler<CallBack> name();
        /**
         * Author is matched as a related entity with Long keys, although Book itself uses Integer
         * keys.
         */
        TypedEntityManager.EntityHandler<Long, Author, CallBack> author();
    }

    // CRUD inner classes
    public static abstract class Get {

        /**
         * Every read and every cache eviction in this builder, and in the Evict and AsyncHandler
         * classes inside it, goes through this one handler.
         */
        private final TypedEntityManager.GetHandler handler;

        protected Get(final TypedEntityManager.GetHandler handler) {
            this.handler = handler;
        }

        /**
         * Returns a fresh inner handler tied to this Get, so async lookups use the same handler
         * and cache settings as the synchronous ones.
         */
        public final AsyncHandler async() {
            return new AsyncHandler();
        }

        @SafeVarargs
        public final Optional<Book> get(final int id, final Consumer<Includes>... includes) {
            return handler.get(id, includes);
        }

        @SafeVarargs
        public final Map<Integer, Book> get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
            return handler.get(ids, includes);
        }

        // Cache handling
        public abstract Get cached();

        public abstract Get cachedFor(final Duration ttl);

        public abstract Get invalidateCache();

        // Evict
        public final Evict evictCache() {
            return new Evict();
        }

        public class Evict {

            public final AsyncHandler async() {
                return new AsyncHandler();
            }

            @SafeVarargs
            public final void get(final int id, final Consumer<Includes>... includes) {
                // Passes the id together with the includes to the handler's eviction, the same
                // arguments the matching get receives.
                handler.evictCache().get(id, includes);
            }

            @SafeVarargs
            public final void get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
                handler.evictCache().get(ids, includes);
            }

            /**
             * Eviction returns nothing, so runBlocking is used here and the stages complete with
             * Void.
             */
            public class AsyncHandler {

                @SafeVarargs
                public final CompletionStage<Void> get(final int id, final Consumer<Includes>... includes) {
                    return Async.runBlocking(() -> Evict.this.get(id, includes));
                }

                @SafeVarargs
                public final CompletionStage<Void> get(final Collection<Integer> ids,
                    final Consumer<Includes>... includes) {

                    return Async.runBlocking(() -> Evict.this.get(ids, includes));
                }
            }
        }

        public class AsyncHandler {

            @SafeVarargs
            public final CompletionStage<Optional<Book>> get(final int id, final Consumer<Includes>... includes) {
                return Async.supplyBlocking(() -> Get.this.get(id, includes));
            }

            @SafeVarargs
            public final CompletionStage<Map<Integer, Book>> get(final Collection<Integer> ids,
                final Consumer<Includes>... includes) {

                return Async.supplyBlocking(() -> Get.this.get(ids, includes));
            }
        }
    }

    public static abstract class Create implements Properties<Create> {

        /**
         * Held until create() runs, so the values set on the builder reach the handler only at
         * that point.
         */
        private final TypedEntityManager.CreateHandler handler;

        protected Create(final TypedEntityManager.CreateHandler handler) {
            this.handler = handler;
        }

        public final AsyncHandler async() {
            return new AsyncHandler();
        }

        @SafeVarargs
        public final Book create(final Consumer<Includes>... includes) {
            // The handler field has a raw type, so create yields an Object that has to be cast to
            // Book here.
            return (Book) handler.create(includes);
        }

        public class AsyncHandler {

            @SafeVarargs
            public final CompletionStage<Book> create(final Consumer<Includes>... includes) {
                return Async.supplyBlocking(() -> Create.this.create(includes));
            }
        }
    }

    /**
     * Setter holds the new values but has no method that runs anything, so where() must be called
     * to reach Patch and its patch().
     */
    public interface Setter extends Properties<Setter> {

        PredicateHandler<Patch> where();
    }

    /**
     * and() returns a PredicateHandler<Patch>, so extra conditions come back to this Patch before
     * patch() runs.
     */
    public interface Patch {

        // Predicate handling
        PredicateHandler<Patch> and();

        // Query execution
        long patch();

        /**
         * Fully qualified because the nested Patch interface shadows io.ixnolin.query.Patch inside
         * this class.
         */
        io.ixnolin.query.Patch.AsyncHandler<Book> async();
    }

    /**
     * first, list and delete go straight to the handler, while the filtering, paging, counting and
     * caching methods are abstract.
     */
    public static abstract class Select {

        private final TypedEntityManager.SelectHandler handler;

        protected Select(final TypedEntityManager.SelectHandler handler) {
            this.handler = handler;
        }

        public final AsyncHandler async() {
            return new AsyncHandler();
        }

        public abstract PredicateHandler<Select> and();

        public abstract Select orderedBy(Sort sort, Sort... sorts);

        /**
         * start and limit give the offset and the page size; for example startAt(20).limitTo(10)
         * asks for the third page of ten.
         */
        public abstract Select startAt(int start);

        public abstract Select limitTo(int limit);

        // Query execution
        @SafeVarargs
        public final Optional<Book> first(final Consumer<Includes>... includes) {
            return handler.first(includes);
        }

        @SafeVarargs
        public final List<Book> list(final Consumer<Includes>... includes) {
            return handler.list(includes);
        }

        /**
         * Deletes through the handler; the long it returns comes from the handler's delete.
         */
        @SafeVarargs
        public final long delete(final Consumer<Includes>... includes) {
            return handler.delete(includes);
        }

        public abstract long count();

        // Cache handling
        public abstract Select cached();

        public abstract Select cachedFor(final Duration ttl);

        public abstract Select invalidateCache();

        // Evict
        public final Evict evictCache() {
            return new Evict();
        }

        /**
         * Eviction for count takes no includes, matching count(), which has no includes parameter.
         */
        public class Evict {

            @SafeVarargs
            public final void first(final Consumer<Includes>... includes) {
                handler.evictCache().first(includes);
            }

            @SafeVarargs
            public final void list(final Consumer<Includes>... includes) {
                handler.evictCache().list(includes);
            }

            public void count() {
                handler.evictCache().count();
            }
        }

        /**
         * first, list and delete call the handler directly, but count has to go through
         * Select.this.count() because this class does not implement it.
         */
        public class AsyncHandler {

            @SafeVarargs
            public final CompletionStage<Optional<Book>> first(final Consumer<Includes>... includes) {
                return Async.supplyBlocking(() -> Select.this.handler.first(includes));
            }

            @SafeVarargs
            public final CompletionStage<List<Book>> list(final Consumer<Includes>... includes) {
                return Async.supplyBlocking(() -> Select.this.handler.list(includes));
            }

            @SafeVarargs
            public final CompletionStage<Long> delete(final Consumer<Includes>... includes) {
                return Async.supplyBlocking(() -> Select.this.handler.delete(includes));
            }

            public final CompletionStage<Long> count() {
                // Uses whatever count() the concrete Select subclass supplies, run on
                // supplyBlocking.
                return Async.supplyBlocking(() -> Select.this.count());
            }
        }
    }

    // Includes
    public static class Includes {

        /**
         * Each Consumer<Includes> passed to a query gets an Includes built on this handler and
         * calls author() or none() on it.
         */
        private final TypedEntityManager.IncludesHandler handler;

        public Includes(final TypedEntityManager.IncludesHandler handler) {
            this.handler = handler;
        }

        /**
         * Registers the relation under the string "author"; the nested AuthorManager.Includes
         * consumers pick which of the author's own relations are loaded with it.
         */
        @SafeVarargs
        public final void author(final Consumer<AuthorManager.Includes>... includes) {
            handler.include("author", includes);
        }

        /**
         * Forwards to the handler's none(), for a caller that asks for no related data.
         */
        public void none() {
            handler.none();
        }
    }
}
