package de.galrizo.pica.record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;

/**
 * PicaRecordUtils
 * 
 * Utility methods for PICA records.
 *
 */
public final class PicaRecordUtils {

    /** Macro loanstatus. */
    public static final int AUSLEIHBAR = 0;
    
    /** Macro loanstatus. */
    public static final int NEUERSCHEINUNG = 1;
    
    /** Macro loanstatus. */
    public static final int MELDUNG = 2;
    
    /** Macro loanstatus. */
    public static final int BONNERKATALOG = 3;
    
    /** Macro loanstatus. */
    public static final int VERLAFSINFO = 4;
    
    /** Macro loanstatus. */
    public static final int ONLINE = 5;
    
    /** Macro loanstatus. */
    public static final int BEARBEITUNG = 6;
    
    /** Macro loanstatus. */
    public static final int VERLUST = 7;
    
    /** Macro loanstatus. */
    public static final int LESESAAL = 8;
    
    /** Macro loanstatus. */
    public static final int KEINGRUND = 9;
    
    /** Macro loanstatus in the PICA data. */
    public static final int OHNE_BESTAND = 10;
    
    /** Date format used in PICA. */
    public static final String PICA_DATEFORMAT = "dd-MM-yy HH:mm:ss.SSS";
    
    /** Holding fields left out of the PICA XML output: <br />003X and 101@ */
    public static final List<String> obsoleteHoldingFieldNumbers = Arrays.asList("003X", "101@");
    
    /** Date format used for describing date's in logging. */
    private static final String LOGGING_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    /** Identifier prefix. */
    private static final String URI_PREFIX = "info:d-nb.de/";

    /** Logger. */
    private static final Log LOGGER = LogFactory.getLog(PicaRecordUtils.class);
    
    /** Private constructor. */
    private PicaRecordUtils() {
        // nothing to do
    }
    
    /**
     * To be deleted? Record 'del' field must have value 'd' for delete. This verification depends
     * on document types.
     * 
     * @param picaRecord the PICA record
     * @return the boolean value of whether it is marked as 'to be deleted'.
     */
    public static boolean isToBeDeleted(PicaRecord picaRecord) {

        // Deletion is flagged when the status subfield begins with 'd'; a record without 002@$0 is
        // never treated as deleted.
        boolean isToBeDeleted = false;
        String field002AT = picaRecord.selectContent("002@", "0");

        if (field002AT != null) {
            // Records whose 002@$0 starts with 'T' carry their status in 008@$b, all others in
            // 009@$b.
            if (field002AT.startsWith("T")) {
                String field008AT_b = picaRecord.selectContent("008@", "b");
                isToBeDeleted = field008AT_b != null && field008AT_b.length() > 0 
                        && field008AT_b.charAt(0) == 'd';
            } else {
                String field009AT_b = picaRecord.selectContent("009@", "b");
                isToBeDeleted = field009AT_b != null && field009AT_b.length() > 0
                        && field009AT_b.charAt(0) == 'd';
            }
        }

        return isToBeDeleted;
    }

    /**
     * Returns the identifier of given pica-object, either from the record-number or from the holding-number.
     * If it is a level 0 record the method returns the record-id (003@),
     * otherwise the holding-id (203@).
     * 
     * @param picaRecord contains PICA data
     * @return the identifier of given pica-object.
     */
    public static String getIdentifier(PicaRecord picaRecord) {
        String recordIdentifier = null;
        // Level 0 records are identified by 003@, holdings by 203@; either may be null if the
        // field is absent.
        if (isLevel0Record(picaRecord)) {
            recordIdentifier = picaRecord.selectContent("003@", "0");
        } else {
            recordIdentifier = picaRecord.selectContent("203@", "0");
        }
        return recordIdentifier;
    }

    /**
     * Adds the field 003@ (with the value of 006Z, if present) and the field 003X (with the
     * record's 003@) to the holdings.
     * 
     * @param records the PICA data list to add fields
     */
    public static void addLevel0FieldsToLevel2Record(List<PicaRecord> records) {

        for (PicaRecord record : records) {
            for (PicaRecord holding : record.getHoldingRecords()) {
                // The value is read from the parent record, so every holding of one record gets
                // the same 006Z value; no 003@ is added when it is absent.
                String field006ZValue = record.selectContent("006Z", "0");

                if (field006ZValue != null) {
                    holding.addNewSubfield("003@", "0", field006ZValue);
                }

                // This may add a subfield with null content when the parent has no 003@.
                holding.addNewSubfield("003X", "0", record.selectContent("003@", "0"));
            }
        }
    }

