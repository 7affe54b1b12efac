package de.galrizo.pica.record;

import de.galrizo.pica.parser.PicaWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * The type <code>PicaRecord</code> represents a PICA record.
 */
public class PicaRecord {
    private NumberFormat occurenceFormat;

    /**
     * Keys are "name/nn#count"; the comparator orders equal prefixes by count, so "x/00#10" comes
     * after "x/00#2".
     */
    private TreeMap sortedFields = new TreeMap(new PicaFieldComparator());
    /**
     * Holds the same keys and fields as sortedFields in record order; every add and delete must
     * touch both maps.
     */
    private ListOrderedMap fields = new ListOrderedMap();

    private List<PicaRecord> holdingRecords = new ArrayList<>();


    public PicaRecord() {
        this.occurenceFormat = NumberFormat.getIntegerInstance();
        this.occurenceFormat.setMinimumIntegerDigits(2);
        this.occurenceFormat.setMaximumIntegerDigits(2);
    }


    /**
     * Lookup goes through equals on each value, and PicaField does not override it, so only the
     * same instance matches. The exception message holds the field header.
     */
    public String getKey(PicaField field) throws NoSuchElementException {
        if (!this.fields.containsValue(field))
            throw new NoSuchElementException(field == null ? null : getFieldHeader(field.getName(), field.getOccurence()));
        String key = null;
        for (Object e : this.fields.entrySet()) {
            Map.Entry<String, PicaField> entry = null;
            if (e instanceof Map.Entry) {
                entry = (Map.Entry) e;
            }
            if (entry != null && entry.getValue().equals(field)) {
                key = entry.getKey();
                break;
            }
        }
        return key;
    }


    /**
     * Adds a PICA field to the PICA record.
     * 
     * @param field
     *            The PICA field.
     */
    public PicaField addField(PicaField field) {
        // Building the key from name and occurrence lets a second field with equal name and
        // occurrence get count 1, e.g. "021A/00#1".
        String key = getNewKey(field.getName(), field.getOccurence());
        this.sortedFields.put(key, field);
        this.fields.put(key, field);

        return field;
    }


    /**
     * Adds a new PICA field with the given PICA code to the PICA record.
     * 
     * @param fieldCode
     *            The PICA field code.
     * 
     * @return The new PICA field.
     */
    public PicaField addNewField(String fieldCode) {
        return addNewField(fieldCode, 0);
    }


    /**
     * Inserts a new PICA field at the position of the given field in the PICA Record.
     * 
     * @param fieldAfter
     *            The PICA field code of the field at whose position the new field should be inserted.
     * @param newField
     *            The PICA field to be inserted.
     * @return the PICA field which was inserted.
     */
    public PicaField insertField(String fieldAfter, PicaField newField) {
        PicaField picaFieldAfter = selectField(fieldAfter);
        return insertField(picaFieldAfter, newField);
    }


    /**
     * Inserts a new PICA field at the position of the given field in the PICA Record. If <code>fieldAfter</code> is
     * not part of the Record, then the newField is added at the end of the Record.
     * 
     * @param fieldAfter
     *            The PICA field at whose position the new field should be inserted.
     * @param newField
     *            The PICA field to be inserted.
     * @return the PICA field which was inserted.
     */
    public PicaField insertField(PicaField fieldAfter, PicaField newField) {

        // When fieldAfter is absent or null, getKey throws and the field is appended instead.
        try {
            // get the position where the newField should be inserted
            int newIndex = this.fields.indexOf(getKey(fieldAfter));
            // The new field takes the index of fieldAfter, so it ends up in front of it.
            this.insertField(newIndex, newField);

        } catch (NoSuchElementException e) {
            // if fieldAfter does not exist, just add the field at the end
            this.addField(newField);
        }
        return newField;

    }


    /**
     * Inserts a new PICA field at the right position in the PICA Record corresponding to its name.
     * 
     * @param field
     *            The PICA field which should be added
     */
    public PicaField insertField(PicaField field) {

        boolean wasInserted = false;
        // find position of field we want to insert
        for (int i = 0; i < this.fields.size(); i++) {

            // get name of the field in PicaRecord
            String existingField = ((PicaField) this.fields.getValue(i)).getName();

            // compare PicaRecord field whith the new field
            // continue if the existing field is less
            // insert and stop if the our intended field is greater than the existing field
            if (existingField.compareToIgnoreCase(field.getName()) > 0) {
                // Compares the names, ignoring case; the field goes after the fields of its name and
                // before the first field whose name sorts above it.
                this.insertField(i, field);
                wasInserted = true;
                break;
            }
        }
        // is the field was not inserted yet, add it at the end
        if (!wasInserted) {
            this.addField(field);
        }
        return field;
    }


