/*
 * Tests the record model: building and editing records, fields and subfields, querying by name,
 * occurrence and subfield code, deleting and replacing fields, comparing structures, serializing,
 * ordering field keys and deriving catalog ids. The three static helpers plain, field and record
 * build fixtures and render records compactly. PicaRecordUtilsTest and WrappedPicaRecordTest
 * import them statically, so changing their signatures or output changes those tests too.
 */
package de.galrizo.pica.record;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class PicaRecordTest {

    /** The record's PICA+ text with '$' for 0x1F and '|' for 0x1E; the record end is dropped. */
    static String plain(PicaRecord record) {
        // With '$' and '|' in place of the separators, expected values fit in short literals; for
        // example, a record with one field 003@ $0 123 becomes "003@ $0123|".
        return record.toString().replace('\u001f', '$').replace('\u001e', '|').replace("\u001d", "");
    }

    /**
     * Codes and contents come in alternating pairs, so the argument count must be even:
     * field("021A", 0, "a", "A", "d", "D") adds a=A, then d=D.
     */
    static PicaField field(String name, int occurence, String... codesAndContents) {
        PicaField field = new PicaField(name, occurence);
        for (int i = 0; i < codesAndContents.length; i += 2) {
            field.addNewSubfield(codesAndContents[i], codesAndContents[i + 1]);
        }
        return field;
    }

    /**
     * Fields are added in argument order, and the expected strings depend on that order.
     */
    static PicaRecord record(PicaField... fields) {
        PicaRecord record = new PicaRecord();
        for (PicaField field : fields) {
            record.addField(field);
        }
        return record;
    }

    @Test
    void buildsAndEditsARecord() {
        PicaRecord record = new PicaRecord();
        record.addNewSubfield("003@", "0", "123");
        record.addNewSubfield("021A", "a", "Title");
        record.addNewSubfield("021A", "d", "Sub");
        record.addNewField("044K", 1).addNewSubfield("a", "Topic");
        PicaField author = record.addField(field("028A", 0, "a", "Author"));

        // Inserting before the name "028A" puts 027A directly in front of the first 028A field.
        record.insertField("028A", field("027A", 0, "a", "Before author"));
        // Anchored on the author field itself, 025@ goes in after 027A and before the author, so
        // an anchored insert does not keep name order.
        record.insertField(author, field("025@", 0, "a", "x"));
        // No 999X field exists, so 039B is appended at the end.
        record.insertField("999X", field("039B", 0, "a", "Appended"));
        // This empty 028A field is not the one held by the record, so 039C is appended after 039B.
        record.insertField(new PicaField("028A"), field("039C", 0, "a", "Appended too"));
        // The expected string shows 001A at the front and 004A right after 003@, so each field
        // lands by name among the fields already there.
        record.insertFields(Arrays.asList(field("004A", 0, "0", "isbn"), field("001A", 0, "0", "1")));

        assertEquals("001A $01|003@ $0123|004A $0isbn|021A $aTitle$dSub|044K/01 $aTopic|027A $aBefore author|"
                + "025@ $ax|028A $aAuthor|039B $aAppended|039C $aAppended too|", plain(record));
    }

    @Test
    void editsTheSubfieldsOfAField() {
        PicaField field = field("021A", 0, "a", "A", "d", "D");
        PicaSubfield d = field.getSubfields().get(1);

        // The new subfield goes in before d; with a null anchor, h is appended.
        field.insertSubfield(d, new PicaSubfield("a", "A2"));
        field.insertSubfield(null, new PicaSubfield("h", "H"));
        field.overwriteSubfield(d, new PicaSubfield("d", "D2"));
        // d has already been replaced by D2, and the expected string shows this call leaves the
        // field unchanged.
        field.overwriteSubfield(d, null);
        assertEquals("021A \u001faA\u001faA2\u001fdD2\u001fhH\u001e", field.toString());
        assertEquals(Arrays.asList("A", "A2"), field.selectContents("a"));
        assertEquals("D2", field.selectContent("d"));

        List<PicaSubfield> reordered = new ArrayList<>(field.getSubfields());
        Collections.reverse(reordered);
        field.setSubfields(reordered);
        assertEquals("021A \u001fhH\u001fdD2\u001faA2\u001faA\u001e", field.toString());
        // After reordering, the ids are counted by position in the new list: A2 is now the first
        // "a", so it becomes "a#0", and selectContent("a") returns it.
        assertEquals("a#0", reordered.get(2).getSubfieldId());
        assertEquals("A2", field.selectContent("a"));
    }

    @Test
    void keepsRepeatedSubfieldsAndSameNameFieldsInTheOrderTheyWereAdded() {
        PicaField field = new PicaField("044K");
        List<String> expected = new ArrayList<>();
        // Twelve values push the repeat count to two digits, which checks that "v10" and "v11"
        // stay after "v9".
        for (int i = 0; i < 12; i++) {
            field.addNewSubfield("a", "v" + i);
            expected.add("v" + i);
        }
        assertEquals(expected, field.selectContents("a"));
        assertEquals("v10", field.selectSubfields("a").get(10).getContent());

        PicaRecord record = record(field("003@", 0, "0", "123"), field("021A", 0, "a", "Title one"),
                field("028A", 0, "a", "Author"));
        // Without an anchor, each 021A goes after the existing 021A fields and before 028A, in
        // call order. 029A sorts after every name present, so it goes last.
        record.insertField(field("021A", 0, "a", "Inserted1"));
        record.insertField(field("021A", 0, "a", "Inserted2"));
        record.insertField(field("029A", 0, "a", "Last"));
        assertEquals("003@ $0123|021A $aTitle one|021A $aInserted1|021A $aInserted2|028A $aAuthor|029A $aLast|",
                plain(record));
        assertEquals("Inserted2", record.selectFields("021A").get(2).selectContent("a"));
    }

    @Test
    void queriesARecord() {
        PicaField title = field("021A", 0, "a", "Title", "d", "Sub");
        PicaField secondTitle = field("021A", 0, "a", "Second");
        PicaRecord record = record(field("002@", 0, "0", "Aaxy"), title, secondTitle, field("044K", 0, "a", "T0"),
                field("044K", 1, "a", "T1", "a", "T1b"));

        // The first field with the name is returned as the same instance, not as a copy.
        assertSame(title, record.selectField("021A"));
        assertEquals("T1", record.selectField("044K", 1).selectContent("a"));
        assertNull(record.selectField("044K", 2));
        assertEquals(2, record.selectFields("044K").size());
        assertEquals(1, record.selectFields("044K", 1).size());
        assertEquals("Title", record.selectContent("021A", "a"));
        assertEquals("T1", record.selectContent("044K", 1, "a"));
        assertNull(record.selectContent("044K", 3, "a"));
        assertNull(record.selectContent("028A", "a"));

        // In a path, "[i-j]" takes characters i up to but not including j, and "[i]" takes one
        // character. With "Aaxy": [0-2] gives "Aa", [3] gives "y", [1-3] gives "ax", and [3-6]
        // runs past the end and gives null.
        assertEquals("Aa", record.selectContent("002@ 0[0-2]"));
        assertEquals("y", record.selectContent("002@ 0[3]"));
        assertNull(record.selectContent("002@ 0[3-6]"));
        assertEquals("Aaxy", record.selectContent("002@ 0"));
        // Without a subfield code, selectContent gives null.
        assertNull(record.selectContent("002@"));

        // select returns a different type depending on the path: a list of fields for a name
        // alone, a String for a path with a range, and a list of subfields for a name with a code.
        assertEquals(2, ((List<?>) record.select("021A")).size());
        assertEquals("ax", record.select("002@ 0[1-3]"));
        assertEquals("x", record.select("002@ 0[2]"));
        assertEquals(title.selectSubfields("d"), record.select("021A d"));

        // Only the first 021A field is searched; the subfields of the second title are not
        // included.
        assertEquals(title.getSubfields(), record.selectSubfields("021A"));
        assertTrue(record.selectSubfields("028A").isEmpty());
        assertEquals("Sub", record.selectSubfields("021A", "d").get(0).getContent());
        assertTrue(record.selectSubfields("028A", "a").isEmpty());

        assertTrue(record.isSet("021A", "d"));
        assertTrue(record.isNotSet("021A", "x"));
        assertFalse(record.isEmpty());
        assertTrue(new PicaRecord().isEmpty());

        // The key is the name, then the occurrence padded to two digits, then the index among
        // fields with that name and occurrence. The second 021A is index 1, giving "021A/00#1".
        assertEquals("021A/00#1", record.getKey(secondTitle));
        // For a field that is not in the record, the exception message has no "#" count. With
        // occurrence 0, as in the next check, the "/00" part is left out too.
        NoSuchElementException absent = assertThrows(NoSuchElementException.class,
                () -> record.getKey(new PicaField("999X", 2)));
        assertEquals("999X/02", absent.getMessage());
        assertEquals("021A", assertThrows(NoSuchElementException.class,
                () -> record.getKey(new PicaField("021A"))).getMessage());
    }

    @Test
    void deletesFields() {
        PicaField keep = field("044K", 0, "b", "no a");
        PicaRecord record = record(field("003@", 0, "0", "1"), field("044K", 0, "a", "x"), keep,
                field("044K", 1, "a", "y"), field("045E", 0, "a", "z"));

        // The name must match in full: "044" removes nothing.
        record.deleteFields("044", "a");
        assertEquals(3, record.selectFields("044K").size());
        // Every 044K field with an "a" subfield is removed, whatever its occurrence. The field
        // with only "b" stays.
        record.deleteFields("044K", "a");
        assertEquals(Collections.singletonList(keep), record.selectFields("044K"));
        record.deleteField(keep);
        // A null field leaves the record unchanged.
        record.deleteField(null);
        assertEquals("003@ $01|045E $az|", plain(record));

        record.addNewSubfield("045E", 1, "a", "z1");
        // deleteAllFields also needs the full name. With "045E", both occurrences go.
        record.deleteAllFields("045");
        assertEquals(2, record.selectFields("045E").size());
        record.deleteAllFields("045E");
        assertEquals("003@ $01|", plain(record));
        assertTrue(record.selectFields("045E").isEmpty());
    }

    @Test
    void replacesFieldsOfTheSameStructure() {
        PicaRecord record = record(field("003@", 0, "0", "1"), field("044K", 0, "a", "old"),
                field("044K", 0, "a", "old2", "b", "kept"), field("044K", 1, "a", "other occurrence"),
                field("045E", 0, "a", "z"));

        // Only the occurrence-0 044K field with exactly one "a" is removed. The one with a and b
        // and the occurrence-1 field stay. The replacement lands after the remaining 044K fields,
        // not where the old one stood.
        record.replaceFields(field("044K", 0, "a", "new"));
        assertEquals("003@ $01|044K $aold2$bkept|044K/01 $aother occurrence|044K $anew|045E $az|", plain(record));
        // Neither call matches a field by structure, and the field count stays at 5, so nothing is
        // added either.
        record.replaceFields(field("044K", 2, "a", "no match"));
        record.replaceFields(field("045", 0, "a", "short name"));
        assertEquals(5, record.getFields().size());

        // Both new fields share the a,b structure: the old a,b field goes, and both are added
        // after the other 044K fields, bringing the count to 6.
        record.replaceFields(Arrays.asList(field("044K", 0, "a", "A", "b", "1"), field("044K", 0, "a", "B", "b", "2")));
        assertEquals("003@ $01|044K/01 $aother occurrence|044K $anew|044K $aA$b1|044K $aB$b2|045E $az|",
                plain(record));
        // These two fields differ in structure, and the unchanged count of 6 shows that neither
        // this call nor the next changes the record.
        record.replaceFields(Arrays.asList(field("044K", 0, "a", "C"), field("044K", 0, "b", "D")));
        record.replaceFields(Arrays.asList(field("021A", 0, "a", "no match")));
        assertEquals(6, record.getFields().size());

        // Every 044K field goes, whatever its occurrence or structure, and the new field is
        // appended after 045E rather than placed by name.
        record.replaceAllFields(field("044K", 0, "a", "only"));
        assertEquals("003@ $01|045E $az|044K $aonly|", plain(record));
    }

    @Test
    void comparesFieldStructures() {
        PicaField ab = field("044K", 0, "a", "x", "b", "y");
        // Structure means the same name, the same occurrence and the same subfield codes in the
        // same order; contents are ignored.
        assertTrue(ab.isStructurallyEqual(field("044K", 0, "a", "other", "b", "other")));
        assertFalse(ab.isStructurallyEqual(field("044L", 0, "a", "x", "b", "y")));
        assertFalse(ab.isStructurallyEqual(field("044K", 1, "a", "x", "b", "y")));
        assertFalse(ab.isStructurallyEqual(field("044K", 0, "a", "x")));
        assertFalse(ab.isStructurallyEqual(field("044K", 0, "b", "y", "a", "x")));

        // An empty list counts as having the same structure. One odd member among three makes the
        // answer false.
        assertTrue(PicaRecordUtils.haveSameFieldStructure(Collections.<PicaField>emptyList()));
        assertTrue(PicaRecordUtils.haveSameFieldStructure(Arrays.asList(ab, field("044K", 0, "a", "1", "b", "2"))));
        assertFalse(PicaRecordUtils.haveSameFieldStructure(Arrays.asList(ab, field("044K", 0, "a", "1", "b", "2"),
                field("044K", 0, "a", "1"))));
    }

    @Test
    void serializesARecord() throws PicaRecordException {
        PicaRecord record = record(field("003@", 0, "0", "123"), field("021A", 0, "a", "\u00dcber"),
                field("044K", 1, "a", "line\nbreak"));
        // The newline inside the 044K content is expected to come out as a space.
        String expected = "003@ \u001f0123\u001e021A \u001fa\u00dcber\u001e044K/01 \u001faline break\u001e\u001d";

        assertEquals(expected, record.toString());
        // NFD splits Ü into U followed by a combining diaeresis (U+0308), in the record, field and
        // subfield forms alike.
        assertEquals(expected.replace("\u00dc", "U\u0308"), record.toString(Normalizer.Form.NFD));
        assertEquals("021A \u001faU\u0308ber\u001e", record.selectField("021A").toString(Normalizer.Form.NFD));
        assertEquals("\u001faU\u0308ber", record.selectSubfields("021A").get(0).toString(Normalizer.Form.NFD));

        byte[] utf8 = record.toBytes(StandardCharsets.UTF_8);
        byte[] latin1 = record.toBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), utf8);
        assertArrayEquals(expected.getBytes(StandardCharsets.ISO_8859_1), latin1);
        // Ü is two bytes in UTF-8 and one in ISO-8859-1. It is the only non-ASCII character, so
        // the lengths differ by exactly 1.
        assertEquals(utf8.length - 1, latin1.length);
    }

    @Test
    void ordersFieldKeysByNameThenNumericCount() {
        PicaFieldComparator comparator = new PicaFieldComparator();
        // Counts after '#' compare as numbers, so #2 comes before #10, where a plain string
        // comparison would put #10 first.
        assertTrue(comparator.compare("021A/00#2", "021A/00#10") < 0);
        assertTrue(comparator.compare("021A/00#10", "021A/00#2") > 0);
        assertEquals(0, comparator.compare("a#3", "a#3"));
        // The part before '#' is compared first: occurrence /01 sorts after /00 whatever the
        // counts.
        assertTrue(comparator.compare("021A/01#9", "021A/00#10") > 0);
        assertTrue(comparator.compare("021A/00#10", "028A/00#2") < 0);
        // The constructor argument sets the separator character in place of '#'.
        assertTrue(new PicaFieldComparator('%').compare("x%2", "x%10") < 0);
    }

    @Test
    void picksTheCatalogIdFromTheMaterialCode() {
        // Each pair is a 002@ $0 value and the catalog id expected for it. "Gaxx" and "Gaxh"
        // differ, and so do "Gaxx" and "gaxx", so both the fourth character and the case of the
        // first character count.
        String[][] cases = { { "Ts1", "swd" }, { "Tb1", "gkd" }, { "Tp1", "pnd" }, { "Tn1", "pnd" },
                { "Tl1", "pnd" }, { "Tu1", "dnb" }, { "Maxx", "dnb.dma" }, { "Gaxx", "dnb.dma" },
                { "Gaxh", "dnb.dma.htt" }, { "gaxx", "dnb.dma.htt" }, { "Haxx", "dnb.dea" }, { "Vaxx", "dnb.dea" },
                { "Aaxx", "dnb" } };
        for (String[] c : cases) {
            // The material code is passed as the assertion message, so a failure names the case
            // that broke.
            assertEquals(c[1], PicaRecord.getCatalogId(record(field("002@", 0, "0", c[0]))), c[0]);
        }
    }
}
