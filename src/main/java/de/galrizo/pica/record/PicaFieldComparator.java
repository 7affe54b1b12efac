/*
 * Orders map keys of the form prefix, separator, count, such as "a#0" or "002@/00#1", so that
 * entries of one prefix sort by their numeric count.
 */
package de.galrizo.pica.record;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class PicaFieldComparator implements Comparator<String> {


    private static final char COUNT_SEPARATOR = '#';

    private final char countSeparator;


    public PicaFieldComparator() {
        this(PicaFieldComparator.COUNT_SEPARATOR);
    }


    public PicaFieldComparator(char countSeparator) {
        this.countSeparator = countSeparator;
    }


    @Override
    public int compare(String field1, String field2) {
        String[] splittedObjectOne = StringUtils.split(field1, this.countSeparator);
        String[] splittedObjectTwo = StringUtils.split(field2, this.countSeparator);

        if (!splittedObjectOne[0].equals(splittedObjectTwo[0])) {
            return field1.compareTo(field2);
        } else {
            // Prefixes match, so the counts decide numerically: "a#2" against "a#10" compares 2
            // with 10 and comes first, where a plain string comparison would put "a#10" first.
            return Integer.decode(splittedObjectOne[1]).compareTo(Integer.decode(splittedObjectTwo[1]));
        }
    }


}