    /**
     * Inserts all given fields in the PICA Record and takes the right positions of the fields.
     * 
     * @param fields
     *            The fields which should be added
     */
    public void insertFields(List<PicaField> fields) {
        for (PicaField picaField : fields) {
            this.insertField(picaField);
        }
    }


    /**
     * Adds a new PICA field with the given PICA code and an occurence to the PICA record.
     * 
     * @param fieldName
     *            The PICA field name.
     * @param occurence
     *            The occurence.
     * 
     * @return The new PICA field.
     */
    public PicaField addNewField(String fieldName, int occurence) {
        PicaField field = new PicaField(fieldName, occurence);
        addField(field);

        return field;
    }


    public PicaField addNewSubfield(String fieldName, String subfieldCode, String content) {
        return addNewSubfield(fieldName, 0, subfieldCode, content);
    }


    public PicaField addNewSubfield(String fieldName, int occurence, String subfieldCode, String content) {
        // All keys with this name and occurrence are taken; the subfield joins the last one in
        // sorted order, and a field is made only if none exists.
        Collection<PicaField> fields = selectFields(fieldName, occurence);
        PicaField field = null;

        // use the last field
        if ((fields != null) && (fields.size() >= 1)) {
            for (PicaField f : fields) {
                field = f;
            }
        } else {
            field = this.addNewField(fieldName, occurence);
        }

        field.addNewSubfield(subfieldCode, content);

        return field;
    }


    /**
     * Gets all fields in the PICA record.
     * 
     * @return A collection of fields.
     */
    public List<PicaField> getFields() {
        // A live list view of the map, not a copy.
        return this.fields.valueList();
    }


    public void setFields(Collection<PicaField> fields) {
        this.sortedFields.clear();
        this.fields.clear();

        for (PicaField field : fields) {
            this.addField(field);
        }
    }


    public void deleteFields(String fieldName, String subfieldName) {
        // if fieldName does not contain an occurence number, then every field matching fieldName has to
        // checked; so every occurence has to be deleted, if it contains the given subfield-name
        if (fieldName.length() > 3) {
            Collection<PicaField> fields = selectFields(fieldName);
            List<PicaField> fieldsToBeDeleted = new ArrayList<>();
            for (PicaField picaField : fields) {
                List<String> subfieldsList = picaField.selectContents(subfieldName);
                if ((subfieldsList != null) && (subfieldsList.size() > 0)) {
                    fieldsToBeDeleted.add(picaField);
                }
            }
            // delete fields outside of the loop, otherwise iterators get damaged
            this.sortedFields.values().removeAll(fieldsToBeDeleted);
            this.fields.valueList().removeAll(fieldsToBeDeleted);
        }
    }


    /**
     * deletes a field from the PicaRecord and the sortedFields map
     * 
     * @param fieldToBeDeleted
     *            The field which should be deleted.
     */
    public void deleteField(PicaField fieldToBeDeleted) {
        if (fieldToBeDeleted != null) {
            this.sortedFields.values().remove(fieldToBeDeleted);
            this.fields.valueList().remove(fieldToBeDeleted);
        }
    }


    /**
     * Deletes all Fields of the given type.
     * 
     * @param fieldName
     *            The name of the field, which should be deleted.
     */
    public void deleteAllFields(String fieldName) {
        // if fieldName does not contain an occurence number, then every field matching fieldName has to
        // be deleted, it regardless of the occurence of that field
        if (fieldName.length() > 3) {
            Collection<PicaField> fields = selectFields(fieldName);
            List<PicaField> fieldsToBeDeleted = new ArrayList<>(fields);
            // delete fields outside of the loop, otherwise iterators get damaged
            this.sortedFields.values().removeAll(fieldsToBeDeleted);
            this.fields.valueList().removeAll(fieldsToBeDeleted);
        }

    }


    /**
     * Replaces all occurrences of the field with the given field or adds the field to the record if
     * no such field exists
     * 
     * @param field
     *            The field, which should be used to replace all occurences
     */
    public void replaceAllFields(PicaField field) {
        this.deleteAllFields(field.getName());
        this.addField(field);
    }


