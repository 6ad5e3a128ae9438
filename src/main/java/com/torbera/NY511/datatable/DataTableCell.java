/*
 * Represents one cell of a table row: a text value, a tag, and an image index that points into the
 * owning DataTable's image list. An index of -1 means the cell has no image. Equality and hashing
 * cover all three fields.
 */
package com.torbera.NY511.datatable;

/**
 * This class represents a single element in a DataTableRow.
 */
public class DataTableCell {
    private String ddfTag;
    /**
     * -1 means the cell is a text cell; a value of 0 or more is the position of its image in the
     * owning table.
     */
    private int imageIndex;
    private String value;

    /**
     * Only the image index is set here; the tag and the value stay null until the setters are
     * called.
     */
    public DataTableCell() {
        this.imageIndex = -1;
    }

    public DataTableCell(String ddfTag, String value, int imageIndex) {
        this.ddfTag = ddfTag;
        this.value = value;
        this.imageIndex = imageIndex;
    }

    /**
     * Make a deep copy of this DataTableCell.  Note that we can copy
     * the value, as-is, because Java Strings are immutable.
     * @return A deep copy of this DataTableCell
     */
    public DataTableCell deepCopy(){
        DataTableCell result = new DataTableCell(this.ddfTag,
                                                 this.value,
                                                 this.imageIndex);
        return result;
    }

    public String getDdfTag() {
        return ddfTag;
    }

    public void setDDFTag(String ddfTag){
        this.ddfTag = ddfTag;
    }

    public String getValue(){
        return this.value;
    }

    public void setValue(String aValue){
        this.value = aValue;
    }

    public int getImageIndex(){
        return this.imageIndex;
    }

    public void setImageIndex(int imageIndex){
        this.imageIndex = imageIndex;
    }

    @Override
    public String toString(){
        // Shows the image index when there is one; otherwise shows the value, which can be null.
        return this.imageIndex > -1 ? "imageIndex(" + this.imageIndex + ")" : this.value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ddfTag == null) ? 0 : ddfTag.hashCode());
        result = prime * result + imageIndex;
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    /**
     * The tag is checked first. The image index and the value must then both match, with two null
     * values counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean returnVal = true;

        if (this == obj)
            returnVal = true;
        else if (obj == null)
            returnVal = false;
        else if (!(obj instanceof DataTableCell))
            returnVal = false;
        else {
            DataTableCell other = (DataTableCell) obj;
            if (ddfTag == null) {
                if (other.ddfTag != null)
                    return false;
            } else if (!ddfTag.equals(other.ddfTag))
                return false;
            if (imageIndex != other.imageIndex)
                returnVal = false;
            else if (value == null) {
                if (other.value != null)
                    returnVal = false;
            } else if (!value.equals(other.value))
                returnVal = false;
        }

        return returnVal;
    }

}
