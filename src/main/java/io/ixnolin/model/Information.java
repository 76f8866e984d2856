/*
 * Embeddable value whose description column is stored in its owner's table.
 */
package io.ixnolin.model;

import javax.persistence.Embeddable;

@Embeddable
public class Information {
    public String description;
}
