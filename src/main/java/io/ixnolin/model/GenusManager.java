package io.ixnolin.model;

import io.ixnolin.persistence.TypedEntityManager;

/**
 * Genus has no manager of its own yet; the includes of Fruit and Family name this class to pick
 * what is loaded on each Genus.
 */
public class GenusManager {

    public static class Includes {

        private final TypedEntityManager.IncludesHandler handler;

        public Includes(final TypedEntityManager.IncludesHandler handler) {
            this.handler = handler;
        }

        public void none() {
            handler.none();
        }
    }
}
