/*
 * Provides a typed, fluent access layer for Fruit entities keyed by Integer, built on
 * TypedEntityManager and a wrapped EntityManager. Top-level shortcuts such as get, list, create,
 * update and delete forward to inner builder objects (Get, Select, Create, Patch), and each
 * builder forwards to a handler it was given when constructed. Each async variant runs the
 * matching blocking call through Async.supplyBlocking or Async.runBlocking and returns a
 * CompletionStage. Optional Consumer<Includes> callbacks travel unchanged through every layer and
 * pick which related entities, such as genus, are loaded with the result.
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
 * Binds the generic manager to Fruit's builder types, so inherited methods such as get(), select()
 * and handle() return the nested classes declared below.
 */
public class FruitManager extends TypedEntityManager<Integer, Fruit, FruitManager.Get, FruitManager.Create, FruitManager.Setter, FruitManager.Patch, FruitManager.Select, FruitManager.PredicateHandler<?>, FruitManager.Includes> {
 public FruitManager(EntityManager<Integer, Fruit> entityManager) {
  super(entityManager);
 }

 public FruitManager.Create newFruit() {
  return super.newInstance();
 }

 /**
  * Starts the predicate chain from the Select returned by select(), so conditions added through
  * the returned handler narrow that query.
  */
 public FruitManager.PredicateHandler<FruitManager.Select> where() {
  return select().and();
 }

 /**
  * The first Sort is a separate parameter so at least one sort key is always supplied; the varargs
  * only add further tie-breaking keys.
  */
 public FruitManager.Select orderedBy(FruitManager.Sort sort, FruitManager.Sort... sorts) {
  return select().orderedBy(sort, sorts);
 }

 /**
  * Paging shortcuts that each begin from select(); to combine offset and limit, chain them on the
  * returned Select, for example startAt(20).limitTo(10).
  */
 public FruitManager.Select startAt(int start) {
  return select().startAt(start);
 }

 public FruitManager.Select limitTo(int limit) {
  return select().limitTo(limit);
 }

 /**
  * Builds a new handler on each call; the handler holds no state of its own and reaches this
  * manager through FruitManager.this.
  */
 @Override
 public AsyncHandler async() {
  return new AsyncHandler();
 }

 /**
  * The includes run against FruitManager.Includes, for example f -> f.genus(), to load related
  * data together with the fruit.
  */
 @SafeVarargs
 public final Optional<Fruit> get(int id, Consumer<FruitManager.Includes>... includes) {
  return this.get().get(id, includes);
 }

 @SafeVarargs
 public final Map<Integer, Fruit> get(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
  return this.get().get(ids, includes);
 }

 @SafeVarargs
 public final Optional<Fruit> first(Consumer<FruitManager.Includes>... includes) {
  return this.select().first(includes);
 }

 @SafeVarargs
 public final List<Fruit> list(Consumer<FruitManager.Includes>... includes) {
  return this.select().list(includes);
 }

 /**
  * Inserts through the handle() helper and returns the Fruit that handle() produces.
  */
 @SafeVarargs
 public final Fruit create(Fruit fruit, Consumer<FruitManager.Includes>... includes) {
  return handle().create(fruit, includes);
 }

 /**
  * The generic CollectionType lets callers get back the same collection type they passed in, so a
  * Set stays a Set.
  */
 @SafeVarargs
 public final <CollectionType extends Collection<Fruit>> CollectionType create(CollectionType fruits, Consumer<FruitManager.Includes>... includes) {
  return handle().create(fruits, includes);
 }

 @SafeVarargs
 public final Fruit update(Fruit fruit, Consumer<FruitManager.Includes>... includes) {
  return handle().update(fruit, includes);
 }

 @SafeVarargs
 public final <CollectionType extends Collection<Fruit>> CollectionType update(CollectionType fruits, Consumer<FruitManager.Includes>... includes) {
  return handle().update(fruits, includes);
 }

 /**
  * Returns a boolean for a single id but a long for a collection of ids, because the collection
  * overload reports an amount instead of a yes or no.
  */
 @SafeVarargs
 public final boolean delete(int id, Consumer<FruitManager.Includes>... includes) {
  return handle().delete(id, includes);
 }

 @SafeVarargs
 public final long delete(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
  return handle().delete(ids, includes);
 }

 /**
  * Has two groups of methods: the include-aware overloads wrap this manager's blocking methods,
  * and the overrides satisfy the base AsyncHandler interface by delegating to the inherited
  * handler.
  */
 public class AsyncHandler implements AbstractEntityManager.AsyncHandler<Integer, Fruit> {
  @SafeVarargs
  public final CompletionStage<Optional<Fruit>> get(int id, Consumer<FruitManager.Includes>... includes) {
   // The lookup runs inside a supplier, so it starts only when Async.supplyBlocking invokes it,
   // and the returned stage completes with its result.
   return Async.supplyBlocking(() -> FruitManager.this.get(id, includes));
  }

