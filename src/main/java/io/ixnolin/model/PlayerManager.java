/*
 * Gives typed, fluent access to Player entities keyed by Integer, over the generic EntityManager
 * passed to the constructor. Creation starts at newPlayer, which fixes the id before the other
 * fields are set. Reads start at select() for filtered, ordered or paged queries and at get() for
 * id lookups with a cache mode. The nested builders keep a handler and forward terminal calls to
 * it, each with an AsyncHandler that wraps those calls through Async. Properties lists id, name
 * and score for writing, and PredicateHandler and Sort offer the same three fields for filtering
 * and ordering.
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
 * The type arguments tie the superclass's builder slots to the nested classes, so select(), get()
 * and newInstance() yield Select, Get and Create.
 */
public class PlayerManager extends TypedEntityManager<Integer, Player,
    PlayerManager.Get,
    PlayerManager.Create,
    PlayerManager.Setter,
    PlayerManager.Patch,
    PlayerManager.Select,
    PlayerManager.PredicateHandler<?>,
    PlayerManager.Includes> {

	public PlayerManager(EntityManager<Integer, Player> entityManager) {
		super(entityManager);
	}

	/**
	 * The id is set right away through Properties.id, so every Create built here already carries
	 * the caller's id when name and score are added.
	 */
	public Create newPlayer(int id) {
		return super.newInstance().id(id);
	}

	/**
	 * Builds conditions on a new select() whose field handlers get Select as their CallBack type.
	 */
	public PredicateHandler<Select> where() {
		return select().and();
	}

	public Select orderedBy(Sort sort, Sort... sorts) {
		return select().orderedBy(sort, sorts);
	}

	/**
	 * Each paging shortcut calls select() itself, so start and limit must be chained on the
	 * returned Select to take effect together.
	 */
	public Select startAt(int start) {
		return select().startAt(start);
	}

	public Select limitTo(int limit) {
		return select().limitTo(limit);
	}

	/**
	 * Returns the extended handler below, which adds first() and list() to the inherited
	 * asynchronous operations.
	 */
	@Override
	public AsyncHandler async() {
		return new AsyncHandler();
	}

	public Optional<Player> first() {
		return select().first();
	}

	public List<Player> list() {
		return select().list();
	}

	/**
	 * An inner class, so it can reach PlayerManager.this for the query shortcuts and
	 * PlayerManager.super for the inherited async handler.
	 */
	public class AsyncHandler implements AbstractEntityManager.AsyncHandler<Integer, Player> {

		/**
		 * Wraps the manager's blocking first() in Async.supplyBlocking, and list() below is
		 * wrapped the same way.
		 */
		public final CompletionStage<Optional<Player>> first() {
			return Async.supplyBlocking(() -> PlayerManager.this.first());
		}

		public final CompletionStage<List<Player>> list() {
			return Async.supplyBlocking(() -> PlayerManager.this.list());
		}

		/**
		 * This override and the ones below use PlayerManager.super.async(), because calling the
		 * overridden async() would return this class again and recurse forever.
		 */
		@Override
		public CompletionStage<Optional<Player>> get(final Integer key) {
			return PlayerManager.super.async().get(key);
		}

		@Override
		public CompletionStage<Map<Integer, Player>> get(final Integer key, final Integer... keys) {
			return PlayerManager.super.async().get(key, keys);
		}

		@Override
		public CompletionStage<Map<Integer, Player>> get(final List<Integer> keys) {
			return PlayerManager.super.async().get(keys);
		}

		@Override
		public CompletionStage<Long> count() {
			return PlayerManager.super.async().count();
		}

		@Override
		public CompletionStage<Player> create(final Player entity) {
			return PlayerManager.super.async().create(entity);
		}

		@Override
		public CompletionStage<List<Player>> create(final Player first, final Player... rest) {
			return PlayerManager.super.async().create(first, rest);
		}

		@Override
		public <CollectionType extends Collection<Player>> CompletionStage<CollectionType> create(final CollectionType entities) {
			return PlayerManager.super.async().create(entities);
		}

		@Override
		public CompletionStage<List<Player>> create(final Stream<Player> stream) {
			return PlayerManager.super.async().create(stream);
		}

		@Override
		public CompletionStage<Player> update(final Player entity) {
			return PlayerManager.super.async().update(entity);
		}

		@Override
		public CompletionStage<List<Player>> update(final Player first, final Player... rest) {
			return PlayerManager.super.async().update(first, rest);
		}

		@Override
		public CompletionStage<List<Player>> update(final Stream<Player> stream) {
			return PlayerManager.super.async().update(stream);
		}

		@Override
		public <CollectionType extends Collection<Player>> CompletionStage<CollectionType> update(final CollectionType entities) {
			return PlayerManager.super.async().update(entities);
		}

		@Override
		public CompletionStage<Boolean> delete(final Integer key) {
			return PlayerManager.super.async().delete(key);
		}

		@Override
		public CompletionStage<Long> delete(final Integer key, final Integer... keys) {
			return PlayerManager.super.async().delete(key, keys);
		}

		@Override
		public CompletionStage<Long> delete(final Collection<Integer> keys) {
			return PlayerManager.super.async().delete(keys);
		}
	}

	/**
	 * Each cache control starts from get(), so the Get it returns keeps that cache mode for later
	 * get(int) or get(Collection) calls.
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
	 * Gives an Evict that sends ids to the handler's evictCache() instead of loading the entities.
	 */
	public Get.Evict evictCache() {
		return get().evictCache();
	}

	/**
	 * Abstract so a subclass provides the cache-mode methods, while the lookups are final and
	 * reach the GetHandler directly.
	 */
	public static abstract class Get {

		private final GetHandler handler;

		protected Get(GetHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		public final Optional<Player> get(int id) {
			return handler.get(id);
		}

		/**
		 * Results come back as a map keyed by player id.
		 */
		public final Map<Integer, Player> get(Collection<Integer> ids) {
			return handler.get(ids);
		}

		public abstract Get cached();
		public abstract Get cachedFor(Duration ttl);
		public abstract Get invalidateCache();

		public class AsyncHandler {

			public final CompletionStage<Optional<Player>> get(int id) {
				return Async.supplyBlocking(() -> Get.this.get(id));
			}

			public final CompletionStage<Map<Integer, Player>> get(Collection<Integer> ids) {
				return Async.supplyBlocking(() -> Get.this.get(ids));
			}
		}

		public final Evict evictCache() {
			return new Evict();
		}

		/**
		 * Each get asks the handler for evictCache() again and passes the id or ids to the result.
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
			 * runBlocking is used here because eviction has no result, giving stages of Void.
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
	 * The SelfType parameter makes each setter return the implementing builder, so chains on
	 * Create or Setter keep their own type.
	 */
	public static interface Properties<SelfType> {

		SelfType id(final int id);

		SelfType name(final String name);

		SelfType score(final int score);
	}

	/**
	 * Only create() is implemented, forwarding to the CreateHandler, and the id, name and score
	 * setters are left to a subclass.
	 */
	public static abstract class Create implements Properties<Create> {

		private final CreateHandler handler;

		protected Create(CreateHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		public Player create() {
			return handler.create();
		}

		public class AsyncHandler {

			public final CompletionStage<Player> create() {
				return Async.supplyBlocking(() -> Create.this.create());
			}
		}
	}

	/**
	 * After the fields are set, where() turns to conditions with Patch as CallBack, which lead to
	 * Patch.patch().
	 */
	public static interface Setter extends Properties<Setter> {

		PredicateHandler<Patch> where();
	}

	/**
	 * and() adds more conditions, and async() borrows the query package's Patch.AsyncHandler typed
	 * to Player.
	 */
	public static interface Patch {

		PredicateHandler<Patch> and();

		long patch();

		io.ixnolin.query.Patch.AsyncHandler<Player> async();
	}

	/**
	 * Terminal reads and delete are final and forward to the SelectHandler, while count and the
	 * chaining steps are abstract.
	 */
	public static abstract class Select {

		private final SelectHandler handler;

		protected Select(SelectHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		public final Optional<Player> first() {
			return handler.first();
		}

		public final List<Player> list() {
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
		 * count is reached through Select.this.count() since it is abstract, while first, list and
		 * delete call the handler directly.
		 */
		public class AsyncHandler {

			public final CompletionStage<Optional<Player>> first() {
				return Async.supplyBlocking(() -> handler.first());
			}

			public final CompletionStage<List<Player>> list() {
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
		 * Each method forwards a single terminal operation to handler.evictCache().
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
	 * id and score give a NumberHandler over Integer and name a StringHandler, each typed by the
	 * CallBack it serves.
	 */
	public static interface PredicateHandler<CallBack> {

		NumberHandler<Integer, CallBack> id();

		StringHandler<CallBack> name();

		NumberHandler<Integer, CallBack> score();
	}

	/**
	 * Holds an IncludesHandler and offers only none(), which it passes straight through.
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
	 * With the constructor private, the three factories are the only way to build a Sort, so the
	 * field name is always id, name or score.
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

		public static Sort score() {
			return new Sort("score");
		}

	}
}
