package de.galrizo.pica.record;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * The type <code>PicaField</code> represents a PICA field (i.e. "002@").
 */
public class PicaField {

    /**
     * Shared by every field; NumberFormat is not thread-safe, so formatting occurrences from
     * several threads at once may garble output.
     */
    public static final NumberFormat OCCURENCE_FORMAT = NumberFormat.getIntegerInstance();

    static {
        // Min and max of two pads 3 to "03" and keeps only the low two digits of larger values, so
        // 123 prints as "23".
        OCCURENCE_FORMAT.setMinimumIntegerDigits(2);
        OCCURENCE_FORMAT.setMaximumIntegerDigits(2);
    }

    private final String name;

    private final int occurence;
    /**
     * Keyed by "code#n", so all subfields with one code sort together; selectSubfields relies on
     * this to read a range.
     */
    private Map<String, PicaSubfield> sortedSubfields = new TreeMap<String, PicaSubfield>(new PicaFieldComparator());
    /**
     * Same subfields and keys as sortedSubfields but in insertion order; every mutation must
     * update both maps.
     */
    private ListOrderedMap subfields = new ListOrderedMap();


    public PicaField(String name) {
        this(name, 0);
    }


    public PicaField(String name, int occurence) {
        this.name = name;
        this.occurence = occurence;
    }


    public String getName() {
        return this.name;
    }


    /**
     * Returns the first free "code#n" counting from 0, e.g. with "a#0" and "a#1" taken it gives
     * "a#2". Gaps left by removals are reused.
     */
    private String getNewKey(String subfieldCode) {
        int count = -1;

        while (this.subfields.containsKey(subfieldCode + "#" + (++count))) {
            // do nothing
        }

        return (subfieldCode + "#" + count);
    }


    /**
     * Overwrites the subfield's id, so an id it carried from another field is lost.
     */
    public PicaSubfield addSubfield(PicaSubfield subfield) {
        subfield.setSubfieldId(getNewKey(subfield.getCode()));
        this.sortedSubfields.put(subfield.getSubfieldId(), subfield);
        this.subfields.put(subfield.getSubfieldId(), subfield);

        return subfield;
    }


    public PicaSubfield addNewSubfield(String subfieldCode, String content) {
        return addSubfield(new PicaSubfield(subfieldCode, content));
    }


    /**
     * Returns a copy in insertion order; changes to the list never reach the field.
     */
    public List<PicaSubfield> getSubfields() {
        return Collections.unmodifiableList(new ArrayList<PicaSubfield>(this.subfields.values()));
    }


    /**
     * Each subfield gets a fresh id from 0, so ids are renumbered by position within each code.
     */
    public void setSubfields(Collection<PicaSubfield> subfields) {
        this.sortedSubfields.clear();
        this.subfields.clear();

        for (PicaSubfield subfield : subfields) {
            this.addSubfield(subfield);
        }
    }

    /**
     * The new subfield goes in at the index of subfieldAfter, so it lands before it and pushes it
     * back one place. A null subfieldAfter appends.
     */
    public PicaSubfield insertSubfield(PicaSubfield subfieldAfter, PicaSubfield newSubfield) {
        if (subfieldAfter != null) {
              newSubfield.setSubfieldId(getNewKey(newSubfield.getCode()));
        int index = this.subfields.indexOf(subfieldAfter.getSubfieldId());
        this.subfields.put(index, newSubfield.getSubfieldId(), newSubfield);
        this.sortedSubfields.put(newSubfield.getSubfieldId(), newSubfield);
        } else {
            this.addSubfield(newSubfield);
        }

        return newSubfield;
    }

    /**
     * The new subfield takes the old one's id and position; a null newSubfield leaves the field
     * unchanged.
     */
    public void overwriteSubfield(PicaSubfield oldSubfield, PicaSubfield newSubfield) {
        if (newSubfield != null) {
            newSubfield.setSubfieldId(oldSubfield.getSubfieldId());
            int index = this.subfields.indexOf(oldSubfield.getSubfieldId());
            this.subfields.put(index, newSubfield.getSubfieldId(), newSubfield);
            this.sortedSubfields.put(newSubfield.getSubfieldId(), newSubfield);
        }
    }


