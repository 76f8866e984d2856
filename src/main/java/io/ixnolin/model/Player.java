package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@Managed
public class Player {
    /**
     * Given by the caller, see PlayerManager.newPlayer(id).
     */
    @Id
    public int id;
    public String name;
    public int score;
}
