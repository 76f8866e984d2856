/*
 * Managed JPA entity keyed by a UUID; its @Version int supports optimistic locking on concurrent
 * updates.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Version;

@Entity
@Managed
public class VersionedEntity {
    @Id
    public UUID uuid;
    public String name;
    public int value;
    @Version
    public int version;
}
