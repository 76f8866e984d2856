package io.ixnolin.persistence;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.hibernate.Hibernate;

/**
 * JPA implementation of the CRUD API for one entity class. Each call opens its own JPA
 * EntityManager, in a transaction when it writes, and hands back detached entities. It also runs
 * the queries, patches and includes that TypedEntityManager builds.
 */
public class EntityManager<K, E> extends AbstractEntityManager<K, E> {

    private final EntityManagerFactory factory;
    final Class<E> entityClass;
    private final String entityName;

    public EntityManager(final EntityManagerFactory factory, final Class<E> entityClass) {
        this.factory = factory;
        this.entityClass = entityClass;
        this.entityName = factory.getMetamodel().entity(entityClass).getName();
    }

    @Override
    public Map<K, E> get(final List<K> keys) {
        return get(keys, new Include());
    }

    @Override
    public long count() {
        return count(new Query("", List.of(), "", 0, Integer.MAX_VALUE));
    }

    @Override
    public <C extends Collection<E>> C create(final C entities) {
        return write(entities, false, new Include());
    }

    /**
     * Merges, so a stale @Version fails with the provider's OptimisticLockException.
     */
    @Override
    public <C extends Collection<E>> C update(final C entities) {
        return write(entities, true, new Include());
    }

    @Override
    public long delete(final Collection<K> keys) {
        return delete(keys, new Include());
    }

    Map<K, E> get(final Collection<K> keys, final Include includes) {
        return run(false, em -> find(em, keys, includes));
    }

    List<E> list(final Query query, final int limit, final Include includes) {
        return run(false, em -> select(em, query, limit, includes));
    }

    /**
     * Counts the rows that list would give: those matching, less start, at most limit.
     */
    long count(final Query query) {
        final long total = run(false, em -> bind(em.createQuery("select count(e) from " + entityName + " e"
            + where(query), Long.class), "p", query.values()).getSingleResult());
        return Math.max(0, Math.min(query.limit(), total - query.start()));
    }

    /**
     * Stores the entities, then reads them back with their includes into the given instances.
     */
    <C extends Collection<E>> C write(final C entities, final boolean merge, final Include includes) {
        final List<K> keys = run(true, em -> entities.stream().map(entity -> {
            if (!merge) {
                em.persist(entity);
                return key(entity);
            }
            return key(em.merge(entity));
        }).collect(Collectors.toList()));
        final Map<K, E> stored = get(keys, includes);
        final Iterator<K> key = keys.iterator();
        for (final E entity : entities) {
            final E source = stored.get(key.next());
            for (final Field field : entityClass.getFields()) {
                field(entity, field.getName(), field(source, field.getName()));
            }
        }
        return entities;
    }

    long delete(final Collection<K> keys, final Include includes) {
        return remove(em -> find(em, keys, includes).values(), includes);
    }

    long delete(final Query query, final Include includes) {
        return remove(em -> select(em, query, query.limit(), includes), includes);
    }

    /**
     * Sets the values on every row that the query's conditions match; returns how many changed.
     * A @Version moves on, so an update from a copy read before the patch is refused.
     */
    long patch(final Map<String, Object> values, final Query query) {
        return run(true, em -> {
            final List<String> assignments = new ArrayList<>();
            values.keySet().forEach(field -> assignments.add("e." + field + " = :s" + assignments.size()));
            final javax.persistence.Query update = em.createQuery("update "
                + (em.getMetamodel().entity(entityClass).hasVersionAttribute() ? "versioned " : "") + entityName + " e set "
                + String.join(", ", assignments) + where(query));
            bind(bind(update, "s", new ArrayList<>(values.values())), "p", query.values());
            return (long) update.executeUpdate();
        });
    }

    private Map<K, E> find(final javax.persistence.EntityManager em, final Collection<K> keys, final Include includes) {
        final Map<K, E> found = new LinkedHashMap<>();
        for (final K key : keys) {
            final E entity = em.find(entityClass, key);
            if (entity != null) {
                found.put(key, load(entity, includes));
            }
        }
        return found;
    }

