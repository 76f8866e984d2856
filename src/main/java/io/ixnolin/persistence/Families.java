/*
 * Gives typed, fluent access to stored Family records keyed by Integer, built on a generic
 * EntityManager that is handed to the TypedEntityManager superclass. The top-level methods on
 * Families each open a fresh Get, Select or handle() command from the superclass and forward to
 * it, so one-off calls and chained queries share one code path. Each command wraps a handler and
 * only forwards to it. Async variants wrap the synchronous calls in supplyBlocking or runBlocking.
 * Includes, Sort and PredicateHandler name the Family fields (id, name, genuses, information) that
 * queries may load, order by or filter on.
 */
package io.ixnolin.persistence;

import io.ixnolin.model.Family;
import io.ixnolin.model.Genus;
import io.ixnolin.model.GenusManager;
import io.ixnolin.model.Information;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static io.ixnolin.util.concurrent.Async.runBlocking;
import static io.ixnolin.util.concurrent.Async.supplyBlocking;

/**
 * The type arguments bind the generic superclass to this file's nested command types, so select(),
 * get(), handle() and newInstance() hand back Families-specific objects.
 */
public class Families extends TypedEntityManager<Integer, Family, Families.Get, Families.Create, Families.Setter, Families.Patch, Families.Select, Families.PredicateHandler<?>, Families.Includes>
{
	public Families(EntityManager<Integer, Family> entityManager)
	{
		super(entityManager);
	}

	/**
	 * Starts a Create builder: set fields through its Properties methods, then call create() to
	 * persist it.
	 */
	public Create newFamily()
	{
		return super.newInstance();
	}

	/**
	 * Each call begins a new Select, so further conditions and options must be chained on the
	 * returned object; calling where() again starts over without them.
	 */
	public PredicateHandler<Select> where()
	{
		return select().and();
	}

	public Select orderedBy(Sort sort, Sort... sorts)
	{
		return select().orderedBy(sort, sorts);
	}

	/**
	 * Like where(), these open a new Select per call; calling startAt(20) and then limitTo(10) on
	 * Families gives two unrelated queries, whereas startAt(20).limitTo(10) keeps both settings.
	 */
	public Select startAt(int start)
	{
		return select().startAt(start);
	}

	public Select limitTo(int limit)
	{
		return select().limitTo(limit);
	}

	/**
	 * Returns a fresh handler on every call; it holds no state beyond its enclosing Families.
	 */
	@Override
	public AsyncHandler async()
	{
		return new AsyncHandler();
	}

	/**
	 * The includes consumers receive an Includes object and choose which related data, such as
	 * genuses, is loaded with the result.
	 */
	@SafeVarargs
	public final Optional<Family> get(Integer id, Consumer<Includes>... includes)
	{
		return get().get(id, includes);
	}

	@SafeVarargs
	public final Map<Integer, Family> get(Collection<Integer> ids, Consumer<Includes>... includes)
	{
		return get().get(ids, includes);
	}

	@SafeVarargs
	public final Optional<Family> first(Consumer<Includes>... includes)
	{
		return select().first(includes);
	}

	@SafeVarargs
	public final List<Family> list(Consumer<Includes>... includes)
	{
		return select().list(includes);
	}

	/**
	 * Write operations go through the superclass's handle(), and the value returned is the
	 * handler's result rather than the argument itself.
	 */
	@SafeVarargs
	public final Family create(Family family, Consumer<Includes>... includes)
	{
		return handle().create(family, includes);
	}

	/**
	 * The collection overloads keep the caller's collection type, so passing a Set yields a
	 * Set-typed result.
	 */
	@SafeVarargs
	public final <CollectionType extends Collection<Family>> CollectionType create(CollectionType families, Consumer<Includes>... includes)
	{
		return handle().create(families, includes);
	}

	@SafeVarargs
	public final Family update(Family family, Consumer<Includes>... includes)
	{
		return handle().update(family, includes);
	}

	@SafeVarargs
	public final <CollectionType extends Collection<Family>> CollectionType update(CollectionType families, Consumer<Includes>... includes)
	{
		return handle().update(families, includes);
	}

	/**
	 * Deleting a single id returns a boolean, while the collection form returns a long.
	 */
	@SafeVarargs
	public final boolean delete(Integer id, Consumer<Includes>... includes)
	{
		return handle().delete(id, includes);
	}

