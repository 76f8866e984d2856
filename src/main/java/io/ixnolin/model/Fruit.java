/*
 * JPA entity for a fruit with a generated key, a name, an int price and a lazily loaded
 * many-to-one Genus.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@Managed
public class Fruit {
    @Id
    @GeneratedValue
    public Integer id;
    public String name;
    public int price;
    @ManyToOne(fetch = FetchType.LAZY)
    public Genus genus;
}