    /**
     * Returns the full identifier of the record, prefixed with the identifier URI prefix.
     * 
     * @param picaRecord contains PICA data
     * @return the full identifier of the record.
     */
    public static String getFullIdentifier(PicaRecord picaRecord) {
        String recordIdentifier = URI_PREFIX;

        // Level 0 gives "info:d-nb.de/" plus 003@, e.g. "info:d-nb.de/123"; a holding gives
        // prefix, 003X, ':' and 203@, e.g. "info:d-nb.de/123:456".
        if (isLevel0Record(picaRecord)) {
            recordIdentifier += picaRecord.selectContent("003@", "0");
        } else {
            // 003X is the parent's 003@, as added by addLevel0FieldsToLevel2Record; without it the
            // literal text "null" ends up in the identifier.
            recordIdentifier += picaRecord.selectContent("003X", "0") + ":";
            recordIdentifier += picaRecord.selectContent("203@", "0");
        }
        return recordIdentifier;
    }

    /**
     * Determines whether this is a Level-0-Record based on the existence of field "001B".
     * 
     * @param picaRecord contains PICA data
     * @return the boolean value of whether the record is a level 0 record.
     */
    public static boolean isLevel0Record(PicaRecord picaRecord) {
        // Only the presence of 001B counts, not its content.
        return picaRecord.selectField("001B") != null;
    }

    /**
     * Returns last modification date of the record, depending on level 0 or 2.
     * 
     * @param picaRecord contains PICA data
     * @return the last modification date of the record.
     */
    public static Date getLastModificationDate(PicaRecord picaRecord) {
        String picaRecordDate = null;
        String recordtype = "";

        if (isLevel0Record(picaRecord)) {
            recordtype = "Level0";
            PicaField field001B = picaRecord.selectField("001B");
            // The leading "word:" prefix is stripped from 001B$0 so that date and time from $t
            // match PICA_DATEFORMAT, e.g. "1234:05-03-21" with "10:15:30.000" gives "05-03-21
            // 10:15:30.000".
            picaRecordDate = field001B.selectContent("0").replaceFirst("\\w*:", "") + " "
                    + field001B.selectContent("t");

        } else {
            recordtype = "Level2";
            // record level 2
            picaRecordDate = picaRecord.selectContent("201B", "0") + " "
                    + picaRecord.selectContent("201B", "t");
        }

        // picaRecordDate always holds at least the joining space here, so this throw cannot happen
        // on these paths.
        if (picaRecordDate == null || picaRecordDate.length() == 0) {
            throw new RuntimeException("Could not find date of last modification! Recordtype was: " + recordtype
                    + ". Content: " + picaRecord.toString());
        }

        // A new SimpleDateFormat is created per call because instances are not thread-safe.
        SimpleDateFormat dateformat = new SimpleDateFormat(PICA_DATEFORMAT);
        Date ret = null;
        try {
            // Any parse failure is rethrown unchecked with the record content, so callers
            // filtering a list stop at the first bad date.
            ret = dateformat.parse(picaRecordDate);
        } catch (Exception e) {
            throw new RuntimeException("Invalid date of last modification: " + picaRecordDate
                    + ". Recordtype was: " + recordtype + " Content: " + picaRecord.toString(), e);
        }
        return ret;
    }

    /**
     * The creation date is not determined; always returns null.
     * 
     * @param picaRecord contains PICA data
     * @return the date of creation of the record.
     */
    public static Date getCreationDate(PicaRecord picaRecord) {
        return null;
    }