    /**
     * Replaces all fields with the same structure as the given field with the given field, which is inserted at the
     * right position corresponding to its name. If no such field exists, nothing is changed.
     * 
     * @param field
     *            The field which should replace all fields with the same structure
     */
    public void replaceFields(PicaField field) {
        // Only fields with this name and matching structure are removed. If none match, the given
        // field is not inserted.
        if (field.getName().length() > 3) {
            List<PicaField> fieldsToBeDeleted = new ArrayList<>();
            // get fields with the same name, skip the others in order to gain performance
            Collection<PicaField> picaFieldsWithGivenFieldName = this.selectFields(field.getName());
            for (PicaField picaFieldOfRecord : picaFieldsWithGivenFieldName) {
                // collect fields of the same structure as the given field
                if (picaFieldOfRecord.isStructurallyEqual(field)) {
                    fieldsToBeDeleted.add(picaFieldOfRecord);
                }
            }
            if (fieldsToBeDeleted.size() > 0) {

                // delete fields outside of the loop, otherwise iterators get damaged
                this.sortedFields.values().removeAll(fieldsToBeDeleted);
                this.fields.valueList().removeAll(fieldsToBeDeleted);
                this.insertField(field);
            }
        }
    }


    /**
     * Replaces all Fields with the same structure as the first field of the given list with the fields of the list,
     * which are inserted at the right position corresponding to their names. If no such field exists, nothing is
     * changed.
     * 
     * @param fields
     *            The list of all replacing fields
     */
    public void replaceFields(List<PicaField> fields) {
        // check whether all the fields of the list have the same structure
        if (PicaRecordUtils.haveSameFieldStructure(fields)) {
            PicaField firstField = fields.get(0);

            if (firstField.getName().length() > 3) {
                List<PicaField> fieldsToBeDeleted = new ArrayList<>();
                // get fields with the same name, skip the others in order to gain performance
                Collection<PicaField> picaFieldsWithGivenFieldName = this.selectFields(firstField.getName());
                for (PicaField picaFieldOfRecord : picaFieldsWithGivenFieldName) {
                    // collect fields of the same structure as the given field
                    if (picaFieldOfRecord.isStructurallyEqual(firstField)) {
                        fieldsToBeDeleted.add(picaFieldOfRecord);
                    }
                }
                if (fieldsToBeDeleted.size() > 0) {

                    // delete fields outside of the loop, otherwise iterators get damaged
                    this.sortedFields.values().removeAll(fieldsToBeDeleted);
                    this.fields.valueList().removeAll(fieldsToBeDeleted);
                    this.insertFields(fields);
                }
            }
        }
    }


    /**
     * Selects the first field with the given PICA code.
     * 
     * @param fieldName
     *            The PICA field name.
     * 
     * @return The selected PICA field.
     */
    public PicaField selectField(String fieldName) {
        Collection<PicaField> fields = selectFields(fieldName);
        PicaField ret;

        if ((fields != null) && (fields.size() >= 1)) {
            ret = fields.iterator().next();
        } else {
            ret = null;
        }

        return ret;
    }


    /**
     * Selects the field with the given PICA code and the occurrence.
     * 
     * @param fieldName
     *            The PICA field code.
     * @param occurence
     *            The occurrence.
     * 
     * @return The selected PICA field.
     */
    public PicaField selectField(String fieldName, int occurence) {
        // Only the first field with exactly this name and occurrence (count 0) is returned;
        // otherwise null.
        return (PicaField) this.fields.get(fieldName + "/" + this.occurenceFormat.format(occurence) + "#0");
    }


    /**
     * Selects all field with the given PICA code.
     * 
     * @param fieldName
     *            The PICA field code.
     * 
     * @return A collection of the selected PICA fields.
     */
    public List<PicaField> selectFields(String fieldName) {

        // The bounds pick every key that starts with fieldName. A bare name like "002@" therefore
        // also picks all of its occurrences, in comparator order.
        Map<String, PicaField> subMap = this.sortedFields.subMap(fieldName + '\0', fieldName + '\uffff');
        return new LinkedList<>(subMap.values());
    }


    /**
     * Selects the fields with the given PICA code and the occurrence.
     * 
     * @param fieldName
     *            The PICA field code.
     * @param occurence
     *            The occurrence.
     * 
     * @return The selected PICA fields.
     */
    public List<PicaField> selectFields(String fieldName, int occurence) {

        // Adds the two-digit occurrence to the prefix, so 1 looks for keys that start with
        // "name/01".
        return selectFields(fieldName + "/" + this.occurenceFormat.format(occurence));
    }


