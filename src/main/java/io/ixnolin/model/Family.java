/*
 * JPA entity with a generated key, a name, a one-to-many list of Genus, and an Information whose
 * columns live in this row.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import java.util.List;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
@Managed
public class Family {
    @Id
    @GeneratedValue
    public Integer id;
    public String name;
    @OneToMany
    public List<Genus> genuses;
    @Embedded
    public Information information;
}
