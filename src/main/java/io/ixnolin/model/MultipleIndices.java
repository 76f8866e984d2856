/*
 * JPA entity with a generated key and two string columns; the table declares a separate
 * single-column index on each of them.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Managed
@Table(indexes = {@Index(columnList = "name"), @Index(columnList = "value")})
public class MultipleIndices {
    @Id
    @GeneratedValue
    public Integer id;
    public String name;
    public String value;
}
