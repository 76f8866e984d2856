/*
 * JPA entity that covers a wide range of column types. These include primitives, legacy and
 * java.time dates, big numbers, enums, an eagerly fetched string collection and an Optional stored
 * through a converter. The @Version field gives merges optimistic locking.
 */
package io.ixnolin.model;

import io.ixnolin.persistence.annotations.Managed;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Version;

/**
 * One field per UserManager.Properties entry, with the same name and type.
 */
@Entity
@Managed
public class User {
    @Id
    @GeneratedValue
    public Integer id;
    /**
     * The provider increments this on each committed change, so a merge that carries an older
     * value fails.
     */
    @Version
    public int version;
    public long stop;
    public long created;
    public String name;
    /**
     * Loaded together with the user, so the list can still be read after the JPA session that
     * fetched it closes.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    public List<String> additionalNames;
    public boolean isCool;
    public char initial;
    public byte mask;
    public int[] powers;
    public short age;
    public float percentage;
    public double height;
    public Date birthdate;
    public Date lastSeen;
    public Calendar lastLogin;
    public java.sql.Date sqlDate;
    public Time sqlTime;
    public Timestamp sqlTimestamp;
    @Column(precision = 38)
    public BigInteger bigInteger;
    /**
     * 38 digits in all, 12 of them after the decimal point, which leaves 26 before it.
     */
    @Column(precision = 38, scale = 12)
    public BigDecimal bigDecimal;
    public Calendar calendar;
    public Instant instant;
    public LocalDateTime localDateTime;
    /**
     * Starts empty rather than null, which matches what the converter yields for a null column.
     */
    @Convert(converter = NicknameConverter.class)
    public Optional<String> nickname = Optional.empty();
    public Type type;
    public EyeColor eyecolor;

    public enum Type { ADMIN, REGULAR }

    public enum EyeColor { BLUE, BROWN, GREEN }

    /**
     * Stores an empty nickname as a null column.
     */
    public static class NicknameConverter implements AttributeConverter<Optional<String>, String> {
        @Override
        public String convertToDatabaseColumn(final Optional<String> nickname) {
            return nickname.orElse(null);
        }

        @Override
        public Optional<String> convertToEntityAttribute(final String column) {
            // A null column reads back as Optional.empty(), not as null.
            return Optional.ofNullable(column);
        }
    }
}
