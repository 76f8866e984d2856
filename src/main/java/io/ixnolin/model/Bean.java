/*
 * JPA entity with only a generated Integer key and a name.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
@Managed
public class Bean {
    @Id
    @GeneratedValue
    public Integer id;
    public String name;
}
