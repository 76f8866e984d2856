/*
 * Exercises the generated managers against a real persistence unit. It covers the builders for
 * each entity, every overload of create, get, update and delete (single, varargs, collection and
 * stream), optimistic locking on a versioned entity, and a round trip of every User field type. It
 * then checks that each async form completes with the result its sync form gives. The counts in
 * the asserts hold only because each test starts from the empty schema that the base class sets
 * up.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.EntityManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.persistence.OptimisticLockException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManagersTest extends ManagerTestBase {

    @Test
    void buildersCreateEveryEntity() {
        final Genus malus = genus("Malus");
        final Information information = new Information();
        information.description = "roses";
        final Author ann = authors.newAuthor("Ann").create();
        final User zed = users.newUser("Zed", new Date(0)).age((short) 40).create();

        assertEquals("Dune", books.newBook().name("Dune").author(ann).create().name);
        // The base class holds no manager for Bean or MultipleIndices, so one is built here on the
        // shared factory.
        assertNotNull(new BeanManager(new EntityManager<>(factory, Bean.class)).newBean().name("fava").create().id);
        assertEquals(3, fruits.newFruit().name("apple").price(3).genus(malus).create().price);
        assertEquals("roses", families.newFamily().name("Rosaceae").information(information).create().information.description);
        assertNotNull(new MultipleIndicesManager(new EntityManager<>(factory, MultipleIndices.class)).newMultipleIndices().name("n").value("v").create().id);
        assertEquals("blue", userAttributes.newUserAttributes().user(zed).name("eyes").value("blue").create().value);
        final PlayerManager players = new PlayerManager(new EntityManager<>(factory, Player.class));
        // The player's id is passed to newPlayer rather than generated, so create hands back 7,
        // and 8 for the async create.
        assertEquals(7, players.newPlayer(7).name("p").score(3).create().id);
        assertEquals(8, join(players.newPlayer(8).async().create()).id);

        assertEquals("Ann", authors.get(ann.id).get().name);
        assertEquals(40, users.get(zed.id).get().age);
        assertEquals(2, players.count());
    }

    @Test
    void crudOnAManager() {
        final Book a = book("a");
        final Book b = book("b");
        final Book c = book("c");
        // Single create returns the very instance passed in.
        assertSame(a, books.create(a));
        // The varargs form returns the entities in argument order.
        assertEquals(List.of(b, c), books.create(b, c));
        final Set<Book> set = new HashSet<>(Set.of(book("d")));
        // Creating from a collection hands back the same collection object.
        assertSame(set, books.create(set));
        // The stream form collects into a list, so get(0) is the one book it held.
        final Book e = books.create(Stream.of(book("e"))).get(0);
        assertEquals(5, books.count());

        assertEquals("a", books.get(a.id).get().name);
        // An id with no row gives an empty Optional rather than an exception.
        assertTrue(books.get(999).isEmpty());
        assertEquals(Set.of(a.id, b.id), books.get(a.id, b.id).keySet());
        // The batch form returns a map keyed by id, and ids with no row, such as 999, are simply
        // left out.
        assertEquals(Set.of(c.id), books.get(List.of(c.id, 999)).keySet());
        // get() with no arguments exposes the same lookups through a separate handler.
        assertEquals("c", books.get().get(c.id).get().name);
        assertEquals(Set.of(a.id, e.id), books.get().get(List.of(a.id, e.id)).keySet());

        a.name = "a2";
        b.name = "b2";
        c.name = "c2";
        e.name = "e2";
        assertEquals("a2", books.update(a).name);
        books.update(b, c);
        books.update(List.of(e));
        // The set holds only d, whose name is unchanged, so d keeps its name in the list below.
        books.update(Stream.of(set.iterator().next()));
        // Sorting by id is expected to give the books in creation order, from a to e.
        assertEquals(List.of("a2", "b2", "c2", "d", "e2"), books.orderedBy(BookManager.Sort.id()).list().stream().map(book -> book.name).toList());

        assertTrue(books.delete(a.id));
        // A second delete of the same id finds no row and returns false.
        assertFalse(books.delete(a.id));
        assertEquals(2, books.delete(b.id, c.id));
        // Only e exists, so the count is 1, and d is all that remains.
        assertEquals(1, books.delete(List.of(e.id, 999)));
        assertEquals(1, books.count());
    }

    @Test
    void versionedEntityCrudAndStaleUpdate() {
        // VersionedEntity is keyed by UUID, so the caller sets the key before create.
        final EntityManager<UUID, VersionedEntity> entities = new EntityManager<>(factory, VersionedEntity.class);
        final VersionedEntity entity = new VersionedEntity();
        entity.uuid = UUID.randomUUID();
        entity.name = "first";
        entities.create(entity);
        // This copy is read before the update, so its version stays at the value it had then.
        final VersionedEntity stale = entities.get(entity.uuid).get();

        entity.value = 2;
        // A single update takes the version to 1.
        assertEquals(1, entities.update(entity).version);
        assertEquals(2, entities.get(entity.uuid).get().value);
        stale.value = 3;
        // The stale copy still carries the old version, so its update throws, and the stored value
        // stays 2.
        assertThrows(OptimisticLockException.class, () -> entities.update(stale));
        assertEquals(2, entities.get(entity.uuid).get().value);

        assertTrue(entities.delete(entity.uuid));
        assertEquals(0, entities.count());
    }

    @Test
    void everyUserFieldTypeIsStoredAndReadBack() {
        final Calendar calendar = Calendar.getInstance();
        // The calendar is set to a fixed instant, so it can be compared by millisecond value after
        // reading back.
        calendar.setTimeInMillis(1_600_000_000_000L);
        // The builder sets every User field so that each type's mapping goes through a write and a
        // read.
        final User created = users.newUser("Zed", new Date(1_500_000_000_000L))
            .stop(1L).created(2L).additionalNames(List.of("Zee", "Z")).isCool(true).initial('Z').mask((byte) 5)
            .powers(new int[] {1, 2, 3}).age((short) 40).percentage(0.5f).height(1.85).lastSeen(new Date(1_700_000_000_000L))
            .lastLogin(calendar).sqlDate(java.sql.Date.valueOf("2020-01-02")).sqlTime(Time.valueOf("12:34:56"))
            .sqlTimestamp(Timestamp.valueOf("2020-01-02 03:04:05.123")).bigInteger(new BigInteger("123456789012345678901234567890"))
            .bigDecimal(new BigDecimal("12345.678901")).calendar(calendar).instant(Instant.parse("2020-01-02T03:04:05Z"))
            .localDateTime(LocalDateTime.of(2020, 1, 2, 3, 4, 5)).nickname(Optional.of("zz")).type(User.Type.ADMIN)
            .eyecolor(User.EyeColor.GREEN).create();

        final User user = users.get(created.id).get();
        assertEquals(List.of(1L, 2L), List.of(user.stop, user.created));
        assertEquals(List.of("Zee", "Z"), List.copyOf(user.additionalNames));
        assertTrue(user.isCool);
        assertEquals('Z', user.initial);
        assertEquals(5, user.mask);
        assertArrayEquals(new int[] {1, 2, 3}, user.powers);
        assertEquals(40, user.age);
        assertEquals(0.5f, user.percentage);
        assertEquals(1.85, user.height);
        assertEquals(1_500_000_000_000L, user.birthdate.getTime());
        assertEquals(1_700_000_000_000L, user.lastSeen.getTime());
        // Calendars are compared by milliseconds, because Calendar.equals also compares settings
        // such as the time zone.
        assertEquals(calendar.getTimeInMillis(), user.lastLogin.getTimeInMillis());
        assertEquals(java.sql.Date.valueOf("2020-01-02"), user.sqlDate);
        assertEquals(Time.valueOf("12:34:56"), user.sqlTime);
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.123"), user.sqlTimestamp);
        assertEquals(new BigInteger("123456789012345678901234567890"), user.bigInteger);
        // compareTo is used because BigDecimal.equals also compares scale, which the stored value
        // need not keep.
        assertEquals(0, new BigDecimal("12345.678901").compareTo(user.bigDecimal));
        // A query condition with the same BigDecimal finds the row.
        assertEquals(1, users.where().bigDecimal().is(new BigDecimal("12345.678901")).count());
        assertEquals(calendar.getTimeInMillis(), user.calendar.getTimeInMillis());
        assertEquals(Instant.parse("2020-01-02T03:04:05Z"), user.instant);
        assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5), user.localDateTime);
        assertEquals(Optional.of("zz"), user.nickname);
        assertEquals(User.Type.ADMIN, user.type);
        assertEquals(User.EyeColor.GREEN, user.eyecolor);
        // A user built without a nickname reads back Optional.empty, not null.
        assertEquals(Optional.empty(), users.get(users.newUser("Nobody", new Date()).create().id).get().nickname);
    }

    @Test
    void asyncFormsCompleteWithTheirSyncResults() {
        final Author ann = authors.newAuthor("Ann").create();
        final BookManager.AsyncHandler async = books.async();
        final Book a = join(async.create(book("a")));
        final List<Book> bc = join(async.create(book("b"), book("c")));
        join(async.create(List.of(book("d"))));
        join(async.create(Stream.of(book("e"))));
        final Book f = join(async.create(book("f"), i -> i.author()));
        // Six books exist at this point: a to e, plus f.
        assertEquals(6, join(async.count()));

        assertEquals("a", join(async.get(a.id)).get().name);
        assertEquals(2, join(async.get(a.id, bc.get(0).id)).size());
        assertEquals(1, join(async.get(List.of(a.id))).size());
        assertEquals("f", join(async.get((int) f.id, i -> i.author())).get().name);
        assertEquals("f", join(async.get(List.of(f.id), i -> i.author())).get(f.id).name);
        // The async first must give the same row as the sync first.
        assertEquals(books.first().get().id, join(async.first()).get().id);
        assertEquals(6, join(async.list()).size());
        assertEquals("a", join(books.get().async().get(a.id)).get().name);
        assertEquals(1, join(books.where().name().is("a").async().list()).size());
        assertEquals(1, join(books.where().name().is("a").async().count()));
        assertEquals("a", join(books.where().name().is("a").async().first()).get().name);

        a.author = ann;
        assertEquals("Ann", join(async.update(a, i -> i.author())).author.name);
        assertEquals(a.id, join(async.update(a)).id);
        assertEquals(2, join(async.update(bc.get(0), bc.get(1))).size());
        assertEquals(1, join(async.update(List.of(f))).size());
        assertEquals(1, join(async.update(Stream.of(f))).size());
        assertEquals(1, join(async.update(List.of(f), i -> i.author())).size());
        // The patch renames the single book called "a", so it reports one row.
        assertEquals(1, join(books.update().name("A").where().name().is("a").async().patch()));

        assertTrue(join(async.delete(a.id)));
        assertEquals(2, join(async.delete(bc.get(0).id, bc.get(1).id)));
        assertEquals(1, join(async.delete(List.of(f.id))));
        assertEquals(1, join(books.where().name().is("d").async().delete()));
        // By now only e is left, so first() returns it, and its delete with includes returns true.
        assertTrue(join(async.delete((int) books.first().get().id, i -> i.author())));
        // No row has id 999, so the delete reports 0 and the table is left empty.
        assertEquals(0, join(async.delete(List.of(999), i -> i.author())));
        assertEquals(0, books.count());
    }

    /**
     * The result is an unsaved Book with only a name and no author.
     */
    private static Book book(final String name) {
        final Book book = new Book();
        book.name = name;
        return book;
    }
}
