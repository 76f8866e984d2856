/*
 * Provides the same typed query and persistence front end for Bean entities keyed by Integer, laid
 * out like AuthorManager but without relations. Bean has only id and name, so reads, creates and
 * deletes take no Includes consumers, and Includes offers only none(). The manager's shortcuts
 * start Select or Get chains taken from the inherited select() and get(). Its AsyncHandler adds
 * async first() and list() and forwards every other contract method to the superclass handler.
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
import java.util.stream.Stream;

/**
 * Binds Integer keys, the Bean entity and this file's builder types, so the inherited select() and
 * get() return this file's Select and Get.
 */
public class BeanManager
    extends TypedEntityManager<
        Integer,
        Bean,
        BeanManager.Get,
        BeanManager.Create,
        BeanManager.Setter,
        BeanManager.Patch,
        BeanManager.Select,
        BeanManager.PredicateHandler<?>,
        BeanManager.Includes
        >
{
    /**
     * Passes the untyped EntityManager for Bean to the superclass that supplies the builders.
     */
    public BeanManager(final EntityManager<Integer, Bean> entityManager)
    {
        super(entityManager);
    }

    /**
     * Unlike the Author version, no field is preset; callers set name on the Create builder before
     * create().
     */
    public Create newBean()
    {
        return super.newInstance();
    }

    /**
     * Opens predicates typed back to Select so ordering, paging or list() can follow.
     */
    public PredicateHandler<Select> where()
    {
        return select().and();
    }

    /**
     * At least one Sort is required by the signature; further keys go in the varargs.
     */
    public Select orderedBy(final Sort sort, final Sort... sorts)
    {
        return select().orderedBy(sort, sorts);
    }

    public Select startAt(final int start)
    {
        return select().startAt(start);
    }

    public Select limitTo(final int limit)
    {
        return select().limitTo(limit);
    }

    /**
     * Gives a new AsyncHandler each call; its overrides use BeanManager.super.async(), because
     * async() here returns this class and would call back into the same methods.
     */
    @Override
    public AsyncHandler async()
    {
        return new AsyncHandler();
    }

    /**
     * Both shortcuts run on a Select from select() with no predicates, ordering or paging added
     * here.
     */
    public Optional<Bean> first()
    {
        return select().first();
    }

    public List<Bean> list()
    {
        return select().list();
    }

    /**
     * The constructor is private, so sort keys come only from the id and name factories.
     */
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
    }

    /**
     * Numeric predicates for the Integer id and string predicates for name; CallBack is the type
     * each chain returns to.
     */
    public interface PredicateHandler<CallBack>
    {
        NumberHandler<Integer, CallBack> id();
        StringHandler<CallBack> name();
    }

    /**
     * Bean has no relations, so the only include choice forwarded to the handler is none().
     */
    public static class Includes
    {
        private final IncludesHandler handler;

        public Includes(final IncludesHandler handler)
        {
            this.handler = handler;
        }

        public void none()
        {
            this.handler.none();
        }
    }

    /**
     * Update-by-condition chain: and() narrows with predicates typed back to Patch, and patch()
     * runs it and returns a long.
     */
    public interface Patch
    {
        PredicateHandler<Patch> and();
        long patch();
        io.ixnolin.query.Patch.AsyncHandler<Bean> async();
    }

    /**
     * SelfType lets Setter and Create share the name setter while each returns its own type.
     */
    public interface Properties<SelfType>
    {
        SelfType name(String name);
    }

    public interface Setter
        extends Properties<Setter>
    {
        PredicateHandler<Patch> where();
    }

    /**
     * Abstract because name is declared through Properties but not implemented; the insert itself
     * is forwarded to the CreateHandler.
     */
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

        public Bean create()
        {
            return this.handler.create();
        }

        /**
         * Non-static so the async create can call back into the enclosing builder through
         * Create.this.
         */
        public class AsyncHandler
        {
            public final CompletionStage<Bean> create()
            {
                return Async.supplyBlocking(() -> Create.this.create());
            }
        }
    }

    /**
     * first, list and delete go straight to the SelectHandler; count and the chain steps are
     * abstract for a subclass.
     */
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

        public final Optional<Bean> first()
        {
            return this.handler.first();
        }

        public final List<Bean> list()
        {
            return this.handler.list();
        }

        public final long delete()
        {
            return this.handler.delete();
        }

        public abstract long count();
        public abstract PredicateHandler<Select> and();
        public abstract Select orderedBy(Sort sort, Sort... sorts);
        public abstract Select startAt(int start);
        public abstract Select limitTo(int limit);
        public abstract Select cached();
        public abstract Select cachedFor(final Duration ttl);
        public abstract Select invalidateCache();

        /**
         * Wraps each read or delete in Async.supplyBlocking; count goes through Select.this
         * because it is abstract and has no handler forwarding method here.
         */
        public class AsyncHandler
        {
            public final CompletionStage<Optional<Bean>> first()
            {
                return Async.supplyBlocking(() -> handler.first());
            }

            public final CompletionStage<List<Bean>> list()
            {
                return Async.supplyBlocking(() -> handler.list());
            }

            public final CompletionStage<Long> delete()
            {
                return Async.supplyBlocking(() -> handler.delete());
            }

            public final CompletionStage<Long> count()
            {
                return Async.supplyBlocking(() -> Select.this.count());
            }
        }

        public final Evict evictCache()
        {
            return new Evict();
        }

        /**
         * Mirrors first, list and count, fetching handler.evictCache() on each call.
         */
        public class Evict
        {
            public final void first()
            {
                Select.this.handler.evictCache().first();
            }

            public final void list()
            {
                Select.this.handler.evictCache().list();
            }

            public void count()
            {
                Select.this.handler.evictCache().count();
            }
        }
    }

    /**
     * Cache settings reached from the manager affect the by-key Get builder only, not Select
     * reads.
     */
    public BeanManager.Get cached()
    {
        return get().cached();
    }

    public BeanManager.Get cachedFor(final Duration ttl)
    {
        return get().cachedFor(ttl);
    }

    public BeanManager.Get invalidateCache()
    {
        return get().invalidateCache();
    }

    public BeanManager.Get.Evict evictCache()
    {
        return get().evictCache();
    }

    /**
     * By-key read builder over a GetHandler; cache settings are abstract for a subclass.
     */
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

        /**
         * Takes a primitive int; the batch form below returns a map keyed by Integer id.
         */
        public final Optional<Bean> get(final int id)
        {
            return this.handler.get(id);
        }

        public final Map<Integer, Bean> get(final Collection<Integer> ids)
        {
            return this.handler.get(ids);
        }

        public abstract Get cached();
        public abstract Get cachedFor(Duration ttl);
        public abstract Get invalidateCache();

        /**
         * Wraps the synchronous gets in Async.supplyBlocking through Get.this.
         */
        public class AsyncHandler
        {
            public final CompletionStage<Optional<Bean>> get(final int id)
            {
                return Async.supplyBlocking(() -> Get.this.get(id));
            }

            public final CompletionStage<Map<Integer, Bean>> get(final Collection<Integer> ids)
            {
                return Async.supplyBlocking(() -> Get.this.get(ids));
            }
        }

        public final Evict evictCache()
        {
            return new Evict();
        }

        /**
         * Evicts by-key cache entries with the same arguments as the two get overloads.
         */
        public class Evict
        {
            public final Get.Evict.AsyncHandler async()
            {
                return new Get.Evict.AsyncHandler();
            }

            public final void get(final int id)
            {
                Get.this.handler.evictCache().get(id);
            }

            public final void get(final Collection<Integer> ids)
            {
                Get.this.handler.evictCache().get(ids);
            }

            /**
             * Eviction is void, so Async.runBlocking is used and the stage completes with Void.
             */
            public class AsyncHandler
            {
                public final CompletionStage<Void> get(final int id)
                {
                    return Async.runBlocking(() -> Evict.this.get(id));
                }

                public final CompletionStage<Void> get(final Collection<Integer> ids)
                {
                    return Async.runBlocking(() -> Evict.this.get(ids));
                }
            }
        }
    }

    /**
     * Besides first() and list(), every method is an override of
     * AbstractEntityManager.AsyncHandler that forwards to the superclass handler.
     */
    public class AsyncHandler
        implements AbstractEntityManager.AsyncHandler<Integer, Bean>
    {
        /**
         * Runs the manager's own synchronous first() in Async.supplyBlocking.
         */
        public final CompletionStage<Optional<Bean>> first()
        {
            return Async.supplyBlocking(() -> BeanManager.this.first());
        }

        public final CompletionStage<List<Bean>> list()
        {
            return Async.supplyBlocking(() -> BeanManager.this.list());
        }

        /**
         * BeanManager.super.async() reaches the parent's handler; using async() here would return
         * this class and call back into this method.
         */
        @Override
        public CompletionStage<Optional<Bean>> get(final Integer key)
        {
            return BeanManager.super.async().get(key);
        }

        @Override
        public CompletionStage<Map<Integer, Bean>> get(final Integer key, final Integer... keys)
        {
            return BeanManager.super.async().get(key, keys);
        }

        @Override
        public CompletionStage<Map<Integer, Bean>> get(final List<Integer> keys)
        {
            return BeanManager.super.async().get(keys);
        }

        @Override
        public CompletionStage<Long> count()
        {
            return BeanManager.super.async().count();
        }

        @Override
        public CompletionStage<Bean> create(final Bean entity)
        {
            return BeanManager.super.async().create(entity);
        }

        @Override
        public CompletionStage<List<Bean>> create(final Bean first, final Bean... rest)
        {
            return BeanManager.super.async().create(first, rest);
        }

        @Override
        public <CT extends Collection<Bean>> CompletionStage<CT> create(final CT entities)
        {
            return BeanManager.super.async().create(entities);
        }

        /**
         * Stream-based creates and updates exist only on the parent handler, which returns the
         * results as a List.
         */
        @Override
        public CompletionStage<List<Bean>> create(final Stream<Bean> stream)
        {
            return BeanManager.super.async().create(stream);
        }

        @Override
        public CompletionStage<Bean> update(final Bean entity)
        {
            return BeanManager.super.async().update(entity);
        }

        @Override
        public CompletionStage<List<Bean>> update(final Bean first, final Bean... rest)
        {
            return BeanManager.super.async().update(first, rest);
        }

        @Override
        public CompletionStage<List<Bean>> update(final Stream<Bean> stream)
        {
            return BeanManager.super.async().update(stream);
        }

        @Override
        public <CT extends Collection<Bean>> CompletionStage<CT> update(final CT entities)
        {
            return BeanManager.super.async().update(entities);
        }

        /**
         * A single-key delete yields a Boolean, while the multi-key forms yield a Long.
         */
        @Override
        public CompletionStage<Boolean> delete(final Integer key)
        {
            return BeanManager.super.async().delete(key);
        }

        @Override
        public CompletionStage<Long> delete(final Integer key, final Integer... keys)
        {
            return BeanManager.super.async().delete(key, keys);
        }

        @Override
        public CompletionStage<Long> delete(final Collection<Integer> keys)
        {
            return BeanManager.super.async().delete(keys);
        }
    }
}