    /**
     * Selects the content of a subfield of the first field with the given PICA code.
     * 
     * @param fieldCode
     *            The PICA field name.
     * @param subfieldCode
     *            The PICA subfield code.
     * 
     * @return The content of the subfield.
     */
    public String selectContent(String fieldCode, String subfieldCode) {
        PicaField field = selectField(fieldCode);
        if (field != null) {
            return field.selectContent(subfieldCode);
        }

        return null;
    }


    /**
     * Selects the content of a subfield of the field with the given PICA code and the occurrence.
     * 
     * @param fieldCode
     *            The PICA field name.
     * @param occurence
     *            The occurrence.
     * @param subfieldCode
     *            The PICA subfield code.
     * 
     * @return The content of the subfield.
     */
    public String selectContent(String fieldCode, int occurence, String subfieldCode) {

        PicaField orginalField = selectField(fieldCode, occurence);
        if (orginalField != null) {
            return orginalField.selectContent(subfieldCode);
        }
        return null;
    }


    /**
     * Selects all subfields of the first field with the given PICA code.
     * 
     * @param fieldName
     *            The PICA field name.
     * 
     * @return A collection of the selected PICA subfields.
     */
    public List<PicaSubfield> selectSubfields(String fieldName) {
        PicaField field = selectField(fieldName);
        if (field != null) {
            return field.getSubfields();
        }

        return Collections.emptyList();
    }


    /**
     * Selects all subfields of the first field with the given PICA code as a collection.
     * 
     * @param fieldName
     *            The PICA field name.
     * @param subfieldCode
     *            The PICA subfield code.
     * 
     * @return A collection of the selected PICA subfields.
     */
    public List<PicaSubfield> selectSubfields(String fieldName, String subfieldCode) {
        PicaField orginalField = selectField(fieldName);
        if (orginalField != null) {
            return orginalField.selectSubfields(subfieldCode);
        }

        return Collections.emptyList();
    }


    /**
     * The query is "field sub[a-b]". Single digits give the range: "002@ 0[0-2]" returns
     * characters 0 to 1, and "[3]" returns one character. Short content gives null.
     */
    public String selectContent(String query) {
        String ret = null;
        int codeStart = query.indexOf(" ");
        int posStart = query.indexOf("[");

        if (codeStart != -1) {
            String fieldCode = query.substring(0, codeStart);
            String subfieldCode = query.substring(codeStart + 1, codeStart + 2);

            if ((posStart != -1) && (query.length() > posStart + 1)) {
                int startPos = Character.getNumericValue(query.charAt(posStart + 1));
                int endPos;
                String fieldContent = selectContent(fieldCode, subfieldCode);

                if (query.length() <= posStart + 3) {
                    endPos = startPos + 1;
                } else {
                    endPos = Character.getNumericValue(query.charAt(posStart + 3));
                }

                if (fieldContent != null && fieldContent.length() >= endPos) {
                    // Positions are single digits, read one character after "[" and three after
                    // "[" (past the separator).
                    ret = selectContent(fieldCode, subfieldCode).substring(startPos, endPos);
                }
            } else {
                ret = selectContent(fieldCode, subfieldCode);
            }
        }

        return ret;
    }


    /**
     * With no space it returns the field list. Otherwise it returns a String cut from the content
     * or a list of subfields; it does not check for missing content.
     */
    public Object select(String query) {
        Object ret = null;
        int codeStart = query.indexOf(" ");
        int posStart = query.indexOf("[");

        if (codeStart == -1) {
            ret = selectFields(query);
        } else {
            String fieldCode = query.substring(0, codeStart);
            String subfieldCode = query.substring(codeStart + 1, codeStart + 2);

            if ((posStart != -1) && (query.length() > posStart + 1)) {
                int startPos = Character.getNumericValue(query.charAt(posStart + 1));
                int endPos;

                if (query.length() <= posStart + 3) {
                    ret = "" + selectContent(fieldCode, subfieldCode).charAt(startPos);
                } else {
                    endPos = Character.getNumericValue(query.charAt(posStart + 3));
                    ret = selectContent(fieldCode, subfieldCode).substring(startPos, endPos);
                }
            } else {
                ret = selectSubfields(fieldCode, subfieldCode);
            }
        }

        return ret;
    }


