/*
 * Tests the wrapper that reads values from a record and writes to it: the transfer URL from 888@
 * $a, the URN in 004U, and the identifier getters for DOI, ISBN, ISSN, GND id and others.
 */
package de.galrizo.pica.record;

import static de.galrizo.pica.record.PicaRecordTest.field;
import static de.galrizo.pica.record.PicaRecordTest.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WrappedPicaRecordTest {

    /**
     * The wrapper has no constructor argument, so the record is attached with setPicaRecord.
     */
    private static WrappedPicaRecord wrap(PicaRecord record) {
        WrappedPicaRecord wrapped = new WrappedPicaRecord();
        wrapped.setPicaRecord(record);
        return wrapped;
    }

    @Test
    void takesTheTransferUrlFromTheRecord() {
        WrappedPicaRecord wrapped = wrap(record(field("888@", 0, "a", "http://localhost/transfer")));
        assertEquals("http://localhost/transfer", wrapped.getTransferUrl());
        // The new record has no 888@ $a, and the URL read from the earlier record is still
        // returned.
        wrapped.setPicaRecord(record(field("888@", 0, "b", "no a")));
        assertEquals("http://localhost/transfer", wrapped.getTransferUrl());
    }

    @Test
    void setsTheUrn() {
        PicaRecord record = record(field("003@", 0, "0", "1"));
        WrappedPicaRecord wrapped = wrap(record);
        assertNull(wrapped.getUrn());
        // The URN is written into the wrapped record itself: 004U $0 is appended, and the plain
        // rendering shows it.
        wrapped.setUrn("urn:nbn:de:1");
        assertEquals("urn:nbn:de:1", wrapped.getUrn());
        assertEquals("003@ $01|004U $0urn:nbn:de:1|", PicaRecordTest.plain(record));

        PicaRecord second = record(field("004U", 0, "0", "urn:old", "0", "urn:kept"));
        // Only the first 004U $0 is replaced; later $0 values are kept.
        wrap(second).setUrn("urn:new");
        assertEquals(Arrays.asList("urn:new", "urn:kept"), second.selectField("004U").selectContents("0"));

        PicaRecord empty = record(field("004U", 0, "0", ""));
        // An empty first $0 is not overwritten. The new URN is appended after it.
        wrap(empty).setUrn("urn:new");
        assertEquals(Arrays.asList("", "urn:new"), empty.selectField("004U").selectContents("0"));
    }

    @Test
    void readsIdentifiers() {
        WrappedPicaRecord wrapped = wrap(record(field("002@", 0, "0", "Tp1"), field("003@", 0, "0", "123"),
                field("004A", 0, "0", "978-3"), field("004P", 0, "0", "10.1000/1"), field("004R", 0, "0", "hdl:1"),
                field("005A", 0, "0", "1234-5678"), field("006V", 0, "0", "local"), field("006Z", 0, "0", "zdb"),
                field("007K", 0, "0", "gnd"), field("009Q", 0, "u", "http://localhost/pub"),
                field("021A", 0, "a", "Title")));
        assertEquals("10.1000/1", wrapped.getDoi());
        assertEquals("local", wrapped.getLocalId());
        assertEquals("hdl:1", wrapped.getHandle());
        assertEquals("978-3", wrapped.getIsbn());
        assertEquals("123", wrapped.getIdn());
        assertEquals("zdb", wrapped.getZdbId());
        assertEquals("1234-5678", wrapped.getIssn());
        assertEquals("gnd", wrapped.getGndId());
        assertEquals("http://localhost/pub", wrapped.getPublicatonUrl());
        assertEquals("Title", wrapped.getMainTitle());

        // The same 007K yields a GND id with material code "Tp1" above, but null with "Aa", so the
        // material code decides whether it is read.
        assertNull(wrap(record(field("002@", 0, "0", "Aa"), field("007K", 0, "0", "gnd"))).getGndId());
    }
}
