/*
 * Holds an immutable timestamp in microseconds, which is created from a java.util.Date or the
 * clock, shifted with minus, and printed either as the raw count or as UTC text.
 */
package com.amazon.sct.nosqlextractor.services;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

/**
 * A point in time kept in microseconds since the epoch, as Cassandra keeps its timestamps.
 */
public class Date implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private final long timestampAtMicros;

    public Date(java.util.Date date) {
        // Milliseconds become microseconds: 1500 ms is kept as 1500000.
        this(date.getTime() * 1000L);
    }

    private Date(long timestampAtMicros) {
        this.timestampAtMicros = timestampAtMicros;
    }

    public static Date noteCurrentTime() {
        // Counts whole microseconds from the epoch to now.
        return new Date(ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now()));
    }

    /**
     * @param micros microseconds to subtract
     */
    public Date minus(long micros) {
        return new Date(timestampAtMicros - micros);
    }

    public long getTimestampAtMicros() {
        return timestampAtMicros;
    }

    /**
     * UTC text of the timestamp, for example "2020-01-31 13:45:00.000+0000".
     */
    public String toStringTimeStamp() {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Division drops the sub-millisecond part, so 1500999 micros print as 1500 ms.
        return format.format(new java.util.Date(timestampAtMicros / 1000L));
    }

    @Override
    public String toString() {
        // Unlike toStringTimeStamp, this prints the raw microsecond count.
        return String.valueOf(timestampAtMicros);
    }
}
