/*
 * Gives typed, fluent access to MultipleIndices entities keyed by Integer, on top of the generic
 * EntityManager passed to the constructor. Manager shortcuts such as where, orderedBy, first and
 * list begin from select(), while cached, cachedFor, invalidateCache and evictCache begin from
 * get(). The nested Get, Create and Select classes each hold a handler and forward their terminal
 * calls to it. Each of them pairs with an AsyncHandler that wraps the same calls in
 * Async.supplyBlocking or Async.runBlocking. Properties exposes name and value for writing, and
 * PredicateHandler and Sort add id for filtering and ordering.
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
 * The type arguments bind the superclass's builder slots to the nested classes below, which is
 * what lets newInstance(), select() and get() be returned here as Create, Select and Get.
 */
public class MultipleIndicesManager extends TypedEntityManager<Integer, MultipleIndices,
    MultipleIndicesManager.Get,
    MultipleIndicesManager.Create,
    MultipleIndicesManager.Setter,
    MultipleIndicesManager.Patch,
    MultipleIndicesManager.Select,
    MultipleIndicesManager.PredicateHandler<?>,
    MultipleIndicesManager.Includes> {

	public MultipleIndicesManager(EntityManager<Integer, MultipleIndices> entityManager) {
		super(entityManager);
	}

	/**
	 * The builder comes back with nothing set: Properties has no id setter for this entity, so
	 * callers set name and value and then call create().
	 */
	public Create newMultipleIndices() {
		return super.newInstance();
	}

	/**
	 * The Select type argument is handed on to the field handlers as their CallBack type.
	 */
	public PredicateHandler<Select> where() {
		return select().and();
	}

	/**
	 * The signature requires at least one Sort, and any further sorts follow in the varargs.
	 */
	public Select orderedBy(Sort sort, Sort... sorts) {
		return select().orderedBy(sort, sorts);
	}

	/**
	 * startAt and limitTo each call select() on their own, so to apply both, chain the second on
	 * the Select the first returns.
	 */
	public Select startAt(int start) {
		return select().startAt(start);
	}

	public Select limitTo(int limit) {
		return select().limitTo(limit);
	}

	/**
	 * Overridden so callers also get first() and list() in async form; every other operation goes
	 * to the inherited handler.
	 */
	@Override
	public AsyncHandler async() {
		return new AsyncHandler();
	}

	/**
	 * Runs select() with no conditions added and returns an empty Optional when it yields no
	 * entity.
	 */
	public Optional<MultipleIndices> first() {
		return select().first();
	}

	public List<MultipleIndices> list() {
		return select().list();
	}

	/**
	 * A non-static inner class, so it can reach MultipleIndicesManager.this for first and list and
	 * MultipleIndicesManager.super for the inherited operations.
	 */
	public class AsyncHandler implements AbstractEntityManager.AsyncHandler<Integer, MultipleIndices> {

		public final CompletionStage<Optional<MultipleIndices>> first() {
			return Async.supplyBlocking(() -> MultipleIndicesManager.this.first());
		}

		public final CompletionStage<List<MultipleIndices>> list() {
			return Async.supplyBlocking(() -> MultipleIndicesManager.this.list());
		}

		/**
		 * Each override goes through MultipleIndicesManager.super.async() and not async(), because
		 * the overridden async() returns this class and calling it here would recurse without end.
		 */
		@Override
		public CompletionStage<Optional<MultipleIndices>> get(final Integer key) {
			return MultipleIndicesManager.super.async().get(key);
		}

		@Override
		public CompletionStage<Map<Integer, MultipleIndices>> get(final Integer key, final Integer... keys) {
			return MultipleIndicesManager.super.async().get(key, keys);
		}

		@Override
		public CompletionStage<Map<Integer, MultipleIndices>> get(final List<Integer> keys) {
			return MultipleIndicesManager.super.async().get(keys);
		}

		@Override
		public CompletionStage<Long> count() {
			return MultipleIndicesManager.super.async().count();
		}

		@Override
		public CompletionStage<MultipleIndices> create(final MultipleIndices entity) {
			return MultipleIndicesManager.super.async().create(entity);
		}

		@Override
		public CompletionStage<List<MultipleIndices>> create(final MultipleIndices first, final MultipleIndices... rest) {
			return MultipleIndicesManager.super.async().create(first, rest);
		}

		@Override
		public <CollectionType extends Collection<MultipleIndices>> CompletionStage<CollectionType> create(final CollectionType entities) {
			return MultipleIndicesManager.super.async().create(entities);
		}

		@Override
		public CompletionStage<List<MultipleIndices>> create(final Stream<MultipleIndices> stream) {
			return MultipleIndicesManager.super.async().create(stream);
		}

		@Override
		public CompletionStage<MultipleIndices> update(final MultipleIndices entity) {
			return MultipleIndicesManager.super.async().update(entity);
		}

		@Override
		public CompletionStage<List<MultipleIndices>> update(final MultipleIndices first, final MultipleIndices... rest) {
			return MultipleIndicesManager.super.async().update(first, rest);
		}

		@Override
		public CompletionStage<List<MultipleIndices>> update(final Stream<MultipleIndices> stream) {
			return MultipleIndicesManager.super.async().update(stream);
		}

		@Override
		public <CollectionType extends Collection<MultipleIndices>> CompletionStage<CollectionType> update(final CollectionType entities) {
			return MultipleIndicesManager.super.async().update(entities);
		}

		@Override
		public CompletionStage<Boolean> delete(final Integer key) {
			return MultipleIndicesManager.super.async().delete(key);
		}

		@Override
		public CompletionStage<Long> delete(final Integer key, final Integer... keys) {
			return MultipleIndicesManager.super.async().delete(key, keys);
		}

		@Override
		public CompletionStage<Long> delete(final Collection<Integer> keys) {
			return MultipleIndicesManager.super.async().delete(keys);
		}
	}

	/**
	 * The cache controls start from get() and return a Get, so the id lookups made on the result
	 * use the chosen cache mode.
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
	 * Returns an Evict bound to the Get's handler, whose get methods pass ids to
	 * handler.evictCache() instead of looking them up.
	 */
	public Get.Evict evictCache() {
		return get().evictCache();
	}

	/**
	 * Abstract because a subclass must supply the cache-mode methods, while the two lookups are
	 * final and go straight to the GetHandler.
	 */
	public static abstract class Get {

		private final GetHandler handler;

		protected Get(GetHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		public final Optional<MultipleIndices> get(int id) {
			return handler.get(id);
		}

		/**
		 * Returns a map keyed by id rather than a list, so callers find each result by its id.
		 */
		public final Map<Integer, MultipleIndices> get(Collection<Integer> ids) {
			return handler.get(ids);
		}

		public abstract Get cached();
		public abstract Get cachedFor(Duration ttl);
		public abstract Get invalidateCache();

		/**
		 * An inner class of Get, so its lambdas run the enclosing Get's lookups with that Get's
		 * handler and cache mode.
		 */
		public class AsyncHandler {

			public final CompletionStage<Optional<MultipleIndices>> get(int id) {
				return Async.supplyBlocking(() -> Get.this.get(id));
			}

			public final CompletionStage<Map<Integer, MultipleIndices>> get(Collection<Integer> ids) {
				return Async.supplyBlocking(() -> Get.this.get(ids));
			}
		}

		public final Evict evictCache() {
			return new Evict();
		}

		/**
		 * Each call fetches handler.evictCache() afresh and passes the id or ids on to it.
		 */
		public class Evict {

			public final AsyncHandler async() {
				return new AsyncHandler();
			}

			public final void get(int id) {
				handler.evictCache().get(id);
			}

			public final void get(Collection<Integer> ids) {
				handler.evictCache().get(ids);
			}

			/**
			 * Uses runBlocking because eviction returns nothing, so the stages complete with Void.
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
	 * Self-typed so that each setter returns the builder it was called on, Create for Create and
	 * Setter for Setter, which keeps chained calls on one type.
	 */
	public static interface Properties<SelfType> {

		SelfType name(final String name);

		SelfType value(final String value);
	}

	/**
	 * The setters from Properties stay abstract here, and only create() is implemented, by
	 * forwarding to the CreateHandler.
	 */
	public static abstract class Create implements Properties<Create> {

		private final CreateHandler handler;

		protected Create(CreateHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		public MultipleIndices create() {
			return handler.create();
		}

		public class AsyncHandler {

			public final CompletionStage<MultipleIndices> create() {
				return Async.supplyBlocking(() -> Create.this.create());
			}
		}
	}

	/**
	 * A patch sets fields first, then where() switches to conditions whose CallBack type is Patch,
	 * ending in Patch.patch().
	 */
	public static interface Setter extends Properties<Setter> {

		PredicateHandler<Patch> where();
	}

	/**
	 * The async form reuses the query package's Patch.AsyncHandler instead of a nested class like
	 * the other builders.
	 */
	public static interface Patch {

		PredicateHandler<Patch> and();

		long patch();

		io.ixnolin.query.Patch.AsyncHandler<MultipleIndices> async();
	}

	/**
	 * first, list and delete are final and go to the SelectHandler, while count and every chaining
	 * step are abstract for a subclass to supply.
	 */
	public static abstract class Select {

		private final SelectHandler handler;

		protected Select(SelectHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		public final Optional<MultipleIndices> first() {
			return handler.first();
		}

		public final List<MultipleIndices> list() {
			return handler.list();
		}

		public final long delete() {
			return handler.delete();
		}

		public abstract long count();

		public abstract PredicateHandler<Select> and();

		public abstract Select orderedBy(Sort sort, Sort... sorts);

		public abstract Select startAt(int start);

		public abstract Select limitTo(int limit);

		public abstract Select cached();

		public abstract Select cachedFor(Duration ttl);

		public abstract Select invalidateCache();

		/**
		 * first, list and delete call the handler directly, but count must go through
		 * Select.this.count() because it is abstract here.
		 */
		public class AsyncHandler {

			public final CompletionStage<Optional<MultipleIndices>> first() {
				return Async.supplyBlocking(() -> handler.first());
			}

			public final CompletionStage<List<MultipleIndices>> list() {
				return Async.supplyBlocking(() -> handler.list());
			}

			public final CompletionStage<Long> delete() {
				return Async.supplyBlocking(() -> handler.delete());
			}

			public final CompletionStage<Long> count() {
				return Async.supplyBlocking(() -> Select.this.count());
			}
		}

		public final Evict evictCache() {
			return new Evict();
		}

		/**
		 * Forwards one terminal operation at a time to handler.evictCache(), and unlike Get.Evict
		 * it offers no async form.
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
	 * Each method picks a field and returns a handler that matches its kind: NumberHandler over
	 * Integer for id and StringHandler for name and value.
	 */
	public static interface PredicateHandler<CallBack> {

		NumberHandler<Integer, CallBack> id();

		StringHandler<CallBack> name();

		StringHandler<CallBack> value();
	}

	/**
	 * none() is the only choice offered, and it is passed straight to the IncludesHandler.
	 */
	public static class Includes {

		private final IncludesHandler handler;

		public Includes(IncludesHandler handler) {
			this.handler = handler;
		}

		public void none() {
			handler.none();
		}
	}

	/**
	 * The private constructor limits instances to the three factories, so BaseSort only ever
	 * receives the field names id, name or value.
	 */
	public static class Sort extends BaseSort<Sort> {

		private Sort(String fieldName) {
			super(fieldName);
		}

		public static Sort id() {
			return new Sort("id");
		}

		public static Sort name() {
			return new Sort("name");
		}

		public static Sort value() {
			return new Sort("value");
		}

	}
}