    @Override
    public String toString() {
        return toPicaPlusString();
    }


    public String toString(Normalizer.Form form) {
        return Normalizer.normalize(toPicaPlusString(), form);
    }


    public boolean isSet(String fieldCode, String subfieldCode) {
        return (this.selectContent(fieldCode, subfieldCode) != null);
    }


    public boolean isNotSet(String fieldCode, String subfieldCode) {
        return !this.isSet(fieldCode, subfieldCode);
    }


    public boolean isEmpty() {
        return this.fields.size() == 0;
    }


    /**
     * @return the holdingRecords
     */
    public List<PicaRecord> getHoldingRecords() {
        return this.holdingRecords;
    }


    /**
     * @param holdingRecord
     *            the holding record to add
     */
    public void addHoldingRecord(PicaRecord holdingRecord) {
        this.holdingRecords.add(holdingRecord);
    }


    public void addAllFields(PicaRecord record) {
        for (PicaField picaField : record.getFields()) {
            this.addField(picaField);
        }
    }


    /**
     * Utility method for calculating catalog id
     * 
     * @param r picarecord
     * @return catalog id
     */
    public static String getCatalogId(PicaRecord r) {
        // Picks a catalog id from the first character or two of 002@ $0. A record without that
        // subfield throws NullPointerException.
        final String field002at_0 = r.selectContent("002@", "0");

        if (field002at_0.substring(0, 1).equals("T")) {
            if (field002at_0.substring(1, 2).matches("s")) {
                return "swd";
            } else if (field002at_0.substring(1, 2).matches("b")) {
                return "gkd";
            } else if (field002at_0.substring(1, 2).matches("[npl]")) {
                return "pnd";
            }
        }

        // "Gaxh", or a code starting with "g", falls through to "dnb.dma.htt".
        if (field002at_0.substring(0, 1).matches("[MG]") &&
                !field002at_0.equals("Gaxh") && !field002at_0.substring(0, 1).matches("g")) {
            return "dnb.dma";
        } else if (field002at_0.substring(0, 1).matches("[QHDLV]")) {
            return "dnb.dea";
        } else if (!field002at_0.equals("Gaxh") && !field002at_0.substring(0, 1).matches("g")) {
            return "dnb";
        } else {
            return "dnb.dma.htt";
        }
    }


    /**
     * Gets the bytes of the PicaRecord. As charset default charset of JVM is used.
     * 
     * @return byte representation of PicaRecord
     * @throws PicaRecordException
     *             if an error occurs
     */
    public byte[] toBytes() throws PicaRecordException {
        return toBytes(Charset.defaultCharset());
    }


    /**
     * Gets the bytes of the PicaRecord in the given charset.
     * 
     * @param charset
     *            the charset to use
     * @return byte representation of PicaRecord
     * @throws PicaRecordException
     *             if an error occurs
     */
    public byte[] toBytes(Charset charset) throws PicaRecordException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            PicaWriter writer = new PicaWriter(charset);
            // The shared writer turns this record into bytes, so the byte form matches what it
            // writes for any record.
            writer.write(Arrays.asList(this), out);
        } catch (IOException e) {
            throw new PicaRecordException(e);
        }
        return out.toByteArray();
    }


    private String toPicaPlusString() {
        StringBuilder ret = new StringBuilder();

        // delegate to PicaField.toString()
        for (PicaField field : getFields()) {
            ret.append(field.toString());
        }

        // separate by GS (0x1D)
        ret.append((char) 0x1d);

        return ret.toString();
    }


    private String getFieldHeader(String name, int occurence) {
        if (occurence == 0) {
            return name;
        }
        return name + "/" + this.occurenceFormat.format(occurence);
    }


    private String getNewKey(String fieldname, int occurence) {
        String key = fieldname + "/" + this.occurenceFormat.format(occurence);
        int count = 0;

        // Count starts at 0; with "x/00#0" taken, the next key is "x/00#1".
        while (this.fields.containsKey(key + "#" + count)) {
            count++;
        }

        return key + "#" + count;
    }


    /**
     * The field goes in at the given index, pushing back the field that was there. The key gets
     * the next free count for its name and occurrence.
     */
    private PicaField insertField(int index, PicaField picaField) {
        String key = getNewKey(picaField.getName(), picaField.getOccurence());
        this.fields.put(index, key, picaField);
        this.sortedFields.put(key, picaField);
        return picaField;
    }

}
