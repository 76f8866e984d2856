/*
 * Typed query and persistence API for User records keyed by Integer, built over a generic
 * EntityManager that the TypedEntityManager superclass wraps. Shortcut methods on UserManager
 * start a fresh Select, Get or Create builder from the inherited select(), get() and
 * newInstance(). The nested builders hold a handler from TypedEntityManager and forward their
 * terminal calls to it. Each async variant either runs the same blocking call through
 * Async.supplyBlocking or runBlocking, or delegates to the superclass's async handler. Create and
 * Setter share the Properties setters, while PredicateHandler and Sort cover those fields plus id
 * and version.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.AbstractEntityManager;
import io.ixnolin.persistence.EntityManager;
import io.ixnolin.persistence.TypedEntityManager;
import io.ixnolin.util.concurrent.Async;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.stream.Stream;

/**
 * The type arguments bind the generic manager to an Integer key, the User entity and the nested
 * builder types declared below, so the inherited builder factories return these concrete types.
 */
public class UserManager extends TypedEntityManager<Integer, User, UserManager.Get, UserManager.Create, UserManager.Setter, UserManager.Patch, UserManager.Select, UserManager.PredicateHandler<?>, UserManager.Includes> {
    
    /**
     * The untyped manager is handed to TypedEntityManager, whose inherited select(), get() and
     * newInstance() back every shortcut in this class.
     */
    public UserManager(EntityManager<Integer, User> entityManager) {
        super(entityManager);
    }
    
    /**
     * Chains the name and birthdate setters onto a new Create builder; nothing is stored until
     * create() is called on the returned builder, so other properties can still be chained first.
     */
    public Create newUser(String name, Date birthdate) {
        return newInstance().name(name).birthdate(birthdate);
    }
    
    /**
     * Starts a new unfiltered Select and opens its predicate chain; the PredicateHandler is typed
     * with Select so conditions lead back to the query.
     */
    public PredicateHandler<Select> where() {
        return select().and();
    }
    
    /**
     * At least one Sort is required by the signature; further sorts passed in the varargs are
     * forwarded along with it.
     */
    public Select orderedBy(Sort sort, Sort... sorts) {
        return select().orderedBy(sort, sorts);
    }
    
    /**
     * Like limitTo below, this begins a new Select, so separate shortcut calls do not share paging
     * state; chain on the returned Select to combine them.
     */
    public Select startAt(int start) {
        return select().startAt(start);
    }
    
    public Select limitTo(int limit) {
        return select().limitTo(limit);
    }
    
    /**
     * Each call returns a new handler; it keeps no state of its own beyond the enclosing
     * UserManager.
     */
    @Override
    public AsyncHandler async() {
        return new AsyncHandler();
    }
    
    /**
     * Runs an unfiltered, unsorted select, so which User comes first depends on the underlying
     * query's default order.
     */
    public Optional<User> first() {
        return select().first();
    }
    
    public List<User> list() {
        return select().list();
    }
    
    /**
     * Adds first() and list() to the superclass's async contract and forwards every other
     * operation to it.
     */
    public class AsyncHandler implements AbstractEntityManager.AsyncHandler<Integer, User> {
        /**
         * These two run the synchronous query through Async.supplyBlocking, so failures surface
         * through the returned stage.
         */
        public final CompletionStage<Optional<User>> first() {
            return Async.supplyBlocking(() -> UserManager.this.first());
        }
        public final CompletionStage<List<User>> list() {
            return Async.supplyBlocking(() -> UserManager.this.list());
        }
        /**
         * UserManager.super.async() invokes the superclass implementation directly; calling
         * async() here would reach the override above and create handlers endlessly instead of
         * delegating.
         */
        @Override
        public CompletionStage<Optional<User>> get(Integer key) {
            return UserManager.super.async().get(key);
        }
        @Override
        public CompletionStage<Map<Integer, User>> get(Integer key, Integer... keys) {
            return UserManager.super.async().get(key, keys);
        }
        @Override
        public CompletionStage<Map<Integer, User>> get(List<Integer> keys) {
            return UserManager.super.async().get(keys);
        }
        @Override
        public CompletionStage<Long> count() {
            return UserManager.super.async().count();
        }
        @Override
        public CompletionStage<User> create(User entity) {
            return UserManager.super.async().create(entity);
        }
        @Override
        public CompletionStage<List<User>> create(User first, User... rest) {
            return UserManager.super.async().create(first, rest);
        }
        @Override
        public <CollectionType extends Collection<User>> CompletionStage<CollectionType> create(CollectionType entities) {
            return UserManager.super.async().create(entities);
        }
        @Override
        public CompletionStage<List<User>> create(Stream<User> stream) {
            return UserManager.super.async().create(stream);
        }
        @Override
        public CompletionStage<User> update(User entity) {
            return UserManager.super.async().update(entity);
        }
        @Override
        public CompletionStage<List<User>> update(User first, User... rest) {
            return UserManager.super.async().update(first, rest);
        }
        @Override
        public CompletionStage<List<User>> update(Stream<User> stream) {
            return UserManager.super.async().update(stream);
        }
        @Override
        public <CollectionType extends Collection<User>> CompletionStage<CollectionType> update(CollectionType entities) {
            return UserManager.super.async().update(entities);
        }
        @Override
        public CompletionStage<Boolean> delete(Integer key) {
            return UserManager.super.async().delete(key);
        }
        @Override
        public CompletionStage<Long> delete(Integer key, Integer... keys) {
            return UserManager.super.async().delete(key, keys);
        }
        @Override
        public CompletionStage<Long> delete(Collection<Integer> keys) {
            return UserManager.super.async().delete(keys);
        }
    }
    
