/*
 * Checks the read-through caches of the fruit manager against its plain reads. Each test reads
 * through a cached form, then changes the stored row with update or patch, so a stale answer shows
 * that the value came from the cache. evictCache and invalidateCache each force a fresh load whose
 * result later cached reads return, and cachedFor serves its entry only until its duration runs
 * out.
 */
package io.ixnolin.model;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CacheTest extends ManagerTestBase {

    private Fruit apple;
    private Fruit plum;

    @BeforeEach
    void fruits() {
        apple = fruits.newFruit().name("apple").price(3).create();
        plum = fruits.newFruit().name("plum").price(5).create();
    }

    @Test
    void getReadsThroughTheCache() {
        assertEquals("apple", fruits.cached().get(apple.id).get().name);
        fruits.cached().get(apple.id, i -> i.genus());
        fruits.cached().get(plum.id);
        // The stored rows change here, but the entries cached above keep the old names.
        rename(apple, "pear");
        rename(plum, "sloe");
        assertEquals("apple", fruits.cached().get(apple.id).get().name);
        assertEquals("pear", fruits.get(apple.id).get().name);

        // The later asserts show that this eviction touches only the entry without includes: the
        // read with the genus include still gives "apple", while the plain read now gives "pear".
        fruits.evictCache().get(apple.id);
        assertEquals("apple", fruits.cached().get(apple.id, i -> i.genus()).get().name);
        assertEquals("plum", fruits.cached().get(plum.id).get().name);
        assertEquals("pear", fruits.cached().get(apple.id).get().name);

        rename(apple, "quince");
        join(fruits.evictCache().async().get(apple.id, i -> i.genus()));
        assertEquals("quince", fruits.cached().get(apple.id, i -> i.genus()).get().name);

        // invalidateCache reads the current row and keeps it, so after the rename below the cached
        // single read still answers "sloe". The read by a list of ids at the end is not served
        // from that entry.
        assertEquals("sloe", fruits.invalidateCache().get(plum.id).get().name);
        rename(plum, "damson");
        assertEquals("sloe", fruits.cached().get(plum.id).get().name);
        assertEquals("damson", fruits.cached().get(List.of(plum.id)).get(plum.id).name);
    }

    @Test
    void selectReadsThroughTheCache() {
        final FruitManager.Select cheap = fruits.where().price().lessThan(4).cached();
        assertEquals("apple", cheap.first().get().name);
        assertEquals(1, cheap.list().size());
        assertEquals(1, cheap.count());
        rename(apple, "crab");
        fruits.update().price(1).where().name().is("plum").patch();

        // The cached answer is found again through a new select with the same conditions, so the
        // cache entry does not belong to one Select object.
        assertEquals(1, fruits.where().price().lessThan(4).cached().list().size());
        assertEquals(2, fruits.where().price().lessThan(4).list().size());
        final FruitManager.Select cheapAgain = fruits.where().price().lessThan(4).cached();
        cheapAgain.evictCache().list();
        cheapAgain.evictCache().count();
        assertEquals(2, cheapAgain.list().size());
        assertEquals(2, cheapAgain.count());
        // The first() entry was not evicted with list and count, so it still holds the name from
        // before the rename.
        assertEquals("apple", cheapAgain.first().get().name);
        cheapAgain.evictCache().first();
        assertEquals("crab", cheapAgain.first().get().name);

        // Only apple, priced 3, is dearer than 2, because plum was patched to 1 above.
        assertEquals(1, fruits.where().price().greaterThan(2).cached().count());
        fruits.update().price(9).where().name().is("plum").patch();
        assertEquals(1, fruits.where().price().greaterThan(2).cached().count());
        // invalidateCache returns the fresh count of 2 and stores it. After plum drops back to 1,
        // the cached count still says 2.
        assertEquals(2, fruits.where().price().greaterThan(2).invalidateCache().count());
        fruits.update().price(1).where().name().is("plum").patch();
        assertEquals(2, fruits.where().price().greaterThan(2).cached().count());
    }

    @Test
    void cachedForServesTheEntryUntilItsTimeIsUp() throws InterruptedException {
        assertEquals("apple", fruits.cachedFor(Duration.ofSeconds(3)).get(apple.id).get().name);
        rename(apple, "pear");
        assertEquals("apple", fruits.cachedFor(Duration.ofSeconds(3)).get(apple.id).get().name);
        // The sleep is 100 ms longer than the three-second duration, so the entry has expired by
        // the next read.
        Thread.sleep(3100);
        assertEquals("pear", fruits.cachedFor(Duration.ofSeconds(3)).get(apple.id).get().name);
        assertEquals("pear", fruits.cached().get(apple.id).get().name);
    }

    /**
     * The change goes through a normal update, which leaves any cached copies untouched.
     */
    private void rename(final Fruit fruit, final String name) {
        fruit.name = name;
        fruits.update(fruit);
    }
}
