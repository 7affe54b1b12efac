/*
 * Builds a title record, attaches one holding record, reads the title back by field and subfield
 * code, and prints the record twice: as PICA+ text and as ppxml with the holding included.
 */
import de.galrizo.pica.record.PicaRecord;
import de.galrizo.pica.record.PicaRecordUtils;

/**
 * Builds a title record with one holding, reads a value back and prints the record as PICA+ text
 * and as ppxml.
 */
public class PicaExample {

    public static void main(String[] args) {
        PicaRecord record = new PicaRecord();
        record.addNewSubfield("002@", "0", "Aa");
        record.addNewSubfield("003@", "0", "1012345678");
        record.addNewSubfield("021A", "a", "Faust");
        record.addNewSubfield("021A", "d", "Eine Tragödie");
        // Occurrence 1 makes this field print as "044K/01".
        record.addNewSubfield("044K", 1, "a", "Drama & Theater");

        PicaRecord holding = new PicaRecord();
        holding.addNewSubfield("101@", "a", "1");
        holding.addNewSubfield("203@", "0", "987654321");
        holding.addNewSubfield("209A", "x", "01");
        record.addHoldingRecord(holding);

        System.out.println("Title: " + record.selectContent("021A", "a"));
        System.out.println();
        System.out.println("PICA+ ($ = subfield 0x1F, [RS] = field end 0x1E, [GS] = record end 0x1D):");
        // Each field end becomes "[RS]" plus a newline, so every field prints on its own line;
        // only the printed string is changed, not the record.
        System.out.println(record.toString().replace("\u001f", "$").replace("\u001e", "[RS]\n")
                .replace("\u001d", "[GS]"));
        System.out.println();
        System.out.println("ppxml:");
        System.out.println(PicaRecordUtils.toPicaPlusXmlWithHoldings(record));
    }
}
