/*
 * JPA entity holding one name/value pair for a user, with a generated key and a lazily loaded
 * many-to-one User.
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
public class UserAttributes {
    @Id
    @GeneratedValue
    public Integer id;
    @ManyToOne(fetch = FetchType.LAZY)
    public User user;
    public String name;
    public String value;
}
