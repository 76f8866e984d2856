/*
 * Checks that include lambdas decide which relations come back loaded with an entity on reads,
 * writes and deletes. A relation that is not included throws LazyInitializationException when it
 * is touched after the call returns. The includes nest through a lambda per relation. In the
 * asserts, i.none() given after another include leaves that relation unloaded.
 */
package io.ixnolin.model;

import java.util.Date;
import java.util.List;

import org.hibernate.LazyInitializationException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IncludesTest extends ManagerTestBase {

    private Author ann;

    @BeforeEach
    void books() {
        ann = authors.newAuthor("Ann").create();
        books.newBook().name("Dune").author(ann).create();
        books.newBook().name("Emma").author(ann).create();
    }

    @Test
    void readsLoadExactlyTheIncludedRelations() {
        // The books are included, and so is each book's author, so both levels can be walked after
        // the read.
        final Author nested = authors.get(ann.id, i -> i.books(b -> b.author())).get();
        assertEquals(2, nested.books.size());
        nested.books.forEach(book -> assertEquals("Ann", book.author.name));
        assertThrows(LazyInitializationException.class, () -> authors.get(ann.id).get().books.size());
        // With i.none() passed after i.books(), the books collection is still unloaded.
        assertThrows(LazyInitializationException.class, () -> authors.get(ann.id, i -> i.books(), i -> i.none()).get().books.size());
        final Book dune = books.where().name().is("Dune").first(i -> i.author(a -> a.books(), a -> a.none())).get();
        assertThrows(LazyInitializationException.class, () -> dune.author.books.size());

        assertEquals(2, authors.first(i -> i.books()).get().books.size());
        assertEquals(2, authors.list(i -> i.books()).get(0).books.size());
        assertEquals("Ann", books.where().name().is("Emma").first(i -> i.author()).get().author.name);
        // Sorted by name, the books are Dune then Emma, so index 1 is Emma, whose author is Ann.
        assertEquals("Ann", books.orderedBy(BookManager.Sort.name()).list(i -> i.author()).get(1).author.name);
        assertEquals(2, authors.get().get(List.of(ann.id), i -> i.books()).get(ann.id).books.size());

        // The same include forms also work on a single genus, a family's list of genera with a
        // nested none, and the user that an attribute row points to.
        final Genus malus = genus("Malus");
        final Fruit apple = fruits.newFruit().name("apple").genus(malus).create();
        assertEquals("Malus", fruits.get(apple.id, i -> i.genus()).get().genus.name);
        final Family rosaceae = families.newFamily().name("Rosaceae").genuses(List.of(malus)).create();
        assertEquals("Malus", families.get(rosaceae.id, i -> i.genuses(g -> g.none())).get().genuses.get(0).name);
        final User zed = users.newUser("Zed", new Date()).create();
        final UserAttributes eyes = userAttributes.newUserAttributes().user(zed).name("eyes").create();
        assertEquals("Zed", userAttributes.get(eyes.id, i -> i.user()).get().user.name);
    }

    @Test
    void writesHandBackTheStoredEntityWithItsIncludes() {
        // Ann already has Dune and Emma, so the included author's books count 3 once Persuasion is
        // stored.
        final Book persuasion = books.newBook().name("Persuasion").author(ann).create(i -> i.author(a -> a.books()));
        assertEquals(3, persuasion.author.books.size());

        final Author bob = authors.newAuthor("Bob").create();
        persuasion.author = bob;
        assertEquals("Bob", books.update(persuasion, i -> i.author()).author.name);
        final Book ulysses = new Book();
        ulysses.author = bob;
        // The list form of create also takes includes and hands back the stored books with their
        // authors.
        final List<Book> created = books.create(List.of(ulysses), i -> i.author());
        assertEquals("Bob", created.get(0).author.name);
        // Bob now holds Persuasion and Ulysses, so the nested include counts 2.
        assertEquals(2, books.update(List.of(ulysses), i -> i.author(a -> a.books())).get(0).author.books.size());

        final Genus prunus = genus("Prunus");
        final Fruit plum = new Fruit();
        plum.genus = prunus;
        assertEquals("Prunus", fruits.create(plum, i -> i.genus()).genus.name);
        final Family rosaceae = new Family();
        rosaceae.genuses = List.of(prunus);
        assertEquals("Prunus", families.create(rosaceae, i -> i.genuses()).genuses.get(0).name);
        assertEquals("Malus", families.newFamily().genuses(List.of(genus("Malus"))).create(i -> i.genuses()).genuses.get(0).name);
    }

    @Test
    void deleteRemovesWhatTheIncludesReach() {
        // Including books makes the delete remove Ann's two books along with her, which leaves
        // both tables empty.
        assertTrue(authors.delete(ann.id, i -> i.books()));
        assertEquals(0, books.count());
        assertEquals(0, authors.count());

        final Author bob = authors.newAuthor("Bob").create();
        books.newBook().name("Dune").author(bob).create();
        final Author cid = authors.newAuthor("Cid").create();
        books.newBook().name("Emma").author(cid).create();
        // The pattern "%" matches both books. Including author also removes Bob and Cid. The count
        // returned is 2, the number of books deleted.
        assertEquals(2, books.where().name().like("%").delete(i -> i.author()));
        assertEquals(0, authors.count());

        final Family rosaceae = families.newFamily().genuses(List.of(genus("Malus"), genus("Prunus"))).create();
        // The call returns 1 for the single family, yet both genera it lists are gone, because
        // genuses was included.
        assertEquals(1, families.delete(List.of(rosaceae.id), i -> i.genuses()));
        assertEquals(0, genera.count());
    }
}