    /**
     * These cache shortcuts each start a new Get, so a setting chosen here applies only to the Get
     * returned.
     */
    public Get cached() {
        return get().cached();
    }
    
    public Get cachedFor(Duration ttl) {
        return get().cachedFor(ttl);
    }
    
    public Get invalidateCache() {
        return get().invalidateCache();
    }
    
    /**
     * Returns an Evict bound to a new Get, so the cache entries it drops are the ones addressed
     * through that Get's handler.
     */
    public Get.Evict evictCache() {
        return get().evictCache();
    }
    
    /**
     * Lookup by primary key; subclasses supply the caching variants, while the lookups themselves
     * are final and go straight to the handler.
     */
    public static abstract class Get {
        
        /**
         * The handler is a raw TypedEntityManager.GetHandler; every lookup and eviction in Get and
         * its nested classes uses it.
         */
        private final TypedEntityManager.GetHandler handler;
        
        protected Get(TypedEntityManager.GetHandler handler) {
            this.handler = handler;
        }
        
        public final AsyncHandler async() {
            return new AsyncHandler();
        }
        
        /**
         * The int id is boxed to Integer when passed to the handler; an id with no stored User
         * gives an empty Optional rather than null.
         */
        public final Optional<User> get(int id) {
            return handler.get(id);
        }
        
        public final Map<Integer, User> get(Collection<Integer> ids) {
            return handler.get(ids);
        }
        
        /**
         * Each variant returns a Get, so a caching mode can be chosen before calling get.
         */
        public abstract Get cached();
        public abstract Get cachedFor(Duration ttl);
        public abstract Get invalidateCache();
        
        /**
         * Runs the same lookups as Get through Async.supplyBlocking, reusing this Get's caching
         * mode.
         */
        public class AsyncHandler {
            public final CompletionStage<Optional<User>> get(int id) {
                return Async.supplyBlocking(() -> Get.this.get(id));
            }
            public final CompletionStage<Map<Integer, User>> get(Collection<Integer> ids) {
                return Async.supplyBlocking(() -> Get.this.get(ids));
            }
        }
        
        /**
         * Each call creates a new Evict sharing this Get's handler.
         */
        public final Evict evictCache() {
            return new Evict();
        }
        
        /**
         * Removes cached lookups instead of reading them; the method names mirror Get so callers
         * evict with the same ids they fetched with.
         */
        public class Evict {
            public final AsyncHandler async() {
                return new AsyncHandler();
            }
            /**
             * The eviction view is fetched from the handler on every call.
             */
            public final void get(int id) {
                handler.evictCache().get(id);
            }
            public final void get(Collection<Integer> ids) {
                handler.evictCache().get(ids);
            }
            /**
             * Void stages, since eviction returns nothing; completion only signals that the
             * blocking call has finished.
             */
            public class AsyncHandler {
                public final CompletionStage<Void> get(int id) {
                    return Async.runBlocking(() -> Evict.this.get(id));
                }
                public final CompletionStage<Void> get(Collection<Integer> ids) {
                    return Async.runBlocking(() -> Evict.this.get(ids));
                }
            }
        }
    }
    
