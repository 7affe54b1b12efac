package de.galrizo.pica.record;

import java.util.Date;

/**
 * A date interval for filtering records by their last modification date. Either bound may be
 * null, which leaves that side of the interval open.
 */
public class TimestampRestriction {

    /**
     * The utility tests compare bounds to the millisecond, and a date equal to either bound counts
     * as inside the interval.
     */
    private final Date from;

    private final Date until;


    /**
     * @param from
     *            The earliest modification date kept, or null.
     * @param until
     *            The latest modification date kept, or null.
     */
    public TimestampRestriction(Date from, Date until) {
        this.from = from;
        this.until = until;
    }


    public Date getFrom() {
        return this.from;
    }


    public Date getUntil() {
        return this.until;
    }

}
