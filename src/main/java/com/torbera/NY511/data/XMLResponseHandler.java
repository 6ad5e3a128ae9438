/*
 * SAX handler that builds a DataTable from the server's XML, dispatching each element on the first
 * letter of its local name. "h" and "b" switch to head and body; "c" in the head defines a column,
 * and "cN" in the body selects cell N of the current row. "r" opens a row, and "m" carries the
 * response URL, conditional navigation IDs and digest. "s" and "e" switch to the status and error
 * sections, whose child elements "c", "d" and "e" supply the error code, message and extended
 * message. startDocument creates a fresh table, and endDocument completes it only when the status
 * code was "0". Callers read the table, error and navigation values after parsing.
 */
package com.torbera.NY511.data;

import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLResponseHandler extends DefaultHandler {

	// Strings
	private static final String responseUrlAttributeName = "url";
	/**
	 * Attribute names read from the "b" and "m" elements.
	 */
	private static final String responseMaxCountAttributeName = "mc";
	private static final String responseRowCountAttributeName = "rc";
	private static final String responseDigestName = "md";
	private static final String conditionalNavScreenIdName = "cnsid";
	private static final String conditionalNavViewIdName = "cnvid";
	
	/**
	 * Attribute names read from "c" elements in the head section.
	 */
	private static final String columnLongNameAttributeName = "ln";
	private static final String columnDisplayNameAttributeName = "dn";
	private static final String columnAggregateValueAttributeName = "av";
	private static final String columnWidthAttributeName = "w";
	private static final String columnDataTypeAttributeName = "dt";
	private static final String columnClickToTypeAttributeName = "ct";
	private static final String imageReferenceAttributeName = "pyxid";
	
	/**
	 * Tag attribute read from both row and cell elements.
	 */
	private static final String ddfTagAttributeName = "df";

	private DataTable parsedData;

	/**
	 * First letters of element local names, used to decide how each element is handled.
	 */
	private static final char statuschar = 's';
	private static final char errorchar = 'e';
	private static final char colchar = 'c';
	private static final char rowchar = 'r';
	private static final char headchar = 'h';
	private static final char mpdatchar = 'm';
	private static final char bodychar = 'b';

	/**
	 * Starts true, so a response with no status code of "0" is reported as an error and its table
	 * is not completed.
	 */
	private boolean isError = true;
	
	/**
	 * Raw text of the status "c" element; getError parses it.
	 */
	private String errorCode;
	private final StringBuilder errorMessage = new StringBuilder(); 
	private final StringBuilder extendedErrorMessage = new StringBuilder(); 


	// other data
	private enum section {
		STATUS,
		HEAD,
		BODY,
		ERROR
	}

	// the current data
	private section currentSection;
	/**
	 * Set at an "r" start tag in the body and cleared at its end tag.
	 */
	private IDataTableRow currentRow;
	/**
	 * Cleared at every end tag, so text after any closing tag is not added to the previous cell.
	 */
	private DataTableCell currentCell;
	/**
	 * Local name of the latest start tag, never cleared; text after an end tag is judged by the
	 * last element that started.
	 */
	private String currentColumn;
	private String responseURL;
	/**
	 * Both stay -1 when the attribute is absent or not an integer.
	 */
	private int cnsid = -1;
	private int cnvid = -1;
	
	
	public DataTable getParsedData() {
		return parsedData;
	}

	// NOTE: All of the section values internally default to not set.
	public void startDocument() throws SAXException {
		PyxisLog.d("Pyxis", "Starting XML document parse...");
		parsedData = new DataTable();
		extendedErrorMessage.delete(0, extendedErrorMessage.length());
		errorMessage.delete(0, errorMessage.length());
	}

	/**
	 * onCompleted runs only when the status code was "0".
	 */
	public void endDocument() throws SAXException {
		PyxisLog.d("Pyxis", "Finished parsing XML.");
		// after we've parsed everything, complete the table
		if (!isError) parsedData.onCompleted();
	}

	/**
	 * An empty local name, which SAX reports when namespace processing is off, is ignored
	 * entirely.
	 */
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException {

		// set the current column
		currentColumn = localName;

		if (localName.length() == 0) {
			return;
		}
		final char firstchar = localName.charAt(0);
		if (firstchar == colchar) {
			// The "c" element handles aggregation of column headers and cells in a row.
			if (currentSection == section.HEAD) {
				DataTableColumn column = parsedData.newColumn();

				column.setName(atts.getValue(columnLongNameAttributeName));
				column.setLabel(atts.getValue(columnDisplayNameAttributeName));
				column.setRawWidth(atts.getValue(columnWidthAttributeName));
				column.setAggregateValue(atts.getValue(columnAggregateValueAttributeName));
				column.setDataType(atts.getValue(columnDataTypeAttributeName));
				column.setClickTo(Utilities.IntValue(atts.getValue(columnClickToTypeAttributeName)));

			} else if (currentSection == section.BODY) {
				// For example, "c3" gives index 3.
				final String sNum = localName.substring(1);	// cut off the leading "c" to get the column number
				final int num = Utilities.IntValue(sNum);
				currentCell = currentRow.cellAtIndex(num);
				currentCell.setDDFTag(atts.getValue(ddfTagAttributeName));
				final String pyxid = atts.getValue(imageReferenceAttributeName);
				// An image index is set only when pyxid is present and non-empty; such a cell's
				// text then goes into the table's image store instead of its value.
				if (pyxid != null && pyxid.length() > 0) currentCell.setImageIndex(Utilities.IntValue(pyxid));
			}
		} else if (firstchar == rowchar) {
			// Row elements outside the body are ignored.
			if (currentSection == section.BODY) {
				currentRow = parsedData.newRow();
				currentRow.setDDFTag(atts.getValue(ddfTagAttributeName));
			}
		} else if (firstchar == headchar) {
			currentSection = section.HEAD;
		} else if (firstchar == bodychar) {
			currentSection = section.BODY;
			parsedData.setMaxCount(Utilities.BooleanValue(atts.getValue(responseMaxCountAttributeName)));
			parsedData.setRowCount(Utilities.IntValue(atts.getValue(responseRowCountAttributeName)));
			parsedData.setHasAggregates(Utilities.BooleanValue(atts.getValue(responseMaxCountAttributeName)));
		} else if (firstchar == mpdatchar) {
			setResponseURL(atts.getValue(responseUrlAttributeName));
			setTargetScreenId(atts.getValue(conditionalNavScreenIdName));
			setTargetViewId(atts.getValue(conditionalNavViewIdName));
			String digest = atts.getValue(responseDigestName);
			parsedData.setResponseDigest(digest);
		} else if (firstchar == statuschar) {
			currentSection = section.STATUS;
		} else if (firstchar == errorchar) {
			currentSection = section.ERROR;
		}

	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// we're finished with the current cell
		currentCell = null;

		if (localName.length() == 0) {
			return;
		}
		char firstchar = localName.charAt(0);

		if (firstchar == rowchar) {
			
			//If the row is to be frozen then add the row index to the StickyList
			if (currentRow != null) {
				// A row whose PyxFreezeRow cell has a non-empty value has its index registered
				// with the table as sticky.
				DataTableCell sticky = currentRow.cellAtColumn("PyxFreezeRow"); 
				if (sticky != null) {
					String value = sticky.getValue();
					if (value != null && value.length() > 0) currentRow.getTable().addStickyRowIndex(currentRow.getIndex());
				}
			}
			
			// we're finished with the current row
			currentRow = null;
		}
	}

	/**
	 * SAX may deliver one element's text in several chunks, so cell values and images are appended
	 * to rather than replaced.
	 */
	public void characters(char ch[], int start, int length) {

		// Outside the status and error sections, only text in the
		// body section is used.
		if (currentSection != section.STATUS  && currentSection!=section.ERROR) {

			// If the current section is the body section, then the text
			// belongs to the current cell.
			if (currentSection == section.BODY && currentCell != null) {
				
				// NOTE: This might not work: we could be writing into a 
				// for a different cell which might already have part 
				// of itself filled in. We need some sanity tests here to 
				// make sure we have the proper point index: this could be 
				// a tag value.
				int imageIndex = currentCell.getImageIndex();

				// An image index of -1 means the cell holds plain text.
				if (imageIndex != -1) {
					// A chunk for an index the table does not yet have goes through addImage;
					// later chunks are appended to that index.
					if (parsedData.hasImageAtIndex(imageIndex)) {
						parsedData.appendImageAtIndex(imageIndex, ch, start, length);
					} else {
						parsedData.addImage(ch, start, length);
					}
				} else {
					String value = new String(ch, start, length);
					if (currentCell.getValue() != null) {
						currentCell.setValue(currentCell.getValue() + value);
					} else {
						currentCell.setValue(value);	
					}
				}
			}
		} else {

			if (currentColumn != null && currentColumn.equals("c")) {
				// Only the single character "0" clears the error. Any other code, such as "12",
				// sets the error, stores the code and empties the message so that the following
				// description belongs to this code.
				if (length == 1 && ch[start] == '0') {
					isError = false;
				} else {
					isError = true;
					errorCode = new String(ch, start, length);
					errorMessage.delete(0, errorMessage.length());
				}
			}
			// Description and extended text are collected only while isError is true.
			if (currentColumn != null && currentColumn.equals("d") && isError) {
				errorMessage.append(ch, start, length);
			}
			else if (currentColumn != null && currentColumn.equals("e") && isError) {
				extendedErrorMessage.append(ch, start, length);
			}
		}
	}

	/**
	 * Called for the "m" element; text that is not an integer is logged and leaves the previous
	 * value.
	 */
	public void setTargetScreenId(String cnsidString){		
		if (cnsidString != null && !cnsidString.equals("")){
			try {
				cnsid = Integer.parseInt(cnsidString);
			} catch (NumberFormatException e) {
				PyxisLog.e("Pyxis", "Bad server response, target screen ID was not an integer.");
			}
		}
	}
	
	public void setTargetViewId(String cnvidString){		
		if (cnvidString != null && !cnvidString.equals("")){
			try {
				cnvid = Integer.parseInt(cnvidString);
			} catch (NumberFormatException e) {
				PyxisLog.e("Pyxis", "Bad server response, target view ID was not an integer.");
			}
		}
	}

	/**
	 * Returns null when the status was "0". Otherwise the code is parsed, falling back to -1 when
	 * it is missing, empty or not numeric; for example, "E5" gives -1.
	 */
	public ErrorMessage getError() {
		if (isError) {
			int ecode = -1;
			if (errorCode!= null) {
				if (errorCode.length() >= 1) {
					try {
						ecode = Integer.parseInt(errorCode);
					} catch (NumberFormatException e) {}						
				} 
			}
			return new ErrorMessage(ecode, errorMessage.toString(),extendedErrorMessage.toString());					
		}else return null;		
	}
	
	public void setResponseURL(String RespURL){		
		responseURL = RespURL;
	}
	
	public String getResponseURL(){		
		return responseURL;
	}
	
	public int getConditionalNavScreenId(){		
		return cnsid;
	}
	
	public int getConditionalNavViewId(){		
		return cnvid;
	}
	
}
