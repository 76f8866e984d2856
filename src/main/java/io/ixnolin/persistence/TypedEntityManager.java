/*
 * Turns calls on generated builder objects into queries on the wrapped EntityManager. Builder
 * methods are routed by name to handlers that collect state: conditions with numbered parameters,
 * sort fields, start and limit, patch values and include trees. A terminal call such as list(),
 * count(), patch() or create() then hands a Query or Include to the EntityManager. Reads made
 * through get() and select() can pass through a per-manager cache keyed by operation, query and
 * include tree.
 */
package io.ixnolin.persistence;

import io.ixnolin.persistence.EntityManager.Include;
import io.ixnolin.persistence.EntityManager.Query;
import io.ixnolin.util.concurrent.Async;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import static io.ixnolin.persistence.EntityManager.reflect;

/**
 * Base of the typed managers. A subclass names its nested builder types as the type arguments;
 * this class reads them back from the subclass's generic superclass, implements the abstract
 * builders (Get, Create, Select) with Byte Buddy subclasses and the builder interfaces (Setter,
 * Patch, PredicateHandler, the field handlers) with proxies, and runs them through the wrapped
 * EntityManager. The CRUD API goes straight to that EntityManager.
 */
public abstract class TypedEntityManager<K, E, Get, Create, Setter, Patch, Select, PredicateHandler, Includes>
    extends AbstractEntityManager<K, E> {

    /**
     * Static, so every manager shares it: one generated subclass per abstract builder type, built
     * on first use.
     */
    private static final Map<Class<?>, Class<?>> SUBCLASSES = new ConcurrentHashMap<>();

    private final EntityManager<K, E> entityManager;
    private final Class<?> getType;
    private final Class<?> createType;
    private final Class<?> setterType;
    private final Class<?> patchType;
    private final Class<?> selectType;
    private final Class<?> predicateHandlerType;
    private final Class<?> includesType;
    /**
     * Keys are lists such as ["get", key, tree] or ["list", query, tree]; Include compares as a
     * map and Query as a record, so equal reads share an entry. An entry leaves only by being
     * overwritten or evicted.
     */
    private final Map<Object, Cached> cache = new ConcurrentHashMap<>();

    public TypedEntityManager(final EntityManager<K, E> entityManager) {
        this.entityManager = entityManager;
        // The subclass must extend this class directly with concrete arguments; indices 0 and 1
        // are K and E, and 2 to 8 are Get through Includes in declaration order. An
        // unparameterized superclass makes this cast throw ClassCastException.
        final Type[] types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        this.getType = raw(types[2]);
        this.createType = raw(types[3]);
        this.setterType = raw(types[4]);
        this.patchType = raw(types[5]);
        this.selectType = raw(types[6]);
        this.predicateHandlerType = raw(types[7]);
        this.includesType = raw(types[8]);
    }

    /**
     * The plain CRUD methods pass through with an empty Include, so they load no relations.
     */
    @Override
    public Map<K, E> get(final List<K> keys) {
        return entityManager.get(keys);
    }

    @Override
    public long count() {
        return entityManager.count();
    }

    @Override
    public <C extends Collection<E>> C create(final C entities) {
        return entityManager.create(entities);
    }

    @Override
    public <C extends Collection<E>> C update(final C entities) {
        return entityManager.update(entities);
    }

    @Override
    public long delete(final Collection<K> keys) {
        return entityManager.delete(keys);
    }

    /**
     * A builder whose property setters fill a new entity; its create() stores it.
     */
    protected Create newInstance() {
        // The entity class needs a public no-argument constructor; reflect turns its absence into
        // IllegalStateException.
        final E entity = reflect(() -> entityManager.entityClass.getConstructor().newInstance());
        // Every abstract method of the Create type lands here: it sets the entity's public field
        // named after the method to the first argument and returns the builder for chaining.
        return instantiate(createType, new CreateHandler(entity), (create, property, values) -> {
            EntityManager.field(entity, property.getName(), values[0]);
            return create;
        });
    }

    public Get get() {
        final GetHandler handler = new GetHandler();
        return instantiate(getType, handler, handler::cache);
    }

    public Select select() {
        final SelectHandler handler = new SelectHandler();
        // Dispatch is by method name; any name not listed, such as cached, cachedFor or
        // invalidateCache, is taken as a cache choice.
        return instantiate(selectType, handler, (select, method, args) -> switch (method.getName()) {
            // and() returns a PredicateHandler; each condition added through it hands back this
            // same select.
            case "and" -> handler.predicates(select);
            case "orderedBy" -> handler.orderedBy(select, args);
            case "startAt" -> {
                handler.start = (int) args[0];
                yield select;
            }
            case "limitTo" -> {
                handler.limit = (int) args[0];
                yield select;
            }
            case "count" -> handler.count();
            default -> handler.cache(select, method, args);
        });
    }

    /**
     * Starts a patch: the Setter collects the values, its where() the conditions of the rows
     * that get them.
     */
    public Setter update() {
        final Map<String, Object> values = new LinkedHashMap<>();
        final SelectHandler rows = new SelectHandler();
        // The supplier reads values and rows only when it runs, so every setter and condition
        // added before patch() takes part.
        final Supplier<Long> patch = () -> entityManager.patch(values, rows.query());
        // For the Patch proxy, and() adds conditions and patch() runs the update at once; any
        // other name returns an async handler that runs the same patch through
        // Async.supplyBlocking.
        final Object patcher = proxy(patchType, (self, method, args) -> switch (method.getName()) {
            case "and" -> rows.predicates(self);
            case "patch" -> patch.get();
            default -> (io.ixnolin.query.Patch.AsyncHandler<E>) () -> Async.supplyBlocking(patch);
        });
        // Every Setter method except where() records its name as a field and its first argument as
        // the value; setting a field twice keeps its first position but the last value.
        return proxy(setterType, (setter, method, args) -> {
            if (method.getName().equals("where")) {
                // The predicates returned here lead to the patcher, not back to the setter.
                return rows.predicates(patcher);
            }
            values.put(method.getName(), args[0]);
            return setter;
        });
    }

    protected Handler handle() {
        return new Handler();
    }

    private Include include(final Consumer<?>[] includes) {
        return include(entityManager.entityClass, includesType, includes);
    }

    /**
     * Runs the consumers against a new Includes of the given class. A relation that they include
     * gets its nested consumers run against the Includes of the related entity's manager, named
     * after that entity in its package.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Include include(final Class<?> entityClass, final Class<?> includesClass, final Consumer<?>[] consumers) {
        final Include node = new Include();
        // With no consumers, the Includes class is never instantiated, which is why nested
        // relations without consumers can pass a null class.
        if (consumers.length == 0) {
            return node;
        }
        final IncludesHandler handler = new IncludesHandler() {
            @Override
            public void include(final String relation, final Consumer<?>... nested) {
                // For a collection field the element type is used, so List<Genus> gives Genus;
                // otherwise the field's own type is used.
                final Class<?> related = reflect(() -> {
                    final Field field = entityClass.getField(relation);
                    return Collection.class.isAssignableFrom(field.getType())
                        ? raw(((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0])
                        : field.getType();
                });
                // For Genus in io.ixnolin.model, the nested consumers run against
                // io.ixnolin.model.GenusManager$Includes. That class needs a public constructor
                // taking an IncludesHandler. Including the same relation again replaces its
                // earlier tree.
                node.put(relation, TypedEntityManager.include(related, nested.length == 0 ? null
                    : reflect(() -> Class.forName(related.getName() + "Manager$Includes")), nested));
            }

            @Override
            public void none() {
                // Drops every relation that this Includes has added so far, including those added
                // earlier by the same or previous consumers.
                node.clear();
            }
        };
        final Object includes = reflect(() -> includesClass.getConstructor(IncludesHandler.class).newInstance(handler));
        for (final Consumer consumer : consumers) {
            consumer.accept(includes);
        }
        return node;
    }

    /**
     * An instance of a Byte Buddy subclass of the abstract builder type, built with its handler,
     * whose abstract methods go to calls.
     */
    @SuppressWarnings("unchecked")
    private static <T> T instantiate(final Class<?> type, final Object handler, final InvocationHandler calls) {
        // The subclass gets a public calls field that every abstract method is forwarded to, so
        // one generated class serves all handler instances; it is loaded in the builder's own
        // class loader.
        final Class<?> subclass = SUBCLASSES.computeIfAbsent(type, abstractType -> new ByteBuddy()
            .subclass(abstractType)
            .defineField("calls", InvocationHandler.class, Visibility.PUBLIC)
            .method(ElementMatchers.isAbstract())
            .intercept(InvocationHandlerAdapter.toField("calls"))
            .make()
            .load(abstractType.getClassLoader())
            .getLoaded());
        return reflect(() -> {
            // The builder type must declare a public constructor whose parameter is exactly the
            // handler's runtime class, such as GetHandler for get(); getConstructor does not match
            // supertypes.
            final Object instance = subclass.getConstructor(handler.getClass()).newInstance(handler);
            // calls is set only after construction, so an abstract method called from the
            // builder's constructor finds it null.
            subclass.getField("calls").set(instance, calls);
            return (T) instance;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<?> type, final InvocationHandler calls) {
        // A plain JDK proxy: every interface method, including equals, hashCode and toString, goes
        // to calls.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, calls);
    }

    private static Class<?> raw(final Type type) {
        // List<String> gives List, and a plain class comes back as is; a type variable or wildcard
        // fails the cast.
        return (Class<?>) (type instanceof ParameterizedType parameterized ? parameterized.getRawType() : type);
    }

    private record Cached(Object value, Instant time) {
    }

    /**
     * Reads through the manager's cache as cached(), cachedFor(ttl) or invalidateCache() chose;
     * a plain read goes to the database and leaves the cache alone. An evicting reader drops the
     * entry instead.
     */
    abstract class Reader {

        /**
         * Null until a cache method is called; while null, a read neither looks in nor writes to
         * the cache.
         */
        private Duration ttl;
        boolean evict;

        /**
         * cached() keeps an entry for good; invalidateCache() is a ttl of zero, so the entry is a
         * miss and the fresh result is stored.
         */
        Object cache(final Object builder, final Method method, final Object[] args) {
            // One parameter means cachedFor(ttl). For example, cachedFor five minutes serves an
            // entry stored four minutes ago and rereads one stored six minutes ago.
            ttl = method.getParameterCount() > 0 ? (Duration) args[0]
                : method.getName().equals("cached") ? ChronoUnit.FOREVER.getDuration() : Duration.ZERO;
            return builder;
        }

        @SuppressWarnings("unchecked")
        <T> T read(final Object key, final Supplier<T> reader) {
            // Removes the entry for this exact key and returns null without reading; callers get
            // null, not an empty Optional or map.
            if (evict) {
                cache.remove(key);
                return null;
            }
            final Cached hit = ttl == null ? null : cache.get(key);
            // An entry hits only while its age is strictly below ttl, so a zero ttl does not hit
            // an entry stored earlier.
            if (hit != null && Duration.between(hit.time(), Instant.now()).compareTo(ttl) < 0) {
                return (T) hit.value();
            }
            // Two threads that miss the same key both read the database, and the later put wins.
            final T value = reader.get();
            if (ttl != null) {
                cache.put(key, new Cached(value, Instant.now()));
            }
            return value;
        }
    }

    /**
     * Each method builds an Include tree from its consumers; EntityManager loads those relations
     * on written entities, or deletes them along with the matches.
     */
    public class Handler {

        @SafeVarargs
        public final E create(final E entity, final Consumer<Includes>... includes) {
            return create(List.of(entity), includes).get(0);
        }

        @SafeVarargs
        public final <C extends Collection<E>> C create(final C entities, final Consumer<Includes>... includes) {
            return entityManager.write(entities, false, include(includes));
        }

        @SafeVarargs
        public final E update(final E entity, final Consumer<Includes>... includes) {
            return update(List.of(entity), includes).get(0);
        }

        @SafeVarargs
        public final <C extends Collection<E>> C update(final C entities, final Consumer<Includes>... includes) {
            return entityManager.write(entities, true, include(includes));
        }

        @SafeVarargs
        public final boolean delete(final K key, final Consumer<Includes>... includes) {
            return delete(List.of(key), includes) > 0;
        }

        @SafeVarargs
        public final long delete(final Collection<K> keys, final Consumer<Includes>... includes) {
            return entityManager.delete(keys, include(includes));
        }
    }

    public class GetHandler extends Reader {

        @SafeVarargs
        public final Optional<E> get(final K key, final Consumer<Includes>... includes) {
            final Include tree = include(includes);
            // The include tree is part of the key, so the same key read with different includes is
            // cached separately.
            return read(List.of("get", key, tree), () -> Optional.ofNullable(entityManager.get(List.of(key), tree).get(key)));
        }

        @SafeVarargs
        public final Map<K, E> get(final Collection<K> keys, final Consumer<Includes>... includes) {
            final Include tree = include(includes);
            // List.copyOf snapshots the keys and rejects null ones; the same keys in another order
            // form a different entry.
            return read(List.of("get", List.copyOf(keys), tree), () -> entityManager.get(keys, tree));
        }

        /**
         * A new handler, so this one keeps its own cache choice; the evicting one removes only the
         * entry its next get would use.
         */
        public GetHandler evictCache() {
            final GetHandler evicting = new GetHandler();
            evicting.evict = true;
            return evicting;
        }
    }

    public class CreateHandler {

        private final E entity;

        CreateHandler(final E entity) {
            this.entity = entity;
        }

        @SafeVarargs
        public final E create(final Consumer<Includes>... includes) {
            return handle().create(entity, includes);
        }
    }

    public class SelectHandler extends Reader {

        /**
         * Parameters are numbered by position in values, not in conditions, because isNull adds a
         * condition with no value.
         */
        private final List<String> conditions = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();
        private final List<String> sorts = new ArrayList<>();
        private int start;
        private int limit = Integer.MAX_VALUE;

        @SafeVarargs
        public final Optional<E> first(final Consumer<Includes>... includes) {
            final Include tree = include(includes);
            final Query query = query();
            // Asks for at most one row, counted from start, and caches the Optional under its own
            // "first" key.
            return read(List.of("first", query, tree), () -> entityManager.list(query, Math.min(limit, 1), tree).stream().findFirst());
        }

        @SafeVarargs
        public final List<E> list(final Consumer<Includes>... includes) {
            final Include tree = include(includes);
            final Query query = query();
            return read(List.of("list", query, tree), () -> entityManager.list(query, query.limit(), tree));
        }

        @SafeVarargs
        public final long delete(final Consumer<Includes>... includes) {
            // Not cached; it deletes the rows that list would return, paged and ordered the same
            // way, along with any included relations.
            return entityManager.delete(query(), include(includes));
        }

        public long count() {
            final Query query = query();
            return Objects.requireNonNullElse(read(List.of("count", query), () -> entityManager.count(query)), 0L);
        }

        /**
         * Copies conditions, values, sorts, start and limit so the eviction key equals the one a
         * normal read of this select would use.
         */
        public SelectHandler evictCache() {
            final SelectHandler evicting = new SelectHandler();
            evicting.conditions.addAll(conditions);
            evicting.values.addAll(values);
            evicting.sorts.addAll(sorts);
            evicting.start = start;
            evicting.limit = limit;
            evicting.evict = true;
            return evicting;
        }

        Query query() {
            // values is copied so that later conditions cannot alter a Query already used as a
            // cache key. For example, conditions [e.name = :p0, e.age > :p1] with sort [e.name]
            // give where "e.name = :p0 and e.age > :p1" and orderBy "e.name".
            return new Query(String.join(" and ", conditions), new ArrayList<>(values), String.join(", ", sorts), start, limit);
        }

        /**
         * A PredicateHandler whose field handlers add a condition each and return the callback.
         */
        Object predicates(final Object callback) {
            // There are two proxy layers: a PredicateHandler method picks the field by its name
            // and returns a handler of its return type, and a call on that handler picks the
            // operator.
            return proxy(predicateHandlerType, (predicates, field, none) -> proxy(field.getReturnType(), (handler, operation, args) -> {
                final String path = "e." + field.getName() + (operation.getName().equals("hasKey") ? ".id" : "");
                final String operator = switch (operation.getName()) {
                    case "isNull" -> " is null";
                    case "isNot" -> " <> :p";
                    case "lessThan" -> " < :p";
                    case "greaterThan" -> " > :p";
                    case "like" -> " like :p";
                    default -> " = :p";
                };
                // A JDK proxy passes null args for a no-argument method such as isNull, so no
                // parameter is added.
                if (args == null) {
                    conditions.add(path + operator);
                } else {
                    // With two values already held, a like("A%") call on name adds "e.name like
                    // :p2" and appends "A%" to values.
                    conditions.add(path + operator + values.size());
                    values.add(args[0]);
                }
                return callback;
            }));
        }

        /**
         * A first sort plus a varargs array, so at least one sort is required; repeated calls
         * append further keys after earlier ones.
         */
        Object orderedBy(final Object select, final Object[] args) {
            sorts.add("e." + ((BaseSort<?>) args[0]).fieldName);
            for (final Object sort : (Object[]) args[1]) {
                sorts.add("e." + ((BaseSort<?>) sort).fieldName);
            }
            return select;
        }
    }

    public interface IncludesHandler {
        void include(String relation, Consumer<?>... nested);

        void none();
    }

    /**
     * Each operation adds one condition and returns CallBack, the builder to continue from.
     */
    public interface ObjectHandler<T, CallBack> {
        CallBack is(T value);

        CallBack isNot(T value);

        CallBack isNull();
    }

    public interface NumberHandler<N, CallBack> extends ObjectHandler<N, CallBack> {
        CallBack lessThan(N value);

        CallBack greaterThan(N value);
    }

    public interface StringHandler<CallBack> extends ObjectHandler<String, CallBack> {
        /**
         * SQL LIKE: % matches any run of characters, _ any one.
         */
        CallBack like(String pattern);
    }

    public interface BooleanHandler<CallBack> extends ObjectHandler<Boolean, CallBack> {
    }

    public interface EntityHandler<K, E, CallBack> extends ObjectHandler<E, CallBack> {
        CallBack hasKey(K key);
    }

    /**
     * Orders ascending on the named field.
     */
    public static class BaseSort<S> {

        /**
         * Written into the order by clause as e.<fieldName> by SelectHandler.orderedBy.
         */
        private final String fieldName;

        protected BaseSort(final String fieldName) {
            this.fieldName = fieldName;
        }
    }
}
