/*
 * Gives each test a fresh EntityManagerFactory for the "backend" unit and wraps an EntityManager
 * for each entity class in its generated manager; the factory is closed after the test. Subclasses
 * share these fields, together with a helper that stores a genus and one that blocks on an async
 * stage.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.EntityManager;
import io.ixnolin.persistence.Families;

import java.util.concurrent.CompletionStage;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Each test gets a new factory of the shipped persistence unit, and so an empty schema.
 */
abstract class ManagerTestBase {

    EntityManagerFactory factory;
    AuthorManager authors;
    BookManager books;
    FruitManager fruits;
    Families families;
    /**
     * Genus has no generated manager here, so it is used through the bare EntityManager.
     */
    EntityManager<Integer, Genus> genera;
    UserManager users;
    UserAttributesManager userAttributes;

    @BeforeEach
    void open() {
        // JUnit runs this superclass @BeforeEach before those of subclasses, so their setup
        // methods can already use the managers.
        factory = Persistence.createEntityManagerFactory("backend");
        authors = new AuthorManager(new EntityManager<>(factory, Author.class));
        books = new BookManager(new EntityManager<>(factory, Book.class));
        fruits = new FruitManager(new EntityManager<>(factory, Fruit.class));
        families = new Families(new EntityManager<>(factory, Family.class));
        genera = new EntityManager<>(factory, Genus.class);
        users = new UserManager(new EntityManager<>(factory, User.class));
        userAttributes = new UserAttributesManager(new EntityManager<>(factory, UserAttributes.class));
    }

    @AfterEach
    void close() {
        factory.close();
    }

    /**
     * The genus is stored through create on the bare manager, and the result of create is
     * returned.
     */
    Genus genus(final String name) {
        final Genus genus = new Genus();
        genus.name = name;
        return genera.create(genus);
    }

    /**
     * join blocks until the stage finishes and rethrows a failure wrapped in CompletionException.
     */
    static <T> T join(final CompletionStage<T> stage) {
        return stage.toCompletableFuture().join();
    }
}
