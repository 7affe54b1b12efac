/*
 * Checked exception for record failures; PicaRecord.toBytes wraps the writer's IOException in it
 * through the cause constructor, so callers must catch or declare it.
 */
package de.galrizo.pica.record;

public class PicaRecordException extends Exception {

    /**
     * Unique SerialVersionUID.
     */
    private static final long serialVersionUID = -3941301543168644477L;


    public PicaRecordException() {
        super();
    }


    public PicaRecordException(String message) {
        super(message);
    }


    public PicaRecordException(Throwable cause) {
        super(cause);
    }


    public PicaRecordException(String message, Throwable cause) {
        super(message, cause);
    }

}