  @SafeVarargs
  public final CompletionStage<Map<Integer, Fruit>> get(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.get(ids, includes));
  }

  @SafeVarargs
  public final CompletionStage<Optional<Fruit>> first(Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.first(includes));
  }

  @SafeVarargs
  public final CompletionStage<List<Fruit>> list(Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.list(includes));
  }

  @SafeVarargs
  public final CompletionStage<Fruit> create(Fruit fruit, Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.create(fruit, includes));
  }

  @SafeVarargs
  public final <CollectionType extends Collection<Fruit>> CompletionStage<CollectionType> create(CollectionType fruits, Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.create(fruits, includes));
  }

  @SafeVarargs
  public final CompletionStage<Fruit> update(Fruit fruit, Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.update(fruit, includes));
  }

  @SafeVarargs
  public final <CollectionType extends Collection<Fruit>> CompletionStage<CollectionType> update(CollectionType fruits, Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.update(fruits, includes));
  }

  @SafeVarargs
  public final CompletionStage<Boolean> delete(int id, Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.delete(id, includes));
  }

  @SafeVarargs
  public final CompletionStage<Long> delete(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
   return Async.supplyBlocking(() -> FruitManager.this.delete(ids, includes));
  }

  /**
   * Java overload resolution prefers this method over get(int, Consumer...) when no includes are
   * passed: async().get(5) needs only boxing, while the other overload needs varargs, so the call
   * lands here and goes to the inherited handler.
   */
  @Override
  public CompletionStage<Optional<Fruit>> get(Integer key) {
   // The qualified super call reaches the parent's async(); calling this class's async() instead
   // would build another AsyncHandler and recurse into this same method without end.
   return FruitManager.super.async().get(key);
  }

  @Override
  public CompletionStage<Map<Integer, Fruit>> get(Integer key, Integer... rest) {
   return FruitManager.super.async().get(key, rest);
  }

  @Override
  public CompletionStage<Map<Integer, Fruit>> get(List<Integer> keys) {
   return FruitManager.super.async().get(keys);
  }

  @Override
  public CompletionStage<Long> count() {
   return FruitManager.super.async().count();
  }

  @Override
  public CompletionStage<Fruit> create(Fruit entity) {
   // create(fruit) with no includes also resolves here rather than to the varargs overload,
   // because resolution tries non-varargs candidates first.
   return FruitManager.super.async().create(entity);
  }

  @Override
  public CompletionStage<List<Fruit>> create(Fruit entity, Fruit... rest) {
   return FruitManager.super.async().create(entity, rest);
  }

  @Override
  public <CollectionType extends Collection<Fruit>> CompletionStage<CollectionType> create(CollectionType entities) {
   return FruitManager.super.async().create(entities);
  }

  @Override
  public CompletionStage<List<Fruit>> create(Stream<Fruit> entities) {
   return FruitManager.super.async().create(entities);
  }

  @Override
  public CompletionStage<Fruit> update(Fruit entity) {
   return FruitManager.super.async().update(entity);
  }

  @Override
  public CompletionStage<List<Fruit>> update(Fruit entity, Fruit... rest) {
   return FruitManager.super.async().update(entity, rest);
  }

  @Override
  public CompletionStage<List<Fruit>> update(Stream<Fruit> entities) {
   return FruitManager.super.async().update(entities);
  }

  @Override
  public <CollectionType extends Collection<Fruit>> CompletionStage<CollectionType> update(CollectionType entities) {
   return FruitManager.super.async().update(entities);
  }

  @Override
  public CompletionStage<Boolean> delete(Integer key) {
   return FruitManager.super.async().delete(key);
  }

  @Override
  public CompletionStage<Long> delete(Integer key, Integer... rest) {
   return FruitManager.super.async().delete(key, rest);
  }

  @Override
  public CompletionStage<Long> delete(Collection<Integer> keys) {
   return FruitManager.super.async().delete(keys);
  }
 }

 /**
  * Caching switches all operate on a Get obtained from get(), so the caching choice applies to
  * lookups made through the Get they return.
  */
 public FruitManager.Get cached() {
  return get().cached();
 }

 public FruitManager.Get cachedFor(Duration ttl) {
  return get().cachedFor(ttl);
 }

 public FruitManager.Get invalidateCache() {
  return get().invalidateCache();
 }

 /**
  * Returns an Evict view whose get calls remove entries matching an id or ids together with the
  * given includes.
  */
 public FruitManager.Get.Evict evictCache() {
  return get().evictCache();
 }

 /**
  * Subclasses provide the caching behaviour; the lookup methods here are final and always pass
  * straight to the stored handler.
  */
 public abstract static class Get {
  /**
   * The GetHandler type is used raw, so its results are not checked against Fruit when compiled.
   */
  private final TypedEntityManager.GetHandler handler;

  protected Get(TypedEntityManager.GetHandler handler) {
   this.handler = handler;
  }

  public final FruitManager.Get.AsyncHandler async() {
   return new FruitManager.Get.AsyncHandler();
  }

  @SafeVarargs
  public final Optional<Fruit> get(int id, Consumer<FruitManager.Includes>... includes) {
   return handler.get(id, includes);
  }

  @SafeVarargs
  public final Map<Integer, Fruit> get(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
   return handler.get(ids, includes);
  }

  /**
   * Each of these returns a Get, so caching options can be chained before a final get call.
   */
  public abstract FruitManager.Get cached();

  public abstract FruitManager.Get cachedFor(Duration ttl);

  public abstract FruitManager.Get invalidateCache();

  /**
   * Inner class, so each instance is tied to the Get that created it and runs lookups through that
   * Get's handler and caching setup.
   */
  public class AsyncHandler {
   @SafeVarargs
   public final CompletionStage<Optional<Fruit>> get(int id, Consumer<FruitManager.Includes>... includes) {
    return Async.supplyBlocking(() -> FruitManager.Get.this.get(id, includes));
   }

   @SafeVarargs
   public final CompletionStage<Map<Integer, Fruit>> get(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
    return Async.supplyBlocking(() -> FruitManager.Get.this.get(ids, includes));
   }
  }

  public final FruitManager.Get.Evict evictCache() {
   return new FruitManager.Get.Evict();
  }

  public class Evict {
   public final FruitManager.Get.Evict.AsyncHandler async() {
    return new FruitManager.Get.Evict.AsyncHandler();
   }

   @SafeVarargs
   public final void get(int id, Consumer<FruitManager.Includes>... includes) {
    // Asks the handler for its eviction view on each call and evicts the entry that matches this
    // id and these includes.
    FruitManager.Get.this.handler.evictCache().get(id, includes);
   }

   @SafeVarargs
   public final void get(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
    FruitManager.Get.this.handler.evictCache().get(ids, includes);
   }

   public class AsyncHandler {
    @SafeVarargs
    public final CompletionStage<Void> get(int id, Consumer<FruitManager.Includes>... includes) {
     // runBlocking is used because eviction yields no value, so the stage completes with Void once
     // the eviction finishes.
     return Async.runBlocking(() -> FruitManager.Get.Evict.this.get(id, includes));
    }

    @SafeVarargs
    public final CompletionStage<Void> get(Collection<Integer> ids, Consumer<FruitManager.Includes>... includes) {
     return Async.runBlocking(() -> FruitManager.Get.Evict.this.get(ids, includes));
    }
   }
  }
 }

 /**
  * SelfType lets each setter return the builder's own type, so Create and Setter can both chain
  * name(...).price(...).genus(...).
  */
 public interface Properties<SelfType> {
  SelfType name(String name);

  SelfType price(int price);

  SelfType genus(Genus genus);
 }

 /**
  * A Create collects property values through the Properties setters that subclasses implement,
  * then create(...) hands them to the stored handler.
  */
 public abstract static class Create implements FruitManager.Properties<FruitManager.Create> {
  private final TypedEntityManager.CreateHandler handler;

  protected Create(TypedEntityManager.CreateHandler handler) {
   this.handler = handler;
  }

  public final FruitManager.Create.AsyncHandler async() {
   return new FruitManager.Create.AsyncHandler();
  }

  @SafeVarargs
  public final Fruit create(Consumer<FruitManager.Includes>... includes) {
   // The cast is needed because CreateHandler is used raw; if the handler returns anything but a
   // Fruit, a ClassCastException is thrown here.
   return (Fruit) handler.create(includes);
  }

  public class AsyncHandler {
   @SafeVarargs
   public final CompletionStage<Fruit> create(Consumer<FruitManager.Includes>... includes) {
    return Async.supplyBlocking(() -> FruitManager.Create.this.create(includes));
   }
  }
 }

 /**
  * Property values are set first, then where() moves to predicates whose handlers return to a
  * Patch, so conditions cannot come before the values.
  */
 public interface Setter extends Properties<FruitManager.Setter> {
  FruitManager.PredicateHandler<FruitManager.Patch> where();
 }

 /**
  * Further conditions are added with and(); patch() then runs the update and returns a long.
  */
 public interface Patch {
  FruitManager.PredicateHandler<FruitManager.Patch> and();

  long patch();

  io.ixnolin.query.Patch.AsyncHandler<Fruit> async();
 }

 /**
  * The fetch and delete methods are final and forward to the handler; filtering, ordering, paging,
  * counting and caching are left to subclasses.
  */
 public abstract static class Select {
  private final TypedEntityManager.SelectHandler handler;

  protected Select(TypedEntityManager.SelectHandler handler) {
   this.handler = handler;
  }

  public final FruitManager.Select.AsyncHandler async() {
   return new FruitManager.Select.AsyncHandler();
  }

  @SafeVarargs
  public final Optional<Fruit> first(Consumer<FruitManager.Includes>... includes) {
   return handler.first(includes);
  }

  @SafeVarargs
  public final List<Fruit> list(Consumer<FruitManager.Includes>... includes) {
   return handler.list(includes);
  }

  @SafeVarargs
  public final long delete(Consumer<FruitManager.Includes>... includes) {
   return handler.delete(includes);
  }

  /**
   * count is abstract, unlike first, list and delete, so it does not go through the stored
   * handler.
   */
  public abstract long count();

  public abstract FruitManager.PredicateHandler<FruitManager.Select> and();

  public abstract FruitManager.Select orderedBy(FruitManager.Sort sort, FruitManager.Sort... sorts);

  public abstract FruitManager.Select startAt(int start);

  public abstract FruitManager.Select limitTo(int limit);

  public abstract FruitManager.Select cached();

  public abstract FruitManager.Select cachedFor(Duration ttl);

  public abstract FruitManager.Select invalidateCache();

  /**
   * first, list and delete call the handler directly, while count calls the Select's own abstract
   * count(), so the subclass version is the one that runs.
   */
  public class AsyncHandler {
   @SafeVarargs
   public final CompletionStage<Optional<Fruit>> first(Consumer<FruitManager.Includes>... includes) {
    return Async.supplyBlocking(() -> FruitManager.Select.this.handler.first(includes));
   }

   @SafeVarargs
   public final CompletionStage<List<Fruit>> list(Consumer<FruitManager.Includes>... includes) {
    return Async.supplyBlocking(() -> FruitManager.Select.this.handler.list(includes));
   }

   @SafeVarargs
   public final CompletionStage<Long> delete(Consumer<FruitManager.Includes>... includes) {
    return Async.supplyBlocking(() -> FruitManager.Select.this.handler.delete(includes));
   }

   public final CompletionStage<Long> count() {
    return Async.supplyBlocking(() -> FruitManager.Select.this.count());
   }
  }

  public final FruitManager.Select.Evict evictCache() {
   return new FruitManager.Select.Evict();
  }

  /**
   * Evicts cached results for this exact query shape: first or list with the given includes, or
   * count.
   */
  public class Evict {
   @SafeVarargs
   public final void first(Consumer<FruitManager.Includes>... includes) {
    FruitManager.Select.this.handler.evictCache().first(includes);
   }

   @SafeVarargs
   public final void list(Consumer<FruitManager.Includes>... includes) {
    FruitManager.Select.this.handler.evictCache().list(includes);
   }

   public void count() {
    FruitManager.Select.this.handler.evictCache().count();
   }
  }
 }

 /**
  * CallBack is passed on to each field handler, so after a condition the chain goes back to a
  * Select for where() and to a Patch for Setter.where().
  */
 public interface PredicateHandler<CallBack> {
  TypedEntityManager.NumberHandler<Integer, CallBack> id();

  TypedEntityManager.StringHandler<CallBack> name();

  TypedEntityManager.NumberHandler<Integer, CallBack> price();

  TypedEntityManager.EntityHandler<Integer, Genus, CallBack> genus();
 }

 /**
  * Passed to every Consumer<Includes> callback; each call on it records an include on the wrapped
  * handler.
  */
 public static class Includes {
  private final TypedEntityManager.IncludesHandler handler;

  public Includes(TypedEntityManager.IncludesHandler handler) {
   this.handler = handler;
  }

  /**
   * Nested GenusManager.Includes callbacks let a caller go one level deeper, for example genus(g
   * -> g.none()).
   */
  @SafeVarargs
  public final void genus(Consumer<GenusManager.Includes>... includes) {
   handler.include("genus", includes);
  }

  /**
   * Asks the handler for no includes.
   */
  public void none() {
   handler.none();
  }
 }

 /**
  * The private constructor means Sort values can only come from these four factories, each fixing
  * one property name string.
  */
 public static class Sort extends TypedEntityManager.BaseSort<FruitManager.Sort> {
  private Sort(String name) {
   super(name);
  }

  /**
   * The string passed to BaseSort is the sort key itself; renaming it changes which field the sort
   * refers to.
   */
  public static FruitManager.Sort id() {
   return new FruitManager.Sort("id");
  }

  public static FruitManager.Sort name() {
   return new FruitManager.Sort("name");
  }

  public static FruitManager.Sort price() {
   return new FruitManager.Sort("price");
  }

  public static FruitManager.Sort genus() {
   return new FruitManager.Sort("genus");
  }
 }
}
