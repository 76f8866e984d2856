/*
 * JPA entity for an author with a generated Long key and a name, plus the books whose author field
 * points back at it.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
@Managed
public class Author {
    @Id
    @GeneratedValue
    public Long id;
    public String name;
    @OneToMany(mappedBy = "author")
    public List<Book> books;
}