    private List<E> select(final javax.persistence.EntityManager em, final Query query, final int limit,
        final Include includes) {

        final List<E> found = bind(em.createQuery("select e from " + entityName + " e" + where(query)
            + (query.orderBy().isEmpty() ? "" : " order by " + query.orderBy()), entityClass), "p", query.values())
            .setFirstResult(query.start())
            .setMaxResults(limit)
            .getResultList();
        found.replaceAll(entity -> load(entity, includes));
        return found;
    }

    /**
     * Deletes the matches and the related entities that the includes reach.
     */
    private long remove(final Function<javax.persistence.EntityManager, Collection<E>> matches, final Include includes) {
        return run(true, em -> {
            final Collection<E> found = matches.apply(em);
            found.forEach(entity -> remove(em, entity, includes));
            return (long) found.size();
        });
    }

    /**
     * Related entities in a collection go first, as their rows may point at this one; a single
     * related entity goes after, as this row may point at it.
     */
    private static void remove(final javax.persistence.EntityManager em, final Object entity, final Include includes) {
        includes.forEach((relation, nested) -> {
            if (field(entity, relation) instanceof Collection<?> related) {
                related.forEach(element -> remove(em, element, nested));
            }
        });
        em.remove(entity);
        includes.forEach((relation, nested) -> {
            final Object related = field(entity, relation);
            if (related != null && !(related instanceof Collection)) {
                remove(em, related, nested);
            }
        });
    }

    /**
     * Loads the included relations of a managed entity, so that they can be read once it is
     * detached. Proxies give way to their entities, as the public fields hold the values.
     */
    @SuppressWarnings("unchecked")
    private static <T> T load(final T proxy, final Include includes) {
        final T entity = (T) Hibernate.unproxy(proxy);
        includes.forEach((relation, nested) -> {
            final Object related = field(entity, relation);
            if (related instanceof List) {
                Hibernate.initialize(related);
                ((List<Object>) related).replaceAll(element -> load(element, nested));
            } else if (related != null) {
                field(entity, relation, load(related, nested));
            }
        });
        return entity;
    }

    private <T> T run(final boolean write, final Function<javax.persistence.EntityManager, T> work) {
        final javax.persistence.EntityManager em = factory.createEntityManager();
        final EntityTransaction transaction = em.getTransaction();
        try {
            if (write) {
                transaction.begin();
            }
            final T result = work.apply(em);
            if (write) {
                transaction.commit();
            }
            return result;
        } finally {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            em.close();
        }
    }

    @SuppressWarnings("unchecked")
    private K key(final Object entity) {
        return (K) factory.getPersistenceUnitUtil().getIdentifier(entity);
    }

    private static String where(final Query query) {
        return query.where().isEmpty() ? "" : " where " + query.where();
    }

    private static <Q extends javax.persistence.Query> Q bind(final Q query, final String prefix, final List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            query.setParameter(prefix + i, values.get(i));
        }
        return query;
    }

    static Object field(final Object target, final String name) {
        return reflect(() -> target.getClass().getField(name).get(target));
    }

    static void field(final Object target, final String name, final Object value) {
        reflect(() -> {
            target.getClass().getField(name).set(target, value);
            return null;
        });
    }

    static <T> T reflect(final Reflective<T> call) {
        try {
            return call.call();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Reflective<T> {
        T call() throws ReflectiveOperationException;
    }

    /**
     * Conditions joined by "and", with named parameters p0, p1, ... for the values, and the
     * fields to order by, ascending. Start and limit page the rows.
     */
    record Query(String where, List<Object> values, String orderBy, int start, int limit) {
    }

    /**
     * The relations to load, each with the relations to load on it in turn.
     */
    static final class Include extends LinkedHashMap<String, Include> {
    }
}
