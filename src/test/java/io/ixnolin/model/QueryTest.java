/*
 * Tests the fluent query builder on a fixed set of fruits: conditions, sorting, paging, first,
 * count, delete and patch. It also covers conditions on entity, null and boolean fields through
 * books and users. The expected lists follow from the five fruits seeded before each test.
 */
package io.ixnolin.model;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.persistence.OptimisticLockException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryTest extends ManagerTestBase {

    private Genus malus;
    private Genus prunus;

    @BeforeEach
    void fruits() {
        // Seed: apple (3) and crab apple (1) under Malus, plum (5) and cherry (5) under Prunus,
        // and a nameless fruit priced 7 with no genus.
        malus = genus("Malus");
        prunus = genus("Prunus");
        fruits.newFruit().name("apple").price(3).genus(malus).create();
        fruits.newFruit().name("crab apple").price(1).genus(malus).create();
        fruits.newFruit().name("plum").price(5).genus(prunus).create();
        fruits.newFruit().name("cherry").price(5).genus(prunus).create();
        fruits.newFruit().price(7).create();
    }

    @Test
    void selectFiltersSortsPagesAndEnds() {
        // "%apple" matches names ending in apple, and both of those cost under 4.
        final FruitManager.Select cheapApples = fruits.where().name().like("%apple").and().price().lessThan(4);
        assertEquals(List.of("apple", "crab apple"), names(cheapApples.orderedBy(FruitManager.Sort.name()).list()));
        assertEquals(2, cheapApples.count());

        // The nameless fruit is missing from the result below as well as apple, since a null name
        // does not pass the isNot comparison.
        final FruitManager.Select byPrice = fruits.where().name().isNot("apple")
            .orderedBy(FruitManager.Sort.price(), FruitManager.Sort.name());
        assertEquals(List.of("crab apple", "cherry", "plum"), names(byPrice.list()));
        // Plum and cherry both cost 5, so the tie is broken by id, and plum was created first.
        assertEquals(List.of("plum", "cherry"), names(fruits.where().price().is(5).orderedBy(FruitManager.Sort.price(), FruitManager.Sort.id()).list()));
        assertEquals("crab apple", byPrice.first().get().name);
        // Conditions can follow orderedBy through and(). Price above 1 drops crab apple, leaving
        // cherry then plum within the limit of 2.
        assertEquals(List.of("cherry", "plum"), names(fruits.orderedBy(FruitManager.Sort.price(), FruitManager.Sort.name())
            .and().name().isNot("apple").and().price().greaterThan(1).startAt(0).limitTo(2).list()));
        // Skipping one row and taking one gives the second row by price then name, which is
        // cherry.
        assertEquals(List.of("cherry"), names(byPrice.startAt(1).limitTo(1).list()));
        // Three rows match, yet count gives 1. The startAt and limitTo calls above changed byPrice
        // itself, and count applies the page.
        assertEquals(1, byPrice.count());
        // The Prunus fruits by name are cherry and plum, and skipping one leaves plum.
        assertEquals(List.of("plum"), names(fruits.where().genus().hasKey(prunus.id).orderedBy(FruitManager.Sort.name()).startAt(1).list()));
        assertEquals(Optional.empty(), fruits.where().price().greaterThan(7).first());

        // delete returns the 2 Prunus rows removed, which leaves apple, crab apple and the
        // nameless fruit.
        assertEquals(2, fruits.where().genus().hasKey(prunus.id).delete());
        assertEquals(List.of("apple", "crab apple"), names(fruits.where().genus().is(malus).list()));
        assertEquals(3, fruits.select().count());
    }

    @Test
    void nullBooleanAndEntityConditions() {
        // isNull matches only the seeded fruit without a name, which is priced 7.
        assertEquals(7, fruits.where().name().isNull().first().get().price);
        assertEquals(1, fruits.where().genus().isNull().count());

        final Author ann = authors.newAuthor("Ann").create();
        books.newBook().name("Dune").author(ann).create();
        books.newBook().name("Emma").create();
        // An entity condition can take the author object or only its key, and both find Dune. Emma
        // has no author.
        assertEquals("Dune", books.where().author().is(ann).first().get().name);
        assertEquals("Dune", books.where().author().hasKey(ann.id).first().get().name);

        users.newUser("Zed", new Date()).isCool(true).create();
        users.newUser("Amy", new Date()).create();
        assertEquals("Zed", users.where().isCool().is(true).first().get().name);
        // Amy never had isCool set, yet isNot(true) matches her.
        assertEquals("Amy", users.where().isCool().isNot(true).first().get().name);
    }

    @Test
    void patchChangesOnlyTheMatchingRows() {
        // Both Malus fruits cost under 4, so 2 rows get price 9 and the name "cheap".
        assertEquals(2, fruits.update().price(9).name("cheap").where().price().lessThan(4).and().genus().is(malus).patch());
        assertEquals(List.of("cheap", "cheap"), names(fruits.where().price().is(9).list()));
        // The cast to long selects the assertEquals overload that matches the Long the async patch
        // completes with.
        assertEquals(1, (long) join(fruits.update().name("dear").where().name().isNull().async().patch()));
        assertEquals(List.of("cherry", "plum"), names(fruits.where().genus().hasKey(prunus.id).orderedBy(FruitManager.Sort.name()).list()));

        final Author ann = authors.newAuthor("Ann").create();
        books.newBook().name("Dune").author(ann).create();
        assertEquals(1, books.update().name("Dune II").where().author().hasKey(ann.id).patch());
        assertTrue(books.where().name().is("Dune II").first().isPresent());

        final User zed = users.newUser("Zed", new Date()).create();
        // The patch changes the row without touching the in-memory zed. The update that follows
        // fails with OptimisticLockException, so the patch moved the row's version, and the stored
        // name stays "Zeb".
        assertEquals(1, users.update().name("Zeb").where().id().is(zed.id).patch());
        assertThrows(OptimisticLockException.class, () -> users.update(zed));
        assertEquals("Zeb", users.get(zed.id).get().name);
    }

    private static List<String> names(final List<Fruit> fruits) {
        return fruits.stream().map(fruit -> fruit.name).toList();
    }
}
