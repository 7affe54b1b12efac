package de.galrizo.pica.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import de.galrizo.pica.record.PicaRecord;

/**
 * Writes PICA records in their PICA+ form (each field ended by RS 0x1E, each record by GS 0x1D),
 * encoded in one charset.
 */
public class PicaWriter {

    private final Charset charset;


    /**
     * @param charset
     *            The charset the records are encoded in.
     */
    public PicaWriter(Charset charset) {
        this.charset = charset;
    }


    /**
     * Writes the records in list order, each as its <code>toString()</code> gives it.
     * 
     * @param records
     *            The records to write.
     * @param out
     *            The stream to write to; it is neither flushed nor closed.
     * @throws IOException
     *             if the stream cannot be written
     */
    public void write(List<PicaRecord> records, OutputStream out) throws IOException {
        for (PicaRecord record : records) {
            // No separator is written between records because each record's text already ends with
            // GS 0x1D. Records follow each other directly in the stream.
            out.write(record.toString().getBytes(this.charset));
        }
    }

}