    /**
     * Self-typed setters: SelfType is the implementing builder, so Create and Setter both chain
     * and return themselves. id and version are absent here, so they cannot be set through these
     * builders.
     */
    public static interface Properties<SelfType> {
        SelfType stop(long stop);
        SelfType created(long created);
        SelfType name(String name);
        SelfType additionalNames(List<String> additionalNames);
        SelfType isCool(boolean isCool);
        SelfType initial(char initial);
        SelfType mask(byte mask);
        SelfType powers(int[] powers);
        SelfType age(short age);
        SelfType percentage(float percentage);
        SelfType height(double height);
        SelfType birthdate(Date birthdate);
        SelfType lastSeen(Date lastSeen);
        SelfType lastLogin(Calendar lastLogin);
        SelfType sqlDate(java.sql.Date sqlDate);
        SelfType sqlTime(Time sqlTime);
        SelfType sqlTimestamp(Timestamp sqlTimestamp);
        SelfType bigInteger(BigInteger bigInteger);
        SelfType bigDecimal(BigDecimal bigDecimal);
        SelfType calendar(Calendar calendar);
        SelfType instant(Instant instant);
        SelfType localDateTime(LocalDateTime localDateTime);
        SelfType nickname(Optional<String> nickname);
        SelfType type(User.Type type);
        SelfType eyecolor(User.EyeColor eyecolor);
    }
    
    /**
     * Collects property values through the Properties setters supplied by a subclass, then
     * create() passes them to the handler.
     */
    public static abstract class Create implements Properties<Create> {
        
        private final TypedEntityManager.CreateHandler handler;
        
        protected Create(TypedEntityManager.CreateHandler handler) {
            this.handler = handler;
        }
        
        public final AsyncHandler async() {
            return new AsyncHandler();
        }
        
        /**
         * The handler's result is cast to User.
         */
        public User create() {
            return (User) handler.create();
        }
        
        /**
         * Wraps create() in Async.supplyBlocking so the insert runs off the caller's thread.
         */
        public class AsyncHandler {
            public final CompletionStage<User> create() {
                return Async.supplyBlocking(() -> Create.this.create());
            }
        }
    }
    
    /**
     * Bulk-update builder: set properties first, then where() switches to conditions typed with
     * Patch, which lead back to a Patch to execute.
     */
    public static interface Setter extends Properties<Setter> {
        PredicateHandler<Patch> where();
    }
    
    /**
     * and() adds another condition and patch() runs the update, returning a long; async() gives
     * the query layer's Patch.AsyncHandler for User.
     */
    public static interface Patch {
        PredicateHandler<Patch> and();
        long patch();
        io.ixnolin.query.Patch.AsyncHandler<User> async();
    }
    
    /**
     * Query builder for User rows; filtering, ordering, paging and caching come from the abstract
     * methods, while the terminal operations are final and forward to the handler.
     */
    public static abstract class Select {
        
        private final TypedEntityManager.SelectHandler handler;
        
        protected Select(TypedEntityManager.SelectHandler handler) {
            this.handler = handler;
        }
        
        public final AsyncHandler async() {
            return new AsyncHandler();
        }
        
        /**
         * first, list and delete go straight to the handler, while count is left abstract and
         * supplied by a subclass.
         */
        public final Optional<User> first() {
            return handler.first();
        }
        
        public final List<User> list() {
            return handler.list();
        }
        
        /**
         * Deletes the rows this Select matches and returns a long from the handler.
         */
        public final long delete() {
            return handler.delete();
        }
        
        /**
         * The chaining methods return Select, so conditions, order, paging and cache mode can be
         * combined before a terminal call.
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
         * first, list and delete call the handler directly; count goes through Select.this because
         * its implementation lives in a subclass.
         */
        public class AsyncHandler {
            public final CompletionStage<Optional<User>> first() {
                return Async.supplyBlocking(() -> handler.first());
            }
            public final CompletionStage<List<User>> list() {
                return Async.supplyBlocking(() -> handler.list());
            }
            public final CompletionStage<Long> delete() {
                return Async.supplyBlocking(() -> handler.delete());
            }
            /**
             * Select.this is needed here; a bare count() would not resolve to the outer Select's
             * method from this nested class.
             */
            public final CompletionStage<Long> count() {
                return Async.supplyBlocking(() -> Select.this.count());
            }
        }
        
        public final Evict evictCache() {
            return new Evict();
        }
        
        /**
         * Drops cached results of first, list and count for this query; delete has no counterpart
         * here.
         */
        public class Evict {
            public final void first() {
                handler.evictCache().first();
            }
            public final void list() {
                handler.evictCache().list();
            }
            public void count() {
                handler.evictCache().count();
            }
        }
    }
    
