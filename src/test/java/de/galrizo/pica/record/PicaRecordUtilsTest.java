/*
 * Tests the static helpers in PicaRecordUtils. They cover identity and modification dates,
 * deletion flags, status and loan status from material code, processing status and holdings,
 * availability by location, ppxml and import-text exports, and filtering record lists by id and
 * timestamp. Fixtures come from the PicaRecordTest helpers, plus local builders for titles with
 * holdings and for level-0 and level-2 records carrying a date and an id.
 */
package de.galrizo.pica.record;

import static de.galrizo.pica.record.PicaRecordTest.field;
import static de.galrizo.pica.record.PicaRecordTest.plain;
import static de.galrizo.pica.record.PicaRecordTest.record;
import static de.galrizo.pica.record.PicaRecordUtils.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class PicaRecordUtilsTest {

    /**
     * The title holds only 002@ $0 with the material code; the holdings are attached in argument
     * order.
     */
    private static PicaRecord titleWithHoldings(String materialCode, PicaRecord... holdings) {
        PicaRecord record = record(field("002@", 0, "0", materialCode));
        for (PicaRecord holding : holdings) {
            record.addHoldingRecord(holding);
        }
        return record;
    }

    /**
     * Location goes in 101@ $a. Any further arguments become one 209A field as code/content pairs,
     * so their count must be even.
     */
    private static PicaRecord holding(String location, String... signatureAndStatus) {
        PicaRecord holding = record(field("101@", 0, "a", location));
        if (signatureAndStatus.length > 0) {
            holding.addField(field("209A", 0, signatureAndStatus));
        }
        return holding;
    }

    /**
     * month is zero-based as in Calendar. Milliseconds are set separately because the constructor
     * has no parameter for them.
     */
    private static Date date(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }

    /**
     * In 001B $0 the date follows a "1234:" prefix that is not part of the date. In the level-2
     * form, 201B $0 holds the date alone. Dates are day-month-year: "05-03-21" is 5 March 2021.
     */
    private static PicaRecord level0(String id, String date, String time) {
        return record(field("001B", 0, "0", "1234:" + date, "t", time), field("003@", 0, "0", id));
    }

    private static PicaRecord level2(String id, String date, String time) {
        return record(field("201B", 0, "0", date, "t", time), field("203@", 0, "0", id));
    }

    @Test
    void readsIdentityAndDates() {
        PicaRecord title = record(field("001B", 0, "0", "1234:05-03-21", "t", "10:15:30.000"),
                field("003@", 0, "0", "123"), field("006Z", 0, "0", "zdb1"));
        PicaRecord holding = record(field("201B", 0, "0", "24-12-20", "t", "23:59:59.999"),
                field("203@", 0, "0", "456"));
        title.addHoldingRecord(holding);

        assertTrue(isLevel0Record(title));
        assertFalse(isLevel0Record(holding));
        assertEquals("123", getIdentifier(title));
        assertEquals("456", getIdentifier(holding));

        // Copies the title's 006Z value into the holding as 003@ and the title's 003@ as 003X,
        // appended after the holding's own fields. This must run before the checks below: the
        // holding's full identifier joins the 003X value "123" and its own 203@ "456" with a
        // colon.
        addLevel0FieldsToLevel2Record(Collections.singletonList(title));
        assertEquals("201B $024-12-20$t23:59:59.999|203@ $0456|003@ $0zdb1|003X $0123|", plain(holding));
        assertEquals("info:d-nb.de/123", getFullIdentifier(title));
        assertEquals("info:d-nb.de/123:456", getFullIdentifier(holding));

        // Date and $t time combine: "05-03-21" and "10:15:30.000" give 5 March 2021, 10:15:30.000.
        // The level-2 record gives 24 December 2020, 23:59:59.999.
        assertEquals(date(2021, Calendar.MARCH, 5, 10, 15, 30, 0), getLastModificationDate(title));
        assertEquals(date(2020, Calendar.DECEMBER, 24, 23, 59, 59, 999), getLastModificationDate(holding));
        // With only 203@, the record is reported as Level2, and the missing date and time print as
        // "null null" in the message.
        RuntimeException invalid = assertThrows(RuntimeException.class,
                () -> getLastModificationDate(record(field("203@", 0, "0", "789"))));
        assertTrue(invalid.getMessage().startsWith("Invalid date of last modification: null null. Recordtype was: Level2"),
                invalid.getMessage());
    }

    @Test
    void flagsRecordsToBeDeletedByTheStatusOfTheirType() {
        // With "Aa", 009@ $b decides: "d1" counts and "a" does not. With "Tp1", 008@ $b decides
        // and 009@ is ignored. Without 002@, the answer is false.
        assertTrue(isToBeDeleted(record(field("002@", 0, "0", "Aa"), field("009@", 0, "b", "d1"))));
        assertFalse(isToBeDeleted(record(field("002@", 0, "0", "Aa"), field("009@", 0, "b", "a"))));
        assertTrue(isToBeDeleted(record(field("002@", 0, "0", "Tp1"), field("008@", 0, "b", "d"))));
        assertFalse(isToBeDeleted(record(field("002@", 0, "0", "Tp1"), field("009@", 0, "b", "d"))));
        assertFalse(isToBeDeleted(record(field("009@", 0, "b", "d"))));
    }

    @Test
    void derivesTheStatusFromMaterialCodeAndProcessingStatus() {
        // Expected results depend on the material code's characters and 009@ $b. With "Aac", $b
        // "a" gives NEUERSCHEINUNG, while "f" or no 009@ gives AUSLEIHBAR. A bare "O" is enough
        // for ONLINE, "Aaq" with no fourth character gives MELDUNG, and a record without 002@
        // gives AUSLEIHBAR.
        assertEquals(NEUERSCHEINUNG, getStatus(record(field("002@", 0, "0", "Aac"), field("009@", 0, "b", "a"))));
        assertEquals(NEUERSCHEINUNG, getStatus(record(field("002@", 0, "0", "Aamx"), field("009@", 0, "b", "a"))));
        assertEquals(AUSLEIHBAR, getStatus(record(field("002@", 0, "0", "Aac"), field("009@", 0, "b", "f"))));
        assertEquals(AUSLEIHBAR, getStatus(record(field("002@", 0, "0", "Aac"))));
        assertEquals(ONLINE, getStatus(record(field("002@", 0, "0", "Oax"))));
        assertEquals(ONLINE, getStatus(record(field("002@", 0, "0", "O"))));
        assertEquals(VERLAFSINFO, getStatus(record(field("002@", 0, "0", "Aaqs"))));
        assertEquals(MELDUNG, getStatus(record(field("002@", 0, "0", "Aaqa"))));
        assertEquals(AUSLEIHBAR, getStatus(record(field("002@", 0, "0", "Aaqm"))));
        assertEquals(MELDUNG, getStatus(record(field("002@", 0, "0", "Aaq"))));
        assertEquals(OHNE_BESTAND, getStatus(record(field("002@", 0, "0", "Aaxs"))));
        assertEquals(BONNERKATALOG, getStatus(record(field("002@", 0, "0", "Maxl"))));
        assertEquals(AUSLEIHBAR, getStatus(record(field("003@", 0, "0", "1"))));
    }

    @Test
    void derivesTheLoanStatusFromTheHoldingOfALocation() {
        // Below, Leipzig is tested with location 1, Frankfurt with 2 and Berlin with 3. There are
        // two location-1 holdings here, and the result LESESAAL matches the earlier "09-12" one,
        // not the later "01" one that is loanable on its own below. Location 3 has no 209A, and
        // location 4 has no holding; both give KEINGRUND.
        PicaRecord record = titleWithHoldings("Aa", holding("3"), holding("1", "x", "09-12", "d", "u"),
                holding("2", "x", "00-1", "d", "e"), holding("1", "x", "01"));
        assertEquals(LESESAAL, getLoanStatusLeipzig(record));
        assertFalse(isLoanableInLeipzig(record));
        assertEquals(VERLUST, getLoanStatusFrankfurt(record));
        assertFalse(isLoanableInFrankfurt(record));
        assertEquals(KEINGRUND, getLoanStatusBerlin(record));
        assertEquals(KEINGRUND, getLoanStatus(record, "4"));

        // With $x "00", $d "g" gives VERLUST and $d "a" gives AUSLEIHBAR. A 209A without $x also
        // counts as loanable.
        assertEquals(VERLUST, getLoanStatus(titleWithHoldings("Aa", holding("1", "x", "00", "d", "g")), "1"));
        assertEquals(AUSLEIHBAR, getLoanStatus(titleWithHoldings("Aa", holding("1", "x", "00", "d", "a")), "1"));
        assertEquals(AUSLEIHBAR, getLoanStatus(titleWithHoldings("Aa", holding("1", "a", "no signature")), "1"));
        assertTrue(isLoanableInLeipzig(titleWithHoldings("Aa", holding("1", "x", "01"))));

        // The title's 009@ $b overrides a loanable holding: "c" gives NEUERSCHEINUNG, and "b" or
        // "f" give BEARBEITUNG. For the plain status, "f" gave AUSLEIHBAR instead. The subfield is
        // changed in place with setContent, so the same record is checked again each time.
        PicaRecord status = titleWithHoldings("Aa", holding("1", "x", "01"));
        status.addNewSubfield("009@", "b", "c");
        assertEquals(NEUERSCHEINUNG, getLoanStatusLeipzig(status));
        status.selectField("009@").selectSubfields("b").get(0).setContent("b");
        assertEquals(BEARBEITUNG, getLoanStatusLeipzig(status));
        status.selectField("009@").selectSubfields("b").get(0).setContent("f");
        assertEquals(BEARBEITUNG, getLoanStatusLeipzig(status));
        // An "O" material code gives KEINGRUND even with a loanable holding.
        assertEquals(KEINGRUND, getLoanStatusLeipzig(titleWithHoldings("Oa", holding("1", "x", "01"))));

        assertTrue(isLoanableInFrankfurt(titleWithHoldings("Aa", holding("2", "x", "01"))));
        assertEquals(KEINGRUND, getLoanStatusFrankfurt(titleWithHoldings("Ha", holding("2", "x", "01"))));

        // Berlin expects a loanable "01" holding and a material code starting with "M" or "g"; "A"
        // fails, and so does $x "09".
        assertTrue(isLoanableInBerlin(titleWithHoldings("Ma", holding("3", "x", "01"))));
        assertTrue(isLoanableInBerlin(titleWithHoldings("ga", holding("3", "x", "01"))));
        assertFalse(isLoanableInBerlin(titleWithHoldings("Aa", holding("3", "x", "01"))));
        assertFalse(isLoanableInBerlin(titleWithHoldings("Ma", holding("3", "x", "09"))));

        // A title with holdings at 3 and 2 counts as having holdings. One with holdings at 3, 12
        // and an empty record does not, so a non-empty holdings list alone is not enough.
        assertTrue(hasHoldingRecords(titleWithHoldings("Aa", holding("3"), holding("2"))));
        assertFalse(hasHoldingRecords(titleWithHoldings("Aa", holding("3"), holding("12"), record())));
    }

    @Test
    void tellsAvailabilityByLocation() {
        // 001@ $0 may list a single number, a range such as "1-3" or a comma list. "13" does not
        // count as 3, so numbers match whole. A value in $a, or a "Gaxm" material code without
        // 001@, is also expected to count for Berlin.
        assertTrue(isAvailableInBerlin(record(field("001@", 0, "0", "3"))));
        assertTrue(isAvailableInBerlin(record(field("001@", 0, "0", "1-3"))));
        assertTrue(isAvailableInBerlin(record(field("001@", 0, "0", "1,3,5"))));
        assertFalse(isAvailableInBerlin(record(field("001@", 0, "0", "13"))));
        assertTrue(isAvailableInBerlin(record(field("001@", 0, "a", "7"))));
        assertTrue(isAvailableInBerlin(record(field("002@", 0, "0", "Gaxm"))));
        assertFalse(isAvailableInBerlin(record(field("002@", 0, "0", "Aaxm"))));

        assertTrue(isAvailableInFrankfurt(record(field("001@", 0, "a", "2"))));
        assertTrue(isAvailableInFrankfurt(record(field("001@", 0, "0", "1-3"))));
        assertTrue(isAvailableInFrankfurt(record(field("001@", 0, "0", "1,2"))));
        assertFalse(isAvailableInFrankfurt(record(field("001@", 0, "0", "12"))));

        assertTrue(isAvailableInLeipzig(record(field("001@", 0, "0", "1,2"))));
        // Leipzig needs location 1: "2" alone and a record without 001@ are both false.
        assertFalse(isAvailableInLeipzig(record(field("001@", 0, "0", "2"))));
        assertFalse(isAvailableInLeipzig(record()));
    }

    @Test
    void exportsAsPpxml() {
        // 003X fields are left out at both levels. Occurrence 0 gives an empty occ attribute, and
        // <, & and the double quote are escaped.
        PicaRecord record = record(field("003@", 0, "0", "123"), field("003X", 0, "0", "left out"),
                field("044K", 1, "a", "a<b & \"c\""));
        PicaRecord holding = record(field("101@", 2, "a", "1"), field("203@", 0, "0", "456"),
                field("003X", 0, "0", "123"), field("209A", 0, "x", "01"));
        record.addHoldingRecord(holding);
        String head = "<ppxml:record xmlns:ppxml=\"http://www.oclcpica.org/xmlns/ppxml-1.0\">"
                + "<ppxml:global opacflag=\"\" status=\"\">"
                + "<ppxml:tag id=\"003@\" occ=\"\"><ppxml:subf id=\"0\">123</ppxml:subf></ppxml:tag>"
                + "<ppxml:tag id=\"044K\" occ=\"1\"><ppxml:subf id=\"a\">a&lt;b &amp; &quot;c&quot;</ppxml:subf>"
                + "</ppxml:tag></ppxml:global>";

        assertEquals(head + "</ppxml:record>", toPicaPlusXml(record));
        // In the holding, 101@ goes into the local block and its $a sets iln. The other fields
        // form a copy whose epn comes from 203@. toPicaPlusXml alone stops after the global block.
        assertEquals(head + "<ppxml:owner iln=\"1\"><ppxml:local>"
                + "<ppxml:tag id=\"101@\" occ=\"2\"><ppxml:subf id=\"a\">1</ppxml:subf></ppxml:tag></ppxml:local>"
                + "<ppxml:copy occ=\"1\" opacflag=\"\" status=\"\" epn=\"456\">"
                + "<ppxml:tag id=\"203@\" occ=\"\"><ppxml:subf id=\"0\">456</ppxml:subf></ppxml:tag>"
                + "<ppxml:tag id=\"209A\" occ=\"\"><ppxml:subf id=\"x\">01</ppxml:subf></ppxml:tag>"
                + "</ppxml:copy></ppxml:owner></ppxml:record>", toPicaPlusXmlWithHoldings(record));
    }

    @Test
    void exportsImportFormats() {
        PicaRecord record = record(field("003@", 0, "0", "123"), field("021A", 1, "a", "A$B", "d", "x"));
        String first = "003@ \u001f0123\u001e";
        String second = "021A/01 \u001faA$B\u001fdx\u001e";

        // The line-break form puts GS in front and a newline after each field. The string form
        // puts one newline only at the end. The standard form drops the leading GS.
        assertEquals("\u001d" + first + "\n" + second + "\n", toPicaPlusImportFormatLineBreak(record));
        assertEquals("\u001d" + first + second + "\n", toPicaPlusImportFormatString(record));
        assertEquals(first + second + "\n", toPicaPlusImportFormatStandardString(record));
        // In the zing form, fields are plain lines inside CDATA with '$' as the subfield mark, so
        // a '$' inside content is doubled to "$$".
        assertEquals("<record>\n<![CDATA[003@ $0123\n021A/01 $aA$$B$dx\n]]>\n</record>",
                toPicaPlusXmlZingImport(record));
    }

    @Test
    void filtersRecordLists() {
        PicaRecord a = level0("123", "05-03-21", "10:15:30.000");
        PicaRecord b = level2("456", "10-03-21", "00:00:00.000");
        PicaRecord c = level0("789", "01-01-20", "08:00:00.000");
        // c has itself as a holding. extractHoldings returns each record's holdings in list order:
        // b from a, then a and c from c, and nothing from b.
        a.addHoldingRecord(b);
        c.addHoldingRecord(a);
        c.addHoldingRecord(c);
        List<PicaRecord> records = Arrays.asList(a, b, c);

        assertEquals(Arrays.asList(b, a, c), extractHoldings(records));
        // Records whose identifier equals "123" are dropped, which removes only a.
        assertEquals(Arrays.asList(b, c), filterByRestriction(records, "123"));

        Date march5 = date(2021, Calendar.MARCH, 5, 10, 15, 30, 0);
        TimestampRestriction march = new TimestampRestriction(march5, date(2021, Calendar.MARCH, 31, 0, 0, 0, 0));
        // Records whose date lies within the interval, bounds included, are dropped. a (5 March,
        // exactly the lower bound) and b (10 March) go, and c (1 January 2020) stays. With no
        // bounds, every record is inside and the result is empty.
        assertEquals(Arrays.asList(c), filteredByTimestampRestriction(records, march));
        // a sits exactly on the upper bound and is dropped. Moving the lower bound 1 ms past a
        // keeps it.
        assertEquals(Arrays.asList(b), filteredByTimestampRestriction(records, new TimestampRestriction(null, march5)));
        assertEquals(Arrays.asList(a, c),
                filteredByTimestampRestriction(records, new TimestampRestriction(new Date(march5.getTime() + 1), null)));
        assertEquals(Collections.emptyList(), filteredByTimestampRestriction(records, new TimestampRestriction(null, null)));

        // A record is dropped only when its id matches and its date is within the interval. With
        // "789", c matches the id but lies outside March, so all three stay.
        assertEquals(Arrays.asList(b, c), filteredByTimeAndIdRestriction(records, "123", march));
        assertEquals(Arrays.asList(a, b, c), filteredByTimeAndIdRestriction(records, "789", march));
        // An unparseable date makes the filter throw rather than skip the record.
        assertThrows(RuntimeException.class, () -> filteredByTimestampRestriction(
                Arrays.asList(level2("1", "xx", "yy")), march));
    }
}
