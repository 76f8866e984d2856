/*
 * Gives typed access to UserAttributes entities keyed by Integer, layering fluent lookup, query,
 * create, patch, cache and eviction builders over the EntityManager given to the constructor. The
 * manager's shortcut methods start a builder from select(), get() or handle() and forward their
 * arguments to it. The nested abstract builders Get, Create and Select each hold a handler from
 * TypedEntityManager and forward their terminal calls to it, while subclasses supply the chaining
 * and caching steps. Most builders also offer an async() view whose methods run the matching
 * synchronous call through Async.supplyBlocking or Async.runBlocking.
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
 * The type arguments bind the Integer key, the entity and the nested builder types, so select()
 * and get() yield the Select and Get declared below, and predicates use the PredicateHandler
 * below.
 */
public class UserAttributesManager extends TypedEntityManager<Integer, UserAttributes, UserAttributesManager.Get, UserAttributesManager.Create, UserAttributesManager.Setter,
		UserAttributesManager.Patch, UserAttributesManager.Select, UserAttributesManager.PredicateHandler<?>, UserAttributesManager.Includes> {

	/**
	 * The EntityManager goes unchanged to the superclass, which supplies the select(), get(),
	 * handle() and newInstance() used by the methods below.
	 */
	public UserAttributesManager(final EntityManager<Integer, UserAttributes> entityManager) {
		super(entityManager);
	}

	/**
	 * Returns the Create builder from newInstance(); set fields through its Properties methods,
	 * then call create() to pass it to the create handler.
	 */
	public Create newUserAttributes() {
		return super.newInstance();
	}

	/**
	 * Opens a Select and enters its predicate chain at once, so each finished condition returns to
	 * that Select, whose type is the CallBack.
	 */
	public PredicateHandler<Select> where() {
		return select().and();
	}

	/**
	 * orderedBy, startAt and limitTo each start from select() and apply one step, returning the
	 * Select so more steps can be chained; orderedBy needs at least one Sort.
	 */
	public Select orderedBy(final Sort sort, final Sort... sorts) {
		return select().orderedBy(sort, sorts);
	}

	public Select startAt(final int start) {
		return select().startAt(start);
	}

	public Select limitTo(final int limit) {
		return select().limitTo(limit);
	}

	/**
	 * Replaces the inherited async view with the handler below, which adds includes-aware
	 * overloads next to ones that forward to the inherited view.
	 */
	@Override
	public AsyncHandler async() {
		return new AsyncHandler();
	}

	/**
	 * Being an inner class, each instance is tied to the manager that created it and calls back
	 * into it.
	 */
	public class AsyncHandler implements AbstractEntityManager.AsyncHandler<Integer, UserAttributes> {

		@SafeVarargs
		public final CompletionStage<Optional<UserAttributes>> get(final int id, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.get(id, includes));
		}

		@SafeVarargs
		public final CompletionStage<Map<Integer, UserAttributes>> get(final Collection<Integer> ids, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.get(ids, includes));
		}

		@SafeVarargs
		public final CompletionStage<Optional<UserAttributes>> first(final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.first(includes));
		}

		@SafeVarargs
		public final CompletionStage<List<UserAttributes>> list(final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.list(includes));
		}

		@SafeVarargs
		public final CompletionStage<UserAttributes> create(final UserAttributes userAttributes, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.create(userAttributes, includes));
		}

		@SafeVarargs
		public final <CollectionType extends Collection<UserAttributes>> CompletionStage<CollectionType> create(final CollectionType entities, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.create(entities, includes));
		}

		@SafeVarargs
		public final CompletionStage<UserAttributes> update(final UserAttributes userAttributes, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.update(userAttributes, includes));
		}

		@SafeVarargs
		public final <CollectionType extends Collection<UserAttributes>> CompletionStage<CollectionType> update(final CollectionType entities, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.update(entities, includes));
		}

		@SafeVarargs
		public final CompletionStage<Boolean> delete(final int id, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.delete(id, includes));
		}

		@SafeVarargs
		public final CompletionStage<Long> delete(final Collection<Integer> ids, final Consumer<UserAttributesManager.Includes>... includes) {
			return Async.supplyBlocking(() ->
					UserAttributesManager.this.delete(ids, includes));
		}

		/**
		 * These overloads reach the superclass's async view through UserAttributesManager.super,
		 * because calling async() here would return this handler again and recurse without end.
		 * Java prefers boxing over varargs, so get(5) or delete(5) with no includes resolves to
		 * the Integer overloads here, while get(5, c) picks the int overload above; likewise a
		 * List passed alone resolves to get(List).
		 */
		public CompletionStage<Optional<UserAttributes>> get(final Integer key) {
			return UserAttributesManager.super.async().get(key);
		}

		public CompletionStage<Map<Integer, UserAttributes>> get(final Integer key, final Integer... keys) {
			return UserAttributesManager.super.async().get(key, keys);
		}

		public CompletionStage<Map<Integer, UserAttributes>> get(final List<Integer> keys) {
			return UserAttributesManager.super.async().get(keys);
		}

		public CompletionStage<Long> count() {
			return UserAttributesManager.super.async().count();
		}

		public CompletionStage<UserAttributes> create(final UserAttributes entity) {
			return UserAttributesManager.super.async().create(entity);
		}

		public CompletionStage<List<UserAttributes>> create(final UserAttributes first, final UserAttributes... rest) {
			return UserAttributesManager.super.async().create(first, rest);
		}

		public <CollectionType extends Collection<UserAttributes>> CompletionStage<CollectionType> create(final CollectionType entities) {
			return UserAttributesManager.super.async().create(entities);
		}

		public CompletionStage<List<UserAttributes>> create(final Stream<UserAttributes> stream) {
			return UserAttributesManager.super.async().create(stream);
		}

		public CompletionStage<UserAttributes> update(final UserAttributes entity) {
			return UserAttributesManager.super.async().update(entity);
		}

		public CompletionStage<List<UserAttributes>> update(final UserAttributes first, final UserAttributes... rest) {
			return UserAttributesManager.super.async().update(first, rest);
		}

		public CompletionStage<List<UserAttributes>> update(final Stream<UserAttributes> stream) {
			return UserAttributesManager.super.async().update(stream);
		}

		public <CollectionType extends Collection<UserAttributes>> CompletionStage<CollectionType> update(final CollectionType entities) {
			return UserAttributesManager.super.async().update(entities);
		}

		public CompletionStage<Boolean> delete(final Integer key) {
			return UserAttributesManager.super.async().delete(key);
		}

		public CompletionStage<Long> delete(final Integer key, final Integer... keys) {
			return UserAttributesManager.super.async().delete(key, keys);
		}

		public CompletionStage<Long> delete(final Collection<Integer> keys) {
			return UserAttributesManager.super.async().delete(keys);
		}

	}

	/**
	 * Each synchronous shortcut forwards id, ids and includes unchanged; every includes consumer
	 * receives an Includes and may call user() or none() on it.
	 */
	@SafeVarargs
	public final Optional<UserAttributes> get(final int id, final Consumer<Includes>... includes) {
		return get().get(id, includes);
	}

	@SafeVarargs
	public final Map<Integer, UserAttributes> get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
		return get().get(ids, includes);
	}

	@SafeVarargs
	public final Optional<UserAttributes> first(final Consumer<Includes>... includes) {
		return select().first(includes);
	}

	@SafeVarargs
	public final List<UserAttributes> list(final Consumer<Includes>... includes) {
		return select().list(includes);
	}

	/**
	 * Create, update and delete all go through handle(); the generic collection overloads are
	 * typed to return the same CollectionType they were given.
	 */
	@SafeVarargs
	public final UserAttributes create(final UserAttributes userAttributes, final Consumer<UserAttributesManager.Includes>... includes) {
		return handle().create(userAttributes, includes);
	}

	@SafeVarargs
	public final <CollectionType extends Collection<UserAttributes>> CollectionType create(final CollectionType entities, final Consumer<UserAttributesManager.Includes>... includes) {
		return handle().create(entities, includes);
	}

	@SafeVarargs
	public final UserAttributes update(final UserAttributes userAttributes, final Consumer<UserAttributesManager.Includes>... includes) {
		return handle().update(userAttributes, includes);
	}

	@SafeVarargs
	public final <CollectionType extends Collection<UserAttributes>> CollectionType update(final CollectionType entities, final Consumer<UserAttributesManager.Includes>... includes) {
		return handle().update(entities, includes);
	}

	@SafeVarargs
	public final boolean delete(final int id, final Consumer<UserAttributesManager.Includes>... includes) {
		return handle().delete(id, includes);
	}

	@SafeVarargs
	public final long delete(final Collection<Integer> ids, final Consumer<UserAttributesManager.Includes>... includes) {
		return handle().delete(ids, includes);
	}

	/**
	 * These return the Get from get() after its cached, cachedFor or invalidateCache step; Select
	 * queries carry their own versions of these steps.
	 */
	public Get cached() {
		return get().cached();
	}

	public Get cachedFor(final Duration ttl) {
		return get().cachedFor(ttl);
	}

	public Get invalidateCache() {
		return get().invalidateCache();
	}

	/**
	 * The Evict is bound to the Get it came from, and its get methods forward the ids to that
	 * Get's handler.evictCache().
	 */
	public Get.Evict evictCache() {
		return get().evictCache();
	}

	/**
	 * Sort keys for orderedBy, each naming one entity field.
	 */
	public static class Sort extends TypedEntityManager.BaseSort<Sort> {

		/**
		 * Private, so the only Sort values are the four field names from the factories below, and
		 * BaseSort receives each name as written.
		 */
		private Sort(final String fieldName) {
			super(fieldName);
		}

		public static Sort id() {
			return new Sort("id");
		}

		public static Sort user() {
			return new Sort("user");
		}

		public static Sort name() {
			return new Sort("name");
		}

		public static Sort value() {
			return new Sort("value");
		}
	}

	/**
	 * CallBack is what each field handler returns to once a condition is complete: Select for
	 * where() queries and Patch for Setter.where(). id is matched as a number, user as an entity
	 * keyed by Integer, and name and value as strings.
	 */
	public interface PredicateHandler<CallBack> {

		TypedEntityManager.NumberHandler<Integer, CallBack> id();

		TypedEntityManager.EntityHandler<Integer, User, CallBack> user();

		TypedEntityManager.StringHandler<CallBack> name();

		TypedEntityManager.StringHandler<CallBack> value();
	}

	/**
	 * Handed to each includes consumer; user() adds the "user" relation to the wrapped handler and
	 * none() forwards to handler.none().
	 */
	public static class Includes {

		private final TypedEntityManager.IncludesHandler handler;

		public Includes(final TypedEntityManager.IncludesHandler handler) {
			this.handler = handler;
		}

		public final void user() {
			handler.include("user");
		}

		public void none() {
			handler.none();
		}
	}

	/**
	 * Fluent setters shared by Create and Setter; SelfType makes each setter return its own
	 * builder, so newUserAttributes().name(n).value(v).create() chains without casts.
	 */
	public interface Properties<SelfType> {

		SelfType user(User user);

		SelfType name(String name);

		SelfType value(String value);
	}

	/**
	 * A Setter collects new values, and where() then switches to predicates whose completion
	 * yields a Patch.
	 */
	public interface Setter extends Properties<Setter> {

		PredicateHandler<Patch> where();
	}

	/**
	 * and() adds further conditions; patch() runs the patch and returns a long, and async()
	 * returns the query package's async handler for it.
	 */
	public interface Patch {

		PredicateHandler<Patch> and();

		long patch();

		io.ixnolin.query.Patch.AsyncHandler<UserAttributes> async();
	}

	/**
	 * Lookup by id; the two get overloads forward straight to the handler, and subclasses supply
	 * the cache steps.
	 */
	public static abstract class Get {

		private final TypedEntityManager.GetHandler handler;

		protected Get(TypedEntityManager.GetHandler handler) {
			this.handler = handler;
		}

		/**
		 * Each call builds a new AsyncHandler; as an inner class it calls back into this Get,
		 * including whatever cache steps were applied to it.
		 */
		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		@SafeVarargs
		public final Optional<UserAttributes> get(final int id, final Consumer<Includes>... includes) {
			return handler.get(id, includes);
		}

		@SafeVarargs
		public final Map<Integer, UserAttributes> get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
			return handler.get(ids, includes);
		}

		/**
		 * Each cache step returns a Get so that lookups can follow in the same chain.
		 */
		public abstract Get cached();

		public abstract Get cachedFor(final Duration ttl);

		public abstract Get invalidateCache();

		public class AsyncHandler {

			@SafeVarargs
			public final CompletionStage<Optional<UserAttributes>> get(final int id, final Consumer<Includes>... includes) {
				return Async.supplyBlocking(() ->
						Get.this.get(id, includes));
			}

			@SafeVarargs
			public final CompletionStage<Map<Integer, UserAttributes>> get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
				return Async.supplyBlocking(() ->
						Get.this.get(ids, includes));
			}
		}

		/**
		 * Returns a new Evict tied to this Get; its sync methods call handler.evictCache() on each
		 * use, and its async handler runs them through Async.runBlocking, giving
		 * CompletionStage<Void>.
		 */
		public final Evict evictCache() {
			return new Evict();
		}

		public class Evict {

			public final AsyncHandler async() {
				return new AsyncHandler();
			}

			@SafeVarargs
			public final void get(final int id, final Consumer<Includes>... includes) {
				handler.evictCache().get(id, includes);
			}

			@SafeVarargs
			public final void get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
				handler.evictCache().get(ids, includes);
			}

			public class AsyncHandler {

				@SafeVarargs
				public final CompletionStage<Void> get(final int id, final Consumer<Includes>... includes) {
					return Async.runBlocking(() ->
							Evict.this.get(id, includes));
				}

				@SafeVarargs
				public final CompletionStage<Void> get(final Collection<Integer> ids, final Consumer<Includes>... includes) {
					return Async.runBlocking(() ->
							Evict.this.get(ids, includes));
				}
			}
		}
	}

	/**
	 * Builder for a new entity; field values come from the Properties setters a subclass
	 * implements, and create() hands the result to the handler.
	 */
	public static abstract class Create implements Properties<Create> {

		private final TypedEntityManager.CreateHandler handler;

		protected Create(TypedEntityManager.CreateHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		@SafeVarargs
		public final UserAttributes create(final Consumer<Includes>... includes) {
			// The handler's result is cast to UserAttributes; any other type would throw
			// ClassCastException here.
			return (UserAttributes) handler.create(includes);
		}

		public class AsyncHandler {

			@SafeVarargs
			public final CompletionStage<UserAttributes> create(final Consumer<Includes>... includes) {
				return Async.supplyBlocking(() ->
						Create.this.create(includes));
			}
		}
	}

	/**
	 * Query builder: subclasses supply filtering, ordering, paging and caching steps, each
	 * returning a Select, while first, list and delete forward to the handler.
	 */
	public static abstract class Select {

		private final TypedEntityManager.SelectHandler handler;

		protected Select(final TypedEntityManager.SelectHandler handler) {
			this.handler = handler;
		}

		public final AsyncHandler async() {
			return new AsyncHandler();
		}

		@SafeVarargs
		public final Optional<UserAttributes> first(Consumer<Includes>... includes) {
			return handler.first(includes);
		}

		@SafeVarargs
		public final List<UserAttributes> list(Consumer<Includes>... includes) {
			return handler.list(includes);
		}

		@SafeVarargs
		public final long delete(Consumer<Includes>... includes) {
			return handler.delete(includes);
		}

		/**
		 * The async count uses the method reference Select.this::count, so it runs whichever
		 * subclass implements this.
		 */
		public abstract long count();

		public abstract PredicateHandler<Select> and();

		public abstract Select orderedBy(final Sort sort, final Sort... sorts);

		public abstract Select startAt(final int start);

		public abstract Select limitTo(final int limit);

		public abstract Select cached();

		public abstract Select cachedFor(final Duration ttl);

		public abstract Select invalidateCache();

		public class AsyncHandler {

			@SafeVarargs
			public final CompletionStage<Optional<UserAttributes>> first(Consumer<Includes>... includes) {
				// Calls the handler directly instead of Select.this.first; since first is final
				// and only forwards, both give the same result.
				return Async.supplyBlocking(() ->
						Select.this.handler.first(includes));
			}

			@SafeVarargs
			public final CompletionStage<List<UserAttributes>> list(Consumer<Includes>... includes) {
				return Async.supplyBlocking(() ->
						Select.this.handler.list(includes));
			}

			@SafeVarargs
			public final CompletionStage<Long> delete(Consumer<Includes>... includes) {
				return Async.supplyBlocking(() ->
						Select.this.handler.delete(includes));
			}

			public final CompletionStage<Long> count() {
				return Async.supplyBlocking(Select.this::count);
			}
		}

		public final Evict evictCache() {
			return new Evict();
		}

		/**
		 * Eviction for query results by first, list or count, each forwarding to
		 * handler.evictCache(); unlike Get's Evict, it has no async view.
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
	}
}
