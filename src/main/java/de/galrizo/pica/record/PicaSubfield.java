package de.galrizo.pica.record;

import java.text.Normalizer;

/**
 * This class represents an PICA+ Subfield.
 * 
 */
public class PicaSubfield {

    /** Subfield id. */
    private String subfieldId;

    /** Subfield code. */
    private final String code;
    
    /** Subfield content. */
    private String content;
    
    /**
     * Get subfieldId.
     * 
     * @return the subfieldId
     */
    public String getSubfieldId() {
        return subfieldId;
    }
    
    /**
     * Set subfieldId.
     * 
     * @param subfieldId the subfieldId to set
     */
    public void setSubfieldId(String subfieldId) {
        this.subfieldId = subfieldId;
    }

    /**
     * Constructor.
     * 
     * @param subfieldCode code of the subfield.
     */
    public PicaSubfield(String subfieldCode) {
        this.code = subfieldCode;
    }
    
    /**
     * Constructor.
     * 
     * @param subfieldCode code of the subfield.
     * @param subfieldContent content of the subfield.
     */
    public PicaSubfield(String subfieldCode, String subfieldContent) {
        this(subfieldCode);
        setContent(subfieldContent);
    }
    
    /**
     * Get code.
     * 
     * @return the code
     */
    public String getCode() {
        return this.code;
    }
    
    /**
     * Get content.
     * 
     * @return the content
     */
    public String getContent() {
        return this.content;
    }

    /**
     * Set content.
     * 
     * @param content the content to set
     */
    public void setContent(String content) {
        // Line breaks become spaces so that line-feed-separated output keeps one field per line;
        // null content throws here.
        this.content = content.replaceAll("\r", " ").replaceAll("\n", " ");
    }

    @Override
    public String toString() {
        return toPicaPlusString(); 
    }
    
    /**
     * The normalized subfield in PICA+ format.
     * 
     * @see PicaSubfield#toPicaPlusString()
     * 
     * @param form the form in which you want the string represented whether NFC, NFD, NFKC, NFKD.
     * @return the representation of the normalized subfield.
     */
    public String toString(Normalizer.Form form) {
        // Normalization covers the whole output, including the subfield marker and code.
        return Normalizer.normalize(toPicaPlusString(), form);
    }

    /**
     * Generates a string representing the PICA+ native format:
     * the subfield start marker 0x1f, followed by the code and the content.
     * 
     * @return a string representing in PICA+ format.
     */
    private String toPicaPlusString() {
        // The content is read through getContent, so a subfield created without content prints
        // "null".
        return '\u001f' + getCode() + getContent();
    }

}
