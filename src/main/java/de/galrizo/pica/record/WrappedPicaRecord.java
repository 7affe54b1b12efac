package de.galrizo.pica.record;

/**
 * This class wraps PICA Record.
 * 
 */
public class WrappedPicaRecord {

    private PicaRecord picaRecord;

    private boolean urnSelfGenerated = false;

    private String transferUrl = null;

    /**
     * Gets wrapped PICA Record.
     * 
     * @return the wrapped PICA Record.
     */
    public PicaRecord getPicaRecord() {
        return picaRecord;
    }

    /**
     * Sets wrapped PICA Record.
     * 
     * @param picaRecord the wrapped PICA Record
     */
    public void setPicaRecord(PicaRecord picaRecord) {
        this.picaRecord = picaRecord;
        // The transfer URL is taken from 888@$a only when present; otherwise any earlier value is
        // kept.
        PicaField transferUrlField = this.picaRecord.selectField("888@");
        if (transferUrlField != null && transferUrlField.selectContent("a") != null) {
            this.transferUrl = transferUrlField.selectContent("a");
        }
    }

    /**
     * Set an URN in the PICA Record properly.
     * 
     * @param urn the URN
     */
    public void setUrn(String urn) {

        // An existing non-empty 004U$0 is overwritten in place; an empty or missing $0 gets a new
        // subfield added.
        if (this.picaRecord.selectField("004U") == null) {
            this.picaRecord.addNewField("004U").addNewSubfield("0", urn);
        } else if (this.picaRecord.selectField("004U").selectContent("0") == null
                || this.picaRecord.selectField("004U").selectContent("0").length() == 0) {
            this.picaRecord.selectField("004U").addNewSubfield("0", urn);
        } else {
            // Only the first $0 is replaced; further $0 subfields remain.
            this.picaRecord.selectField("004U").selectSubfields("0").get(0).setContent(urn);
        }
    }

    /**
     * Get URN from PICA Record.
     * 
     * @return URN
     */
    public String getUrn() {
        PicaField urnField = this.picaRecord.selectField("004U");

        if (urnField != null && urnField.selectContent("0") != null) {
            return urnField.selectContent("0");
        }

        return null;
    }

    /**
     * Get DOI from PICA Record.
     * 
     * @return DOI
     */
    public String getDoi() {
        PicaField doiField = this.picaRecord.selectField("004P");

        if (doiField != null && doiField.selectContent("0") != null) {
            return doiField.selectContent("0");
        }

        return null;
    }

    /**
     * Get LocalId from PICA Record.
     * 
     * @return localId
     */
    public String getLocalId() {
        PicaField localIdField = this.picaRecord.selectField("006V");

        if (localIdField != null && localIdField.selectContent("0") != null) {
            return localIdField.selectContent("0");
        }

        return null;
    }


    /**
     * Get HANDLE from PICA Record.
     * 
     * @return handle
     */
    public String getHandle() {
        PicaField handleField = this.picaRecord.selectField("004R");

        if (handleField != null && handleField.selectContent("0") != null) {
            return handleField.selectContent("0");
        }

        return null;
    }

    /**
     * Get ISBN from PICA Record.
     * 
     * @return ISBN
     */
    public String getIsbn() {
        PicaField isbnField = this.picaRecord.selectField("004A");

        if (isbnField != null && isbnField.selectContent("0") != null) {
            return isbnField.selectContent("0");
        }

        return null;
    }

    /**
     * Get IDN from PICA Record.
     * 
     * @return IDN
     */
    public String getIdn() {
        PicaField field003at = this.picaRecord.selectField("003@");

        if (field003at != null) {
            return field003at.selectContent("0");
        }

        return null;
    }

    /**
     * Get ZDB_ID (field 006Z) from PICA Record.
     * 
     * @return ZDB_ID
     */
    public String getZdbId() {
        PicaField field006Z = this.picaRecord.selectField("006Z");

        if (field006Z != null) {
            return field006Z.selectContent("0");
        }

        return null;
    }

    /**
     * Get ISSN from PICA Record.
     * 
     * @return ISSN
     */
    public String getIssn() {
        PicaField issnField = this.picaRecord.selectField("005A");

        if (issnField != null && issnField.selectContent("0") != null) {
            return issnField.selectContent("0");
        }

        return null;
    }

    /**
     * Get GND ID from PICA Record.
     * 
     * @return GND ID
     */
    public String getGndId() {
        String field002at_0 = this.picaRecord.selectContent("002@", "0");

        // Throws when 002@$0 is missing or empty; the GND ID is only read for records whose code
        // starts with 'T'.
        if (field002at_0.substring(0, 1).equals("T")) {

            PicaField field007K = this.picaRecord.selectField("007K");

            if (field007K != null) {
                return field007K.selectContent("0");
            }
        }

        return null;
    }

    /**
     * Get the URL to the publication from PICA Record.
     * 
     * @return URL
     */
    public String getPublicatonUrl() {
        PicaField urlField = this.picaRecord.selectField("009Q");

        if (urlField != null && urlField.selectContent("u") != null) {
            return urlField.selectContent("u");
        }

        return null;
    }

    /**
     * Get main title from PICA Record.
     * 
     * @return main title
     */
    public String getMainTitle() {
        PicaField titleField = this.picaRecord.selectField("021A");

        if (titleField != null && titleField.selectContent("a") != null) {
            return titleField.selectContent("a");
        }

        return null;
    }

    /**
     * Returns true if an unsaved URN is stored in the wrapped PICA Record.
     * 
     * @return state
     */
    public boolean isUrnSelfGenerated() {
        return urnSelfGenerated;
    }

    /**
     * Sets the state for unsaved URN.
     * 
     * @param urnSelfGenerated the state to be set
     */
    public void setUrnSelfGenerated(boolean urnSelfGenerated) {
        this.urnSelfGenerated = urnSelfGenerated;
    }

    /**
     * Gets URL for online transfer.
     * 
     * @return URL for transfer
     */
    public String getTransferUrl() {
        return transferUrl;
    }

    /**
     * Sets URL for online transfer.
     * 
     * @param transferUrl URL to be set for transfer
     */
    public void setTransferUrl(String transferUrl) {
        this.transferUrl = transferUrl;
    }
}