    /**
     * Calculates loan status.
     * 
     * @param picaRecord contains PICA data
     * @return the loan status of the record.
     */
    public static int getStatus(PicaRecord picaRecord) {
        // Checks run in order and the first match wins, so reordering them changes which status a
        // record gets.
        String field009at_b = picaRecord.selectContent("009@", "b");
        String field002at_0 = picaRecord.selectContent("002@", "0");

        if (field002at_0 != null) {
            if (field002at_0.length() > 2) {
                // A third character of 'c' or 'm' means a new publication unless processing status
                // 009@$b starts with 'f'.
                if ((field002at_0.charAt(2) == 'c' || field002at_0.charAt(2) == 'm') 
                        && field009at_b != null
                        && field009at_b.charAt(0) != 'f') {
                    return NEUERSCHEINUNG;
                } else if (field002at_0.charAt(0) == 'O' 
                        && !field002at_0.substring(2, 3).matches("[cqm]")) {
                    return ONLINE;
                }
            } 
            // Short codes of one or two characters are only ONLINE when they start with 'O'; an
            // empty 002@$0 throws here.
            if (field002at_0.length() < 3 && field002at_0.charAt(0) == 'O') {
                return ONLINE;
            }

            // The fourth character is only examined when the code has at least four characters.
            if (field002at_0.length() > 3) {
                if (field002at_0.charAt(2) == 'q' && field002at_0.charAt(3) == 's') {
                    return VERLAFSINFO;
                } else if (field002at_0.charAt(2) == 'q' && field002at_0.charAt(3) != 's'
                        && field002at_0.charAt(3) != 'm') {
                    return MELDUNG;
                } else if (field002at_0.charAt(0) != 'O' && field002at_0.charAt(3) == 's') {
                    return OHNE_BESTAND;
                }
            } 
            if (field002at_0.length() == 3 && field002at_0.charAt(2) == 'q') {
                return MELDUNG;
            } 
            // Reached only when no earlier rule matched, so "Maxl..." codes with other markers may
            // get another status.
            if (field002at_0.startsWith("Maxl")) {
                return BONNERKATALOG;
            }
        }

        // Records without 002@$0, or matching no rule, count as loanable.
        return AUSLEIHBAR;
    }

    /**
      * Calculates whether an object is lendable based on location. Leipzig is 1.
      * 
      * @param picaRecord contains PICA data
      * @return whether an object is lendable, only Leipzig.
      */
    public static boolean isLoanableInLeipzig(PicaRecord picaRecord) {
        return getLoanStatusLeipzig(picaRecord) == AUSLEIHBAR;
    }

    /**
     * Calculates AUSLEIHSTATUS of object based on Leipzig location. Leipzig is 1.
     * 
     * @param picaRecord contains PICA data
     * @return AUSLEIHSTATUS of the object, Leipzig.
     */
    public static int getLoanStatusLeipzig(PicaRecord picaRecord) {
        return getLoanStatus(picaRecord, "1");
    }

    /**
     * Calculates whether an object is lendable based on location. Frankfurt is 2.
     * 
     * @param picaRecord contains PICA data
     * @return whether an object is lendable, only Frankfurt.
     */
    public static boolean isLoanableInFrankfurt(PicaRecord picaRecord) {
        return getLoanStatusFrankfurt(picaRecord) == AUSLEIHBAR;
    }

    /**
     * Calculates AUSLEIHSTATUS of object based on Frankfurt location. Frankfurt is 2.
     * 
     * @param picaRecord contains PICA data
     * @return AUSLEIHSTATUS of the object, Frankfurt.
     */
    public static int getLoanStatusFrankfurt(PicaRecord picaRecord) {
        // Frankfurt holdings are not considered for material codes Q, H, D, L and V
        String locationCode = "2";
        String field002at_0 = picaRecord.selectContent("002@", "0");
        
        // For material codes Q, H, D, L and V the location code becomes null; since a holding's
        // location is compared with equals, no holding matches and the result falls to KEINGRUND.
        if (field002at_0 != null 
                && field002at_0.substring(0, 1).matches("[QHDLV]")) {
            locationCode = null;
        }
        
        return getLoanStatus(picaRecord, locationCode);
    }