    public int getOccurence() {
        return this.occurence;
    }


    /**
     * Only the first subfield with this code, the one keyed "code#0", is read.
     */
    public String selectContent(String subfieldCode) {
        String ret = null;

        PicaSubfield subfield = (PicaSubfield) this.subfields.get(subfieldCode + "#0");
        if (subfield == null) {
            ret = null;
        } else {
            ret = subfield.getContent();
        }

        return ret;
    }


    /**
     * Empty result is a shared immutable list; a non-empty one is a fresh mutable list in key
     * order.
     */
    public List<String> selectContents(String subfieldCode) {
        List<String> ret = Collections.emptyList();

        Collection<PicaSubfield> subfields = selectSubfields(subfieldCode);

        if ((subfields != null) && (subfields.size() > 0)) {
            ret = new ArrayList<String>(subfields.size());
            for (PicaSubfield subfield : subfields) {
                ret.add(subfield.getContent());
            }
        }

        return ret;
    }


    /**
     * The bounds catch every key that starts with the code and has one more character after it,
     * such as "a#0". Keys of one code sort by their count, so "a#2" comes before "a#10".
     */
    public List<PicaSubfield> selectSubfields(String subfieldCode) {
        Map<String, PicaSubfield> subMap = ((TreeMap<String, PicaSubfield>) this.sortedSubfields)
                .subMap(subfieldCode + '\0', subfieldCode + '\uffff');
        return Collections.unmodifiableList(new LinkedList<PicaSubfield>(subMap.values()));
    }


    @Override
    public String toString() {
        return toPicaPlusString();
    }


    public String toString(Normalizer.Form form) {
        return Normalizer.normalize(toPicaPlusString(), form);
    }


    /**
     * Checks if the field has a subfield with the given subfield code.
     * 
     * @param subfieldCode
     *            The subfield code.
     * 
     * @return Returns true if the field has the subfield, otherwise false.
     */
    public boolean hasSubfield(String subfieldCode) {
        return (selectContent(subfieldCode) != null);
    }


    /**
     * Checks if this field is structural equal with the given field. Two fields are structural equal if they have:
     * <ul>
     * <li>1. The same name,</li>
     * <li>2. The same occurrence,</li>
     * <li>3. The same number of subfields, and</li>
     * <li>4. The same subfields.</li>
     * </ul>
     * 
     * @param picaField
     *            The field which should be compared
     * 
     * @return Returns true if the field is structural equal to the given field
     */
    public boolean isStructurallyEqual(PicaField picaField) {
        // Only subfield ids are compared, position by position; subfield content is never looked
        // at.
        boolean isStructurallyEqual = true;
        // fields are not structurally equal if they have different names
        if (!this.getName().equals(picaField.getName())) {
            return false;
        }

        // fields are not structurally equal if they have different occurrence numbers
        if (this.getOccurence() != picaField.getOccurence()) {
            return false;
        }

        // fields are not structurally equal if they have different number of subfields
        if (this.getSubfields().size() != picaField.getSubfields().size()) {
            return false;
        }

        // fields are not structurally equal if they have different subfields
        for (int i = 0; i < this.getSubfields().size(); i++) {

            PicaSubfield picaSubfield = this.getSubfields().get(i);
            PicaSubfield subfieldOfGivenField = picaField.getSubfields().get(i);
            if (!picaSubfield.getSubfieldId().equals(subfieldOfGivenField.getSubfieldId())) {
                isStructurallyEqual = false;
            }
        }
        return isStructurallyEqual;
    }


    private String toPicaPlusString() {
        StringBuilder ret = new StringBuilder();

        ret.append(getName());

        // Occurrence 0 writes no "/nn" suffix; any other writes two digits, e.g. 1 gives
        // "002@/01".
        if (getOccurence() > 0) {
            ret.append('/' + PicaField.OCCURENCE_FORMAT.format(getOccurence()));
        }

        ret.append(' ');

        for (PicaSubfield subfield : getSubfields()) {
            ret.append(subfield.toString());
        }

        // terminate the field by RS (0x1E)
        ret.append((char) 0x1e);

        return ret.toString();
    }


}