    /**
     * Conditions per field. CallBack is the type the field handlers are parameterised with, so
     * Select.and() gives conditions tied to Select, and Setter.where() and Patch.and() give
     * conditions tied to Patch.
     */
    public interface PredicateHandler<CallBack> {
        TypedEntityManager.NumberHandler<Long, CallBack> stop();
        /**
         * id appears here and in Sort but not in Properties, so it can be filtered and sorted on
         * but not set through Create or Setter.
         */
        TypedEntityManager.NumberHandler<Integer, CallBack> id();
        TypedEntityManager.NumberHandler<Long, CallBack> created();
        TypedEntityManager.StringHandler<CallBack> name();
        /**
         * Raw List, int[] and Optional are used as the value types for additionalNames, powers and
         * nickname.
         */
        TypedEntityManager.ObjectHandler<List, CallBack> additionalNames();
        TypedEntityManager.BooleanHandler<CallBack> isCool();
        TypedEntityManager.ObjectHandler<Character, CallBack> initial();
        TypedEntityManager.NumberHandler<Byte, CallBack> mask();
        TypedEntityManager.ObjectHandler<int[], CallBack> powers();
        TypedEntityManager.NumberHandler<Short, CallBack> age();
        TypedEntityManager.NumberHandler<Float, CallBack> percentage();
        TypedEntityManager.NumberHandler<Double, CallBack> height();
        TypedEntityManager.ObjectHandler<Date, CallBack> birthdate();
        TypedEntityManager.ObjectHandler<Date, CallBack> lastSeen();
        TypedEntityManager.ObjectHandler<Calendar, CallBack> lastLogin();
        TypedEntityManager.ObjectHandler<java.sql.Date, CallBack> sqlDate();
        TypedEntityManager.ObjectHandler<Time, CallBack> sqlTime();
        TypedEntityManager.ObjectHandler<Timestamp, CallBack> sqlTimestamp();
        TypedEntityManager.NumberHandler<BigInteger, CallBack> bigInteger();
        TypedEntityManager.NumberHandler<BigDecimal, CallBack> bigDecimal();
        TypedEntityManager.ObjectHandler<Calendar, CallBack> calendar();
        TypedEntityManager.ObjectHandler<Instant, CallBack> instant();
        TypedEntityManager.ObjectHandler<LocalDateTime, CallBack> localDateTime();
        TypedEntityManager.ObjectHandler<Optional, CallBack> nickname();
        TypedEntityManager.ObjectHandler<User.Type, CallBack> type();
        TypedEntityManager.ObjectHandler<User.EyeColor, CallBack> eyecolor();
        /**
         * version, like id, is queryable here but has no setter in Properties.
         */
        TypedEntityManager.NumberHandler<Integer, CallBack> version();
    }
    
    /**
     * Wraps an IncludesHandler; none() is the only operation and forwards directly to it.
     */
    public static class Includes {
        private final TypedEntityManager.IncludesHandler handler;
        public Includes(TypedEntityManager.IncludesHandler handler) {
            this.handler = handler;
        }
        public void none() {
            handler.none();
        }
    }
    
    /**
     * Sort keys referenced by field name; each factory returns a new Sort carrying one of the same
     * names PredicateHandler exposes.
     */
    public static class Sort extends TypedEntityManager.BaseSort<Sort> {
        /**
         * Private, so a Sort can only come from the static factories below and its field name is
         * always one of those listed.
         */
        private Sort(String fieldName) {
            super(fieldName);
        }
        public static Sort stop() {
            return new Sort("stop");
        }
        public static Sort id() {
            return new Sort("id");
        }
        public static Sort created() {
            return new Sort("created");
        }
        public static Sort name() {
            return new Sort("name");
        }
        public static Sort additionalNames() {
            return new Sort("additionalNames");
        }
        public static Sort isCool() {
            return new Sort("isCool");
        }
        public static Sort initial() {
            return new Sort("initial");
        }
        public static Sort mask() {
            return new Sort("mask");
        }
        public static Sort powers() {
            return new Sort("powers");
        }
        public static Sort age() {
            return new Sort("age");
        }
        public static Sort percentage() {
            return new Sort("percentage");
        }
        public static Sort height() {
            return new Sort("height");
        }
        public static Sort birthdate() {
            return new Sort("birthdate");
        }
        public static Sort lastSeen() {
            return new Sort("lastSeen");
        }
        public static Sort lastLogin() {
            return new Sort("lastLogin");
        }
        public static Sort sqlDate() {
            return new Sort("sqlDate");
        }
        public static Sort sqlTime() {
            return new Sort("sqlTime");
        }
        public static Sort sqlTimestamp() {
            return new Sort("sqlTimestamp");
        }
        public static Sort bigInteger() {
            return new Sort("bigInteger");
        }
        public static Sort bigDecimal() {
            return new Sort("bigDecimal");
        }
        public static Sort calendar() {
            return new Sort("calendar");
        }
        public static Sort instant() {
            return new Sort("instant");
        }
        public static Sort localDateTime() {
            return new Sort("localDateTime");
        }
        public static Sort nickname() {
            return new Sort("nickname");
        }
        public static Sort type() {
            return new Sort("type");
        }
        public static Sort eyecolor() {
            return new Sort("eyecolor");
        }
        /**
         * Sorting by version is available even though no Properties setter exists for it.
         */
        public static Sort version() {
            return new Sort("version");
        }
    }
}