	@SafeVarargs
	public final long delete(Collection<Integer> ids, Consumer<Includes>... includes)
	{
		return handle().delete(ids, includes);
	}

	public class AsyncHandler implements AbstractEntityManager.AsyncHandler<Integer, Family>
	{
		@SafeVarargs
		public final CompletionStage<Optional<Family>> get(Integer id, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.get(id, includes));
		}

		@SafeVarargs
		public final CompletionStage<Map<Integer, Family>> get(Collection<Integer> ids, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.get(ids, includes));
		}

		@SafeVarargs
		public final CompletionStage<Optional<Family>> first(Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.first(includes));
		}

		@SafeVarargs
		public final CompletionStage<List<Family>> list(Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.list(includes));
		}

		@SafeVarargs
		public final CompletionStage<Family> create(Family family, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.create(family, includes));
		}

		@SafeVarargs
		public final <CollectionType extends Collection<Family>> CompletionStage<CollectionType> create(CollectionType families, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.create(families, includes));
		}

		@SafeVarargs
		public final CompletionStage<Family> update(Family family, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.update(family, includes));
		}

		@SafeVarargs
		public final <CollectionType extends Collection<Family>> CompletionStage<CollectionType> update(CollectionType families, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.update(families, includes));
		}

		@SafeVarargs
		public final CompletionStage<Boolean> delete(Integer id, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.delete(id, includes));
		}

		@SafeVarargs
		public final CompletionStage<Long> delete(Collection<Integer> ids, Consumer<Includes>... includes)
		{
			return supplyBlocking(() -> Families.this.delete(ids, includes));
		}

		/**
		 * Goes through Families.super to reach the superclass's async(); calling this class's
		 * override instead would return another AsyncHandler of this class, whose get(key) would
		 * land back here and recurse without end.
		 */
		@Override
		public CompletionStage<Optional<Family>> get(Integer key)
		{
			return Families.super.async().get(key);
		}

		@Override
		public CompletionStage<Map<Integer, Family>> get(Integer key, Integer... keys)
		{
			return Families.super.async().get(key, keys);
		}

		@Override
		public CompletionStage<Map<Integer, Family>> get(List<Integer> keys)
		{
			return Families.super.async().get(keys);
		}

		@Override
		public CompletionStage<Long> count()
		{
			return Families.super.async().count();
		}

		@Override
		public CompletionStage<Family> create(Family entity)
		{
			return Families.super.async().create(entity);
		}

		@Override
		public CompletionStage<List<Family>> create(Family first, Family... rest)
		{
			return Families.super.async().create(first, rest);
		}

		@Override
		public <CollectionType extends Collection<Family>> CompletionStage<CollectionType> create(CollectionType entities)
		{
			return Families.super.async().create(entities);
		}

		@Override
		public CompletionStage<List<Family>> create(Stream<Family> stream)
		{
			return Families.super.async().create(stream);
		}

		@Override
		public CompletionStage<Family> update(Family entity)
		{
			return Families.super.async().update(entity);
		}

		@Override
		public CompletionStage<List<Family>> update(Family first, Family... rest)
		{
			return Families.super.async().update(first, rest);
		}

		@Override
		public CompletionStage<List<Family>> update(Stream<Family> stream)
		{
			return Families.super.async().update(stream);
		}

		@Override
		public <CollectionType extends Collection<Family>> CompletionStage<CollectionType> update(CollectionType entities)
		{
			return Families.super.async().update(entities);
		}

		@Override
		public CompletionStage<Boolean> delete(Integer key)
		{
			return Families.super.async().delete(key);
		}

		@Override
		public CompletionStage<Long> delete(Integer key, Integer... keys)
		{
			return Families.super.async().delete(key, keys);
		}

		@Override
		public CompletionStage<Long> delete(Collection<Integer> keys)
		{
			return Families.super.async().delete(keys);
		}
	}

	/**
	 * Caching options live on Get; each of these opens a new Get and returns the configured one,
	 * so the following get(...) must be called on that result.
	 */
	public Get cached()
	{
		return get().cached();
	}

	public Get cachedFor(Duration ttl)
	{
		return get().cachedFor(ttl);
	}

	public Get invalidateCache()
	{
		return get().invalidateCache();
	}

	/**
	 * Returns an Evict bound to a new Get; its get(...) methods target cached entries instead of
	 * loading records.
	 */
	public Get.Evict evictCache()
	{
		return get().evictCache();
	}
	
	//region Commands

	//region Get
	public static abstract class Get
	{
		/**
		 * Set once by the subclass constructor; every lookup and eviction on this Get goes through
		 * it.
		 */
		private final GetHandler handler;

		protected Get(GetHandler handler)
		{
			this.handler = handler;
		}

		public final AsyncHandler async()
		{
			return new AsyncHandler();
		}

		@SafeVarargs
		public final Optional<Family> get(Integer id, Consumer<Includes>... includes)
		{
			return handler.get(id, includes);
		}

		@SafeVarargs
		public final Map<Integer, Family> get(Collection<Integer> ids, Consumer<Includes>... includes)
		{
			return handler.get(ids, includes);
		}

		/**
		 * Subclasses supply the caching behaviour, and each method returns a Get so the chain can
		 * continue.
		 */
		public abstract Get cached();

		public abstract Get cachedFor(Duration ttl);

		public abstract Get invalidateCache();

		public class AsyncHandler
		{
			@SafeVarargs
			public final CompletionStage<Optional<Family>> get(Integer id, Consumer<Includes>... includes)
			{
				return supplyBlocking(() -> Get.this.get(id, includes));
			}

			@SafeVarargs
			public final CompletionStage<Map<Integer, Family>> get(Collection<Integer> ids, Consumer<Includes>... includes)
			{
				return supplyBlocking(() -> Get.this.get(ids, includes));
			}
		}

		/**
		 * Makes a new Evict on each call; it reaches the handler through Get.this, so it shares
		 * this Get's handler.
		 */
		public final Evict evictCache()
		{
			return new Evict();
		}

		public class Evict
		{
			public final AsyncHandler async()
			{
				return new AsyncHandler();
			}

			@SafeVarargs
			public final void get(Integer id, Consumer<Includes>... includes)
			{
				// Asks the handler for its eviction object on each call and forwards the id and
				// includes unchanged.
				Get.this.handler.evictCache().get(id, includes);
			}

			@SafeVarargs
			public final void get(Collection<Integer> ids, Consumer<Includes>... includes)
			{
				Get.this.handler.evictCache().get(ids, includes);
			}

			public class AsyncHandler
			{
				@SafeVarargs
				public final CompletionStage<Void> get(Integer id, Consumer<Includes>... includes)
				{
					// Uses runBlocking, which yields a CompletionStage<Void>, because eviction
					// returns nothing.
					return runBlocking(() -> Evict.this.get(id, includes));
				}

				@SafeVarargs
				public final CompletionStage<Void> get(Collection<Integer> ids, Consumer<Includes>... includes)
				{
					return runBlocking(() -> Evict.this.get(ids, includes));
				}
			}
		}
	}
	//endregion

	//region Create
	public static interface Properties<SelfType>
	{
		/**
		 * Each setter returns SelfType, so on Create the chain continues as Create and on Setter
		 * it continues as Setter.
		 */
		SelfType name(String name);

		SelfType genuses(List<Genus> genuses);

		SelfType information(Information information);
	}

	/**
	 * Subclasses implement the Properties setters that collect field values; create() then hands
	 * the work to the CreateHandler.
	 */
	public static abstract class Create implements Properties<Create>
	{
		private final CreateHandler handler;

		protected Create(CreateHandler handler)
		{
			this.handler = handler;
		}

		public final AsyncHandler async()
		{
			return new AsyncHandler();
		}

		@SafeVarargs
		public final Family create(Consumer<Includes>... includes)
		{
			return handler.create(includes);
		}

		public class AsyncHandler
		{
			@SafeVarargs
			public final CompletionStage<Family> create(Consumer<Includes>... includes)
			{
				return supplyBlocking(() -> Create.this.create(includes));
			}
		}
	}
	//endregion

	//region Setter
	public static interface Setter extends Properties<Setter>
	{
		/**
		 * Ends the field assignments and opens the filter that picks which records the patch
		 * touches; the conditions then continue on a Patch.
		 */
		PredicateHandler<Patch> where();
	}
	//endregion

	//region Patch
	public static interface Patch
	{
		/**
		 * and() adds further conditions, and patch() executes the update and returns a long.
		 */
		PredicateHandler<Patch> and();

		long patch();

		/**
		 * Fully qualified because the nested name Patch hides io.ixnolin.query.Patch inside this
		 * class.
		 */
		io.ixnolin.query.Patch.AsyncHandler<Family> async();
	}
	//endregion

	//region Select
	public static abstract class Select
	{
		/**
		 * Terminal operations forward to this handler, while the abstract filtering, paging and
		 * caching methods are left to subclasses and return a Select to keep chaining.
		 */
		private final SelectHandler handler;

		protected Select(SelectHandler handler)
		{
			this.handler = handler;
		}

		public final AsyncHandler async()
		{
			return new AsyncHandler();
		}

		@SafeVarargs
		public final Optional<Family> first(Consumer<Includes>... includes)
		{
			return handler.first(includes);
		}

		@SafeVarargs
		public final List<Family> list(Consumer<Includes>... includes)
		{
			return handler.list(includes);
		}

		/**
		 * Deletes whatever the current Select matches and returns a long.
		 */
		@SafeVarargs
		public final long delete(Consumer<Includes>... includes)
		{
			return handler.delete(includes);
		}

		public abstract long count();

		public abstract PredicateHandler<Select> and();

		public abstract Select orderedBy(Sort sort, Sort... sorts);

		public abstract Select startAt(int start);

		public abstract Select limitTo(int limit);

		public abstract Select cached();

		public abstract Select cachedFor(Duration ttl);

		public abstract Select invalidateCache();

		public class AsyncHandler
		{
			@SafeVarargs
			public final CompletionStage<Optional<Family>> first(Consumer<Includes>... includes)
			{
				// Calls the handler directly rather than Select.this.first; both paths end in the
				// same handler call.
				return supplyBlocking(() -> Select.this.handler.first(includes));
			}

			@SafeVarargs
			public final CompletionStage<List<Family>> list(Consumer<Includes>... includes)
			{
				return supplyBlocking(() -> Select.this.handler.list(includes));
			}

			@SafeVarargs
			public final CompletionStage<Long> delete(Consumer<Includes>... includes)
			{
				return supplyBlocking(() -> Select.this.handler.delete(includes));
			}

			public final CompletionStage<Long> count()
			{
				// count is abstract on Select and has no handler route here, so it is reached
				// through the Select itself.
				return supplyBlocking(Select.this::count);
			}
		}

		public final Evict evictCache()
		{
			return new Evict();
		}

		/**
		 * Eviction counterpart of first, list and count; count takes no includes.
		 */
		public class Evict
		{
			@SafeVarargs
			public final void first(Consumer<Includes>... includes)
			{
				Select.this.handler.evictCache().first(includes);
			}

			@SafeVarargs
			public final void list(Consumer<Includes>... includes)
			{
				Select.this.handler.evictCache().list(includes);
			}

			public void count()
			{
				Select.this.handler.evictCache().count();
			}
		}
	}
	//endregion

	//endregion

	//region Parameters

	//region PredicateHandler
	public static interface PredicateHandler<CallBack>
	{
		/**
		 * The CallBack type is passed on to each field handler; it is Select when the chain starts
		 * from where() and Patch when it starts from Setter.where().
		 */
		NumberHandler<Integer, CallBack> id();

		StringHandler<CallBack> name();

		/**
		 * genuses is filtered through a raw List type.
		 */
		ObjectHandler<List, CallBack> genuses();

		ObjectHandler<Information, CallBack> information();
	}
	//endregion

	//region Includes
	public static class Includes
	{
		private final IncludesHandler handler;

		public Includes(IncludesHandler handler)
		{
			this.handler = handler;
		}

		/**
		 * Passes the field name as the literal "genuses", so renaming that Family field means
		 * updating this string; the nested consumers choose what is loaded for each Genus in turn.
		 */
		@SafeVarargs
		public final void genuses(Consumer<GenusManager.Includes>... includes)
		{
			handler.include("genuses", includes);
		}

		public void none()
		{
			handler.none();
		}
	}
	//endregion

	//region Sort
	public static class Sort extends BaseSort<Sort>
	{
		/**
		 * Private so that only the four factories below can create a Sort, which limits sort keys
		 * to these field-name strings.
		 */
		private Sort(String fieldName)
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

		public static Sort genuses()
		{
			return new Sort("genuses");
		}

		public static Sort information()
		{
			return new Sort("information");
		}
	}
	//endregion

	//endregion
}
