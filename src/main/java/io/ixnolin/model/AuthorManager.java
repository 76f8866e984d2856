/*
 * Provides a typed query and persistence front end for Author entities keyed by Long, layered over
 * the EntityManager handed to the superclass. Shortcuts on the manager take a builder from the
 * inherited select(), get(), handle() or newInstance() and forward to it, so where(), orderedBy()
 * or get(id) simply start the matching chain. Get, Select and Create each wrap a handler and
 * forward reads, deletes, inserts and cache eviction to it. Their inner AsyncHandler classes wrap
 * the same calls in Async and return a CompletionStage. Includes consumers, passed as varargs,
 * travel unchanged down to the handlers to pick related data such as books.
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
 * The type arguments bind the key type Long, the entity Author and this file's nested builder
 * types, which is why select() and get() here return this file's Select and Get.
 */
@SuppressWarnings({"unused"})
public class AuthorManager
    extends TypedEntityManager<
        Long,
        Author,
        AuthorManager.Get,
        AuthorManager.Create,
        AuthorManager.Setter,
        AuthorManager.Patch,
        AuthorManager.Select,
        AuthorManager.PredicateHandler<?>,
        AuthorManager.Includes
        >
{
    // Passes the untyped EntityManager for Author to the superclass, which supplies the select(),
    // get(), handle() and newInstance() builders used by every shortcut below.
    public AuthorManager(final EntityManager<Long, Author> entityManager)
    {
        super(entityManager);
    }

    // Starts a Create builder with the name already set. Create implements Properties<Create>, so
    // name returns the builder and callers can chain books(...) before create().
    public Create newAuthor(final String name)
    {
        return super.newInstance()
            .name(name);
    }

    // Opens a predicate chain whose callback type is Select, so the field predicates lead back to
    // a Select where ordering, paging or list() can follow.
    public PredicateHandler<Select> where()
    {
        return select().and();
    }

    // The signature needs at least one Sort, with any further keys in the varargs, so an empty
    // ordering cannot be asked for here.
    public Select orderedBy(final Sort sort, final Sort... sorts)
    {
        return select().orderedBy(sort, sorts);
    }

    // Same shortcut pattern as orderedBy: a Select from select() with only the offset applied.
    public Select startAt(final int start)
    {
        return select().startAt(start);
    }

    public Select limitTo(final int limit)
    {
        return select().limitTo(limit);
    }

    // Builds a new AsyncHandler bound to this manager on each call. Its overrides reach the parent
    // handler through AuthorManager.super.async(), because async() on this manager returns this
    // class again and would call back into the same override.
    @Override
    public AsyncHandler async()
    {
        return new AsyncHandler();
    }

    // Single-key read forwarded to the Get builder; the includes consumers are passed through
    // untouched.
    @SafeVarargs
    public final Optional<Author> get(final long id, final Consumer<Includes>... includes)
    {
        return get().get(id, includes);
    }

    // Batch read; the result is a map keyed by id, not a list in the order of ids.
    @SafeVarargs
    public final Map<Long, Author> get(final Collection<Long> ids, final Consumer<Includes>... includes)
    {
        return get().get(ids, includes);
    }

    // Runs on a Select from select() with no predicates, ordering or paging added here.
    @SafeVarargs
    public final Optional<Author> first(final Consumer<Includes>... includes)
    {
        return select().first(includes);
    }

    @SafeVarargs
    public final List<Author> list(final Consumer<Includes>... includes)
    {
        return select().list(includes);
    }

    // Writes go through the inherited handle() rather than a builder; includes are forwarded as
    // given.
    @SafeVarargs
    public final Author create(final Author author, final Consumer<Includes>... includes)
    {
        return handle().create(author, includes);
    }

    // The CollectionType parameter lets a caller get back the same collection type it passed in,
    // e.g. a Set<Author> in gives a Set<Author> out.
    @SafeVarargs
    public final <CollectionType extends Collection<Author>> CollectionType create(final CollectionType authors, final Consumer<Includes>... includes)
    {
        return handle().create(authors, includes);
    }

    @SafeVarargs
    public final Author update(final Author author, final Consumer<Includes>... includes)
    {
        return handle().update(author, includes);
    }

    @SafeVarargs
    public final <CollectionType extends Collection<Author>> CollectionType update(final CollectionType authors, final Consumer<Includes>... includes)
    {
        return handle().update(authors, includes);
    }

    // The single-id delete returns a boolean, while the batch form below returns a long.
    @SafeVarargs
    public final boolean delete(final long id, final Consumer<Includes>... includes)
    {
        return handle().delete(id, includes);
    }

    @SafeVarargs
    public final long delete(final Collection<Long> ids, final Consumer<Includes>... includes)
    {
        return handle().delete(ids, includes);
    }

    // The constructor is private, so sort keys can only come from the static factories, each
    // passing one fixed field name string to BaseSort.
    public static class Sort
        extends BaseSort<Sort>
    {
        private Sort(final String fieldName)
        {
            super(fieldName);
        }

        public static Sort id()
        {
            return new Sort("id");
        }

        public static Sort name()
        {
            return new Sort("name");
        }

        public static Sort books()
        {
            return new Sort("books");
        }
    }

    // One predicate entry per Author field, with a handler type that fits the field: numeric for
    // id, string for name, object for the books list. CallBack is the type each chain returns to.
    public interface PredicateHandler<CallBack>
    {
        NumberHandler<Long, CallBack> id();
        StringHandler<CallBack> name();
        ObjectHandler<List, CallBack> books();
    }

    // Wraps an IncludesHandler and turns typed calls into include requests on it.
    public static class Includes
    {
        private final IncludesHandler handler;

        public Includes(final IncludesHandler handler)
        {
            this.handler = handler;
        }

        /**
         * Includes the "books" relation and forwards nested BookManager.Includes consumers, so the
         * related books can pick their own includes in turn.
         */
        @SafeVarargs
        public final void books(final Consumer<BookManager.Includes>... includes)
        {
            this.handler.include("books", includes);
        }


        public void none()
        {
            this.handler.none();
        }
    }

    // Update-by-condition chain: and() adds predicates typed back to Patch, patch() runs it and
    // returns a long, and async() hands over the query package's async handler for Author.
    public interface Patch
    {
        PredicateHandler<Patch> and();
        long patch();
        io.ixnolin.query.Patch.AsyncHandler<Author> async();
    }

    // SelfType lets Setter and Create share one set of field setters while each returns its own
    // type for chaining.
    public interface Properties<SelfType>
    {
        SelfType name(String name);
        SelfType books(List<Book> books);
    }

    // After the setters, where() moves to predicates typed for Patch, so the chain ends in
    // Patch.patch().
    public interface Setter
        extends Properties<Setter>
    {
        PredicateHandler<Patch> where();
    }

    // Abstract because it declares the Properties setters without implementing them; a concrete
    // subclass supplies them, while the insert itself goes to the CreateHandler.
    public abstract static class Create
        implements Properties<Create>
    {
        private final CreateHandler handler;

        protected Create(final CreateHandler handler)
        {
            this.handler = handler;
        }

        public final AsyncHandler async()
        {
            return new AsyncHandler();
        }

        @SafeVarargs
        public final Author create(final Consumer<Includes>... includes)
        {
            return this.handler.create(includes);
        }

        /**
         * Non-static inner class so it can reach its enclosing builder through Create.this.
         */
        public class AsyncHandler
        {
            @SafeVarargs
            public final CompletionStage<Author> create(final Consumer<Includes>... includes)
            {
                // The synchronous create runs inside Async.supplyBlocking, and its result becomes
                // the CompletionStage value.
                return Async.supplyBlocking(() -> Create.this.create(includes));
            }
        }
    }

    // first, list and delete forward straight to the SelectHandler, while count and every chain
    // step are abstract and left to a subclass.
    public abstract static class Select
    {
        private final SelectHandler handler;

        protected Select(final SelectHandler handler)
        {
            this.handler = handler;
        }

        public final AsyncHandler async()
        {
            return new AsyncHandler();
        }

        @SafeVarargs
        public final Optional<Author> first(final Consumer<Includes>... includes)
        {
            return this.handler.first(includes);
        }

        @SafeVarargs
        public final List<Author> list(final Consumer<Includes>... includes)
        {
            return this.handler.list(includes);
        }

        @SafeVarargs
        public final long delete(final Consumer<Includes>... includes)
        {
            return this.handler.delete(includes);
        }

        /**
         * Chain steps return a Select so calls can be strung together before a final first(),
         * list(), delete() or count().
         */
        public abstract long count();
        public abstract PredicateHandler<Select> and();
        public abstract Select orderedBy(Sort sort, Sort... sorts);
        public abstract Select startAt(int start);
        public abstract Select limitTo(int limit);
        public abstract Select cached();
        public abstract Select cachedFor(Duration ttl);
        public abstract Select invalidateCache();

        /**
         * Each method wraps the matching synchronous call in Async.supplyBlocking.
         */
        public class AsyncHandler
        {
            @SafeVarargs
            public final CompletionStage<Optional<Author>> first(final Consumer<Includes>... includes)
            {
                return Async.supplyBlocking(() -> handler.first(includes));
            }

            @SafeVarargs
            public final CompletionStage<List<Author>> list(final Consumer<Includes>... includes)
            {
                return Async.supplyBlocking(() -> handler.list(includes));
            }

            @SafeVarargs
            public final CompletionStage<Long> delete(final Consumer<Includes>... includes)
            {
                return Async.supplyBlocking(() -> handler.delete(includes));
            }

            public final CompletionStage<Long> count()
            {
                // Goes through Select.this.count() rather than the handler because count is
                // abstract here and has no forwarding method.
                return Async.supplyBlocking(() -> Select.this.count());
            }
        }

        public final Evict evictCache()
        {
            return new Evict();
        }

        /**
         * Mirrors first, list and count with the same parameters, fetching handler.evictCache() on
         * every call and passing the includes through.
         */
        public class Evict
        {
            @SafeVarargs
            public final void first(final Consumer<Includes>... includes)
            {
                Select.this.handler.evictCache().first(includes);
            }

            @SafeVarargs
            public final void list(final Consumer<Includes>... includes)
            {
                Select.this.handler.evictCache().list(includes);
            }

            public void count()
            {
                Select.this.handler.evictCache().count();
            }
        }
    }

    // Cache settings reached from the manager apply to the Get builder only; caching for first or
    // list is set on a Select, e.g. select().cached().
    public AuthorManager.Get cached()
    {
        return get().cached();
    }

    public AuthorManager.Get cachedFor(final Duration ttl)
    {
        return get().cachedFor(ttl);
    }

    public AuthorManager.Get invalidateCache()
    {
        return get().invalidateCache();
    }

    // Gives the Evict of the Get builder, for dropping cached by-key reads.
    public AuthorManager.Get.Evict evictCache()
    {
        return get().evictCache();
    }

    // By-key read builder: get forwards to the GetHandler, while the cache settings are abstract
    // for a subclass to supply.
    public abstract static class Get
    {
        private final GetHandler handler;

        protected Get(final GetHandler handler)
        {
            this.handler = handler;
        }

        public final Get.AsyncHandler async()
        {
            return new AsyncHandler();
        }

        @SafeVarargs
        public final Optional<Author> get(final long id, final Consumer<Includes>... includes)
        {
            return this.handler.get(id, includes);
        }

        @SafeVarargs
        public final Map<Long, Author> get(final Collection<Long> ids, final Consumer<Includes>... includes)
        {
            return this.handler.get(ids, includes);
        }

        public abstract Get cached();
        public abstract Get cachedFor(Duration ttl);
        public abstract Get invalidateCache();

        /**
         * Each method wraps the matching synchronous get in Async.supplyBlocking through Get.this.
         */
        public class AsyncHandler
        {
            @SafeVarargs
            public final CompletionStage<Optional<Author>> get(final long id, final Consumer<Includes>... includes)
            {
                return Async.supplyBlocking(() -> Get.this.get(id, includes));
            }

            @SafeVarargs
            public final CompletionStage<Map<Long, Author>> get(final Collection<Long> ids, final Consumer<Includes>... includes)
            {
                return Async.supplyBlocking(() -> Get.this.get(ids, includes));
            }
        }

        public final Evict evictCache()
        {
            return new Evict();
        }

        /**
         * Mirrors the two get overloads so by-key cache entries can be evicted one at a time or in
         * a batch.
         */
        public class Evict
        {
            public final Get.Evict.AsyncHandler async()
            {
                return new Get.Evict.AsyncHandler();
            }

            @SafeVarargs
            public final void get(final long id, final Consumer<Includes>... includes)
            {
                Get.this.handler.evictCache().get(id, includes);
            }

            @SafeVarargs
            public final void get(final Collection<Long> ids, final Consumer<Includes>... includes)
            {
                Get.this.handler.evictCache().get(ids, includes);
            }

            /**
             * Eviction returns nothing, so these wrap it with Async.runBlocking and give a
             * CompletionStage<Void>.
             */
            public class AsyncHandler
            {
                @SafeVarargs
                public final CompletionStage<Void> get(final long id, final Consumer<Includes>... includes)
                {
                    return Async.runBlocking(() -> Evict.this.get(id, includes));
                }

                @SafeVarargs
                public final CompletionStage<Void> get(final Collection<Long> ids, final Consumer<Includes>... includes)
                {
                    return Async.runBlocking(() -> Evict.this.get(ids, includes));
                }
            }
        }
    }

    // Holds two groups of methods: the overloads taking includes wrap this manager's own
    // synchronous methods in Async.supplyBlocking, while the @Override methods required by
    // AbstractEntityManager.AsyncHandler forward to the superclass handler.
    public class AsyncHandler
        implements AbstractEntityManager.AsyncHandler<Long, Author>
    {
        @SafeVarargs
        public final CompletionStage<Optional<Author>> get(final long id, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.get(id, includes));
        }

        @SafeVarargs
        public final CompletionStage<Map<Long, Author>> get(final Collection<Long> ids, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.get(ids, includes));
        }

        @SafeVarargs
        public final CompletionStage<Optional<Author>> first(final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.first(includes));
        }

        @SafeVarargs
        public final CompletionStage<List<Author>> list(final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.list(includes));
        }

        /**
         * Runs AuthorManager.this.create on the async path, so the includes reach handle() just as
         * in the synchronous call.
         */
        @SafeVarargs
        public final CompletionStage<Author> create(final Author author, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.create(author, includes));
        }

        @SafeVarargs
        public final <CollectionType extends Collection<Author>> CompletionStage<CollectionType> create(final CollectionType authors, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.create(authors, includes));
        }

        @SafeVarargs
        public final CompletionStage<Author> update(final Author author, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.update(author, includes));
        }

        @SafeVarargs
        public final <CollectionType extends Collection<Author>> CompletionStage<CollectionType> update(final CollectionType authors, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.update(authors, includes));
        }

        @SafeVarargs
        public final CompletionStage<Boolean> delete(final long id, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.delete(id, includes));
        }

        @SafeVarargs
        public final CompletionStage<Long> delete(final Collection<Long> ids, final Consumer<Includes>... includes)
        {
            return Async.supplyBlocking(() -> AuthorManager.this.delete(ids, includes));
        }

        /**
         * AuthorManager.super.async() gets the parent's handler; async() on this manager would
         * return this class and call back into this same method.
         */
        @Override
        public CompletionStage<Optional<Author>> get(final Long key)
        {
            return AuthorManager.super.async().get(key);
        }

        @Override
        public CompletionStage<Map<Long, Author>> get(final Long key, final Long... keys)
        {
            return AuthorManager.super.async().get(key, keys);
        }

        @Override
        public CompletionStage<Map<Long, Author>> get(final List<Long> keys)
        {
            return AuthorManager.super.async().get(keys);
        }

        @Override
        public CompletionStage<Long> count()
        {
            return AuthorManager.super.async().count();
        }

        @Override
        public CompletionStage<Author> create(final Author entity)
        {
            return AuthorManager.super.async().create(entity);
        }

        @Override
        public CompletionStage<List<Author>> create(final Author first, final Author... rest)
        {
            return AuthorManager.super.async().create(first, rest);
        }

        @Override
        public <CT extends Collection<Author>> CompletionStage<CT> create(final CT entities)
        {
            return AuthorManager.super.async().create(entities);
        }

        /**
         * The Stream overloads exist only on the parent handler, so they are forwarded too and
         * give a List.
         */
        @Override
        public CompletionStage<List<Author>> create(final Stream<Author> stream)
        {
            return AuthorManager.super.async().create(stream);
        }

        @Override
        public CompletionStage<Author> update(final Author entity)
        {
            return AuthorManager.super.async().update(entity);
        }

        @Override
        public CompletionStage<List<Author>> update(final Author first, final Author... rest)
        {
            return AuthorManager.super.async().update(first, rest);
        }

        @Override
        public CompletionStage<List<Author>> update(final Stream<Author> stream)
        {
            return AuthorManager.super.async().update(stream);
        }

        @Override
        public <CT extends Collection<Author>> CompletionStage<CT> update(final CT entities)
        {
            return AuthorManager.super.async().update(entities);
        }

        /**
         * As in the synchronous API, a single-key delete yields a Boolean and the multi-key forms
         * yield a Long.
         */
        @Override
        public CompletionStage<Boolean> delete(final Long key)
        {
            return AuthorManager.super.async().delete(key);
        }

        @Override
        public CompletionStage<Long> delete(final Long key, final Long... keys)
        {
            return AuthorManager.super.async().delete(key, keys);
        }

        @Override
        public CompletionStage<Long> delete(final Collection<Long> keys)
        {
            return AuthorManager.super.async().delete(keys);
        }
    }
}