    /**
     * Calculates whether an object is available in Berlin based on location. 3, M or G.
     * 
     * @param picaRecord contains PICA data
     * @return whether an object is available, only Berlin.
     */
    public static boolean isAvailableInBerlin(PicaRecord picaRecord) {
        boolean ret = false;

        // DNB
        String field001at_0 = picaRecord.selectContent("001@", "0");
        String field001at_a = picaRecord.selectContent("001@", "a");

        // DNB - Anbieternummer
        String field002at_0 = picaRecord.selectContent("002@", "0");
        
        // Location 3 counts when 001@$0 starts with '3' or contains a lone 3 between non-digits,
        // so "13" or "31" do not match.
        if (field001at_0 != null && (field001at_0.charAt(0) == '3'
                || field001at_0.matches(".*[^0-9]3[^0-9].*?") 
                || field001at_0.matches(".*[^0-9]3[^0-9]*?"))) {
            ret = true;
        }
        if (field001at_a != null && field001at_a.charAt(0) == '7') {
            ret = true;
        }
        // Material G or M with 'm' as the fourth character of 002@$0 also counts as available in
        // Berlin.
        if (field002at_0 != null && 
            field002at_0.length() > 3 
            && field002at_0.substring(0, 1).matches("[GM]")
            && (field002at_0.substring(3, 4).equals("m"))) {
            ret = true;
        }

        return ret;
    }

    /**
     * Calculates whether an object is available in Frankfurt based on location. Frankfurt is 2.
     * 
     * @param picaRecord contains PICA data
     * @return whether an object is available, only Frankfurt.
     */
    public static boolean isAvailableInFrankfurt(PicaRecord picaRecord) {
        boolean ret = false;

        // DNB
        String field001at_0 = picaRecord.selectContent("001@", "0");
        String field001at_a = picaRecord.selectContent("001@", "a");

        // Location 2 in 001@$a, or the range text "1-3" anywhere in 001@$0, means Frankfurt holds
        // the object.
        if ((field001at_a != null && field001at_a.charAt(0) == '2')
                || (field001at_0 != null && field001at_0.lastIndexOf("1-3") != -1)) {
           ret = true;
        }

        // Same lone-digit rule as for Berlin, here for '2'.
        if (field001at_0 != null 
                && (field001at_0.charAt(0) == '2'
                || field001at_0.matches(".*[^0-9]2[^0-9].*?") 
                || field001at_0.matches(".*[^0-9]2[^0-9]*?"))) {
            ret = true;
        }

        return ret;
    }

    /**
     * Calculates whether an object is available in Leipzig based on location. Leipzig is 1.
     * 
     * @param picaRecord contains PICA data
     * @return whether an object is available, only Leipzig.
     */
    public static boolean isAvailableInLeipzig(PicaRecord picaRecord) {
        boolean ret = false;

        // DNB
        String field001at_0 = picaRecord.selectContent("001@", "0");

        if (field001at_0 != null && field001at_0.charAt(0) == '1') {
            ret = true;
        }
        return ret;
    }

    /**
     * Calculates whether an object is lendable in Berlin based on location. Berlin is 3.
     * 
     * @param picaRecord contains PICA data
     * @return whether an object is lendable, only Berlin.
     */
    public static boolean isLoanableInBerlin(PicaRecord picaRecord) {
        boolean ret = false;
      
        //Anbieternummer
        String field002at_0 = picaRecord.selectContent("002@", "0");
        // Only material codes M, G or g can be loanable in Berlin; all others return false without
        // checking holdings.
        if (field002at_0 != null 
                && field002at_0.substring(0, 1).matches("[MGg]")) {
            if (getLoanStatusBerlin(picaRecord) == AUSLEIHBAR) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Calculates AUSLEIHSTATUS of object based on Berlin location. Berlin is 3.
     * 
     * @param picaRecord contains PICA data
     * @return AUSLEIHSTATUS of the object, Berlin.
     */
    public static int getLoanStatusBerlin(PicaRecord picaRecord) {
        return getLoanStatus(picaRecord, "3");
    }

    /**
     * Calculates loan status.
     * 
     * @param picaRecord the PICA dataset which could contain information about loan status.
     * @param locationCode location code of the PICA dataset.
     * @return the corresponding integer for the loanstatus of the given localSymbol.
     */
    public static int getLoanStatus(PicaRecord picaRecord, String locationCode) {

        // check the Anbieternummer in field 002@
        String field002at_0 = picaRecord.selectContent("002@", "0");

        if (field002at_0 != null) {
            // An empty 002@$0 throws here.
            String material = field002at_0.substring(0, 1);

            // Online material has no loan status, whatever its holdings say.
            if (material.startsWith("O")) {
                // Online
                return KEINGRUND;
            }
        }

        String recordStatus = picaRecord.selectContent("009@", "b");

        // Processing status in 009@$b takes precedence over holdings: 'c' means new publication,
        // 'b' or 'f' means in processing.
        if (recordStatus != null) {
            // Bearbeitungsstatus check ('c' or 'b|f')
            if (recordStatus.charAt(0) == 'c') {
                return NEUERSCHEINUNG;
            } else if (recordStatus.charAt(0) == 'b' || recordStatus.charAt(0) == 'f') {
                return BEARBEITUNG;
            }
        }

        List<PicaRecord> holdingRecords = picaRecord.getHoldingRecords();
        
        // Only the first holding whose 101@$a equals the location code decides the result; later
        // holdings for the same location are ignored.
        for (PicaRecord holdingRecord : holdingRecords) {

            PicaField field101 = holdingRecord.selectField("101@");

            if (field101 != null) {
                String location = field101.selectContent("a");
                // A holding with 101@ but no $a throws here.
                if (location.equals(locationCode)) {
                    // check holdings information
                    PicaField field209A = holdingRecord.selectField("209A");

                    // Without a 209A the status is undetermined and is reported as KEINGRUND.
                    if (field209A == null) {
                        // no mapping: not clear --> no reason
                        return KEINGRUND;
                    }
                    
                    if (field209A != null) {
                        // check field 209A $x
                        String realSignature = field209A.selectContent("x");

                        if (realSignature != null) {
                            // Signatures shorter than two characters throw here.
                            if (realSignature.substring(0, 2).equals("09")) {
                                // prefix 09: reading room only
                                return LESESAAL;
                            } else if (realSignature.substring(0, 2).equals("00")) {
                                // prefix 00 with $d 'e' or 'g': lost
                                if (field209A.selectContent("d") != null
                                        && field209A.selectContent("d").matches("[eg]"))
                                        return VERLUST;
                            }
                        }
                    }
                    
                    // A matching holding with no reading-room or lost marker is loanable.
                    return AUSLEIHBAR;
                }
                
            }
        }
        
        // No holding for the location means no status reason.
        return KEINGRUND;
    }

    /**
     * Checks whether a holding record with 101@$a '1' or '2' exists in a dataset.
     * 
     * @param picaRecord the PICA dataset which could contain an information about the existence of
     *        a linked holding records.
     * @return the boolean value of whether there is a holding record.
     */
    public static boolean hasHoldingRecords(PicaRecord picaRecord) {
        boolean ret = false;
        
        List<PicaRecord> holdingRecords = picaRecord.getHoldingRecords();
          
        for (PicaRecord holdingRecord : holdingRecords) {

            PicaField field101 = holdingRecord.selectField("101@");

            if (field101 != null) {
                String location = field101.selectContent("a");
                // Only single-character locations "1" or "2" count, so "12" does not.
                if (location.length() == 1 
                        && (location.charAt(0) == '1'
                        || location.charAt(0) == '2')) {
                    ret = true;
                }
                
            }
        }

        return ret;
    }

    /**
     * haveSameFieldStructure(list) Compare, if field values have the same structure.
     * 
     * @param fields List of PICA fields
     * @return true it has the same field structure.
     */
    public static boolean haveSameFieldStructure(List<PicaField> fields) {
        boolean ret = true;

        // Empty and single-element lists count as uniform.
        if (fields.size() > 1) {
            PicaField firstField = fields.get(0);

            for (int i = 1; i < fields.size(); i++) {
                PicaField field = fields.get(i);

                // Every field is compared with the first one; the loop keeps going after a
                // mismatch, but the result stays false.
                if (!firstField.isStructurallyEqual(field)) {
                    ret = false;
                }
            }
        }
        
        return ret;
    }

    /**
     * Generates XML following <b> the PICA ppxml 1.0 Schema </b>. This XML only contains the
     * record's own fields, without holdings.
     * 
     * @param record containing level 0 record and all level 2 records.
     * @return all fields in XML following the PICA Ppxml-1.0 Schema.
     */
    public static String toPicaPlusXml(PicaRecord record) {
        StringBuffer ret = new StringBuffer();
        // The opacflag and status attributes are always written empty.
        ret.append("<ppxml:record "
                + "xmlns:ppxml=\"http://www.oclcpica.org/xmlns/ppxml-1.0\">"
                + "<ppxml:global opacflag=\"\" status=\"\">");
        // 003X and 101@ are dropped by convertFields, so fields that the holdings carry are not
        // repeated here.
        ret.append(convertFields(record.getFields()));
        ret.append("</ppxml:global>");
        ret.append("</ppxml:record>");
        return ret.toString();
    }

    /**
     * Generates XML following <b> the PICA ppxml 1.0 Schema </b>.
     * 
     * @param record containing level 0 record and all level 2 records.
     * @return all fields in XML following the PICA Ppxml-1.0 Schema.
     */
    public static String toPicaPlusXmlWithHoldings(PicaRecord record) {
        StringBuffer ret = new StringBuffer();

        ret.append("<ppxml:record "
                + "xmlns:ppxml=\"http://www.oclcpica.org/xmlns/ppxml-1.0\">"
                + "<ppxml:global opacflag=\"\" status=\"\">");
        ret.append(convertFields(record.getFields()));
        ret.append("</ppxml:global>");
        
        List<PicaRecord> holdings = record.getHoldingRecords();
            
        for (PicaRecord holdingRecord : holdings) {
          
            PicaField field101AT = holdingRecord.selectField("101@");
            // Each holding must have 101@ and 203@, otherwise a NullPointerException is thrown.
            String iln = field101AT.selectContent("a");

            ret.append("<ppxml:owner iln=\"").append(iln).append("\">");
            ret.append("<ppxml:local>");
            ret.append("<ppxml:tag id=\"101@\" occ=\"");
            
            // An occurrence of 0 or less gives an empty occ attribute.
            if (field101AT.getOccurence() > 0) {
                ret.append(field101AT.getOccurence());
            }
            ret.append("\">");
            // 101@ is written explicitly inside the local element because convertFields leaves it
            // out.
            ret.append(convertSubfields(field101AT.getSubfields()));
            ret.append("</ppxml:tag></ppxml:local>");
          
            // holdings
            PicaField field203AT = holdingRecord.selectField("203@");
            
            ret.append("<ppxml:copy occ=\"1\" opacflag=\"\" status=\"\" epn=\"")
                .append(field203AT.selectContent("0")).append("\">");
                ret.append(convertFields(holdingRecord.getFields()));
            
            ret.append("</ppxml:copy></ppxml:owner>");
        }
      
        ret.append("</ppxml:record>");
        return ret.toString();
    }

    /**
     * Generates a string representing the PICA+ native format where the line-feed is used as field
     * separator.
     * 
     * @param record record to process
     * @return a string representing as PICA+ format.
     */
    public static String toPicaPlusImportFormatLineBreak(PicaRecord record) {
        StringBuffer ret = new StringBuffer();

        // 0x1d marks the record start; each field is followed by a line feed.
        ret.append('\u001d');

        // write fields
        for (final PicaField field : record.getFields()) {
            ret.append(field.toString());
            ret.append('\n');
        }

        return ret.toString();
    }

    /**
     * Generates a XML representing the PICA+ native format where the line-feed is used as field
     * separator and wrapped with CDATA.
     * 
     * @param record record to process
     * @return a XML string representing as PICA+ format.
     */
    public static String toPicaPlusXmlZingImport(PicaRecord record) {
        //[0x1d] -> record start
        //[0x1f] -> subfield start
        //[0x1e] -> field end
        String picaPlusString = toPicaPlusImportFormatLineBreak(record);
        
        // Literal '$' in content is doubled first, so it cannot be confused with the '$' that
        // later replaces subfield markers.
        picaPlusString = picaPlusString.replaceAll("[$]", "\\$\\$");
        
        // subfield start becomes '$'
        String subfieldStart = String.valueOf('\u001f');
        // The replacement "\\$" yields a plain '$', because '$' in a replaceAll replacement string
        // refers to a group unless escaped.
        picaPlusString = picaPlusString.replaceAll(subfieldStart, "\\$");

        // remove record start marker
        String from = String.valueOf('\u001d');
        picaPlusString = picaPlusString.replaceAll(from, "");
        
        // remove field end marker
        from = String.valueOf('\u001e');
        picaPlusString = picaPlusString.replaceAll(from, "");
        
        // Content containing "]]>" would end the CDATA section early.
        picaPlusString = "<record>\n<![CDATA[" + picaPlusString + "]]>\n</record>";  
        
        return picaPlusString;
    }
    
    
    /**
     * Generates a string representing the PICA+ native format (one continuous line).
     * 
     * @param record record to process
     * @return a string representing as PICA+ format.
     */
    public static String toPicaPlusImportFormatString(PicaRecord record) {
        StringBuffer ret = new StringBuffer();

        ret.append('\u001d');

        // write fields
        for (final PicaField field : record.getFields()) {
            ret.append(field.toString());
        }

        // Fields are concatenated without separators, with one line feed at the end of the record.
        ret.append('\n');
        
        return ret.toString();
    }
    
    /**
     * Generates a string representing the PICA+ native format without the record start marker.
     * 
     * @param record record to process
     * @return a string representing as PICA+ format.
     */
    public static String toPicaPlusImportFormatStandardString(PicaRecord record) {
        StringBuffer ret = new StringBuffer();

        // write fields
        for (final PicaField field : record.getFields()) {
            ret.append(field.toString());
        }

        ret.append('\n');
        
        return ret.toString();
    }

    /**
     * Takes a list of level 0 records and returns the resulted level-2 records.
     * 
     * @param records the list to filter by holding records.
     * @return holding record level 2 as expected.
     */
    public static List<PicaRecord> extractHoldings(List<PicaRecord> records) {
        List<PicaRecord> holdings = new ArrayList<PicaRecord>();

        for (PicaRecord record : records) {
            holdings.addAll(record.getHoldingRecords());
        }
        return holdings;
    }

    /**
     * Inserts into the new list the elements of the initial list if the specified id of the current
     * records does not match the id specified in the method parameter List<PicaRecord>.
     * 
     * @see #currentRecordHoldsRestrictions(PicaRecord, String, TimestampRestriction)
     * 
     * @param records the list to filter by restriction id.
     * @param identifier the id to compare with.
     * @return the list with the records whose id does not match the given id.
     */
    public static List<PicaRecord> filterByRestriction(List<PicaRecord> records, String identifier) {
        List<PicaRecord> filtered = new ArrayList<PicaRecord>();

        for (PicaRecord record : records) {
            // A null timestamp restriction limits the check to the identifier.
            if (!currentRecordHoldsRestrictions(record, identifier, null)) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    /**
     * Inserts into the new list the elements of the initial list if the modification date of the
     * current records is outside the interval between start and end timestamp.
     * 
     * @see #currentRecordHoldsRestrictions(PicaRecord, String, TimestampRestriction)
     * 
     * @param records to be filtered by date restriction.
     * @param timestamp the start and end date.
     * @return the list with the records outside the interval between start and end
     *         timestamp.
     */
    public static List<PicaRecord> filteredByTimestampRestriction(List<PicaRecord> records, TimestampRestriction timestamp) {
        List<PicaRecord> filtered = new ArrayList<PicaRecord>();

        for (PicaRecord record : records) {
            // A null identifier limits the check to the modification date; records without a
            // parsable date throw.
            if (!currentRecordHoldsRestrictions(record, null, timestamp)) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    /**
     * Creates the list of elements if the id is wrong or the date time of the current records are
     * not between restrictive date.
     * 
     * @see #currentRecordHoldsRestrictions(PicaRecord, String, TimestampRestriction)
     * 
     * @param records to be filtered by identifier and date restriction.
     * @param identifier the id to compare with.
     * @param timestamp the start and end date.
     * @return the list with the records not having the identifier as specified or outside the
     *         interval timestamp.
     */
    public static List<PicaRecord> filteredByTimeAndIdRestriction(List<PicaRecord> records, String identifier,
            TimestampRestriction timestamp) {
        List<PicaRecord> filtered = new ArrayList<PicaRecord>();

        for (PicaRecord record : records) {
            if (!currentRecordHoldsRestrictions(record, identifier, timestamp)) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    /**
     * Checks whether the restrictions are being met. Checks identifier and last update date.
     * 
     * @see PicaRecordUtils#getLastModificationDate(PicaRecord)
     * 
     * @param record the record to check.
     * @param identifierRestriction the required identifier, or null.
     * @param timestampRestriction the date interval in which modification date is compared to.
     * @return whether the records are interesting according to specific date or id.
     */
    private static boolean currentRecordHoldsRestrictions(PicaRecord record, String identifierRestriction,
            TimestampRestriction timestampRestriction) {

        // A null restriction means no identifier check.
        if (identifierRestriction != null 
                && !identifierRestriction.equals(getIdentifier(record))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("isAddCurrentRecord() - id=" + getIdentifier(record)
                        + ", ret=false. Reason: record-id does not match the id=" + identifierRestriction);
            }
            return false;
        }

        // The format is used only in debug messages; it does not set a time zone, so the 'Z' is
        // literal text and the time is local.
        SimpleDateFormat dateformat = new SimpleDateFormat(LOGGING_DATE_FORMAT);

        if (timestampRestriction != null) {
            Date recordDate = getLastModificationDate(record);
            // The bounds are inclusive: a date equal to from or until is still accepted.
            if (timestampRestriction.getFrom() != null 
                    && timestampRestriction.getFrom().getTime() > recordDate.getTime()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("isAddCurrentRecord() - id=" + getIdentifier(record)
                            + ", ret=false. Reason: record's modification-date " + dateformat.format(recordDate)
                            + " < " + dateformat.format(timestampRestriction.getFrom()));
                }
                return false;
            } else if (timestampRestriction.getUntil() != null
                    && timestampRestriction.getUntil().getTime() < recordDate.getTime()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("isAddCurrentRecord() - id=" + getIdentifier(record)
                            + ", ret=false. Reason: record's modification-date " + dateformat.format(recordDate) 
                            + " > " + dateformat.format(timestampRestriction.getUntil()));
                }
                return false;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isAddCurrentRecord() - id=" + getIdentifier(record) + ", ret=true.");
        }
        return true;
    }

    /**
     * Given a list of PICA fields, this combines them in as singles tags used in XML Pica-Plus.
     * 
     * @param picaFields the list from which the fields content is taken into the string buffer.
     */
    private static String convertFields(Collection<PicaField> picaFields) {

        StringBuffer ret = new StringBuffer();

        for (PicaField field : picaFields) {

            // 003X and 101@ are dropped from every field list converted here.
            if (!isObsoleteHoldingField(field)) {

                ret.append("<ppxml:tag id=\"").append(field.getName())
                .append("\"").append(" occ=\"");
                if (field.getOccurence() > 0) {
                    ret.append(field.getOccurence());
                }
                ret.append("\">");

                Collection<PicaSubfield> subfields = field.getSubfields();
                ret.append(convertSubfields(subfields));

                ret.append("</ppxml:tag>");
            }
        }

        return ret.toString();
    }

    /**
     * Given a list of PICA subfields, this method combines them as singles tags used in XML Pica-Plus.
     * 
     * @param subfields the list from which the content for the subfields is taken into the string
     *        buffer.
     */
    private static String convertSubfields(Collection<PicaSubfield> subfields) {
        StringBuffer ret = new StringBuffer();
        
        for (PicaSubfield picaSubfield : subfields) {
            ret.append("<ppxml:subf id=\"").append(picaSubfield.getCode()).append("\">");
            // Content is XML-escaped; the code and field name are written unescaped.
            ret.append(StringEscapeUtils.escapeXml10(picaSubfield.getContent()))
            .append("</ppxml:subf>");
        }
        return ret.toString();
    }

    /**
     * Evaluates the obsolete field and checks whether it is 101@ or 003X.
     * 
     * @param picaField to be checked if it was the one obsolete field.
     * @return whether the PICA field is contained in the list of obsolete holdings.
     */
    private static boolean isObsoleteHoldingField(PicaField picaField) {
        return obsoleteHoldingFieldNumbers.contains(picaField.getName());
    }
}
