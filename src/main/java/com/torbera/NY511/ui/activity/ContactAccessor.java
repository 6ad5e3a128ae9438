/*
 * Reads contact details from the Android contacts provider and writes them into rows of the app's
 * DataTable. loadContact and loadContactData query the display name, structured name and photo,
 * each only when the caller's column list asks for it, and return a map keyed by those column
 * names. The phone lookups return a three-element array (number, a "phoneID,rawID,type" key,
 * label), and setPhoneNumber merges that array into the contact map. populateContactData drives
 * the whole path: for each row it splits the semicolon-separated contact IDs, loads each contact,
 * resolves its stored phone key through three fallback lookups, joins the values across contacts
 * with semicolons, then writes the cells, updates the digest and re-sorts the table. One lazily
 * created instance is shared through getInstance, and the class holds no other state.
 */
package com.torbera.NY511.ui.activity;

import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class ContactAccessor {

   /**
    * Public request code with value 1; no method in this class reads it.
    */
   public static final int PICK_CONTACT_REQUEST = 1;

   private static ContactAccessor sInstance;

   /**
    * Creates the instance on the first call and returns that same instance on every later call.
    */
   public static ContactAccessor getInstance() {
      if (sInstance == null) {
         sInstance = new ContactAccessor();
      }
      return sInstance;
   }

   /**
    * ACTION_PICK on the contacts URI opens a contact chooser whose result carries the chosen
    * contact's URI, which is the input loadContact expects.
    */
   public Intent getPickContactIntent() {
      return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
   }

   /**
    * ACTION_INSERT on the contacts URI opens the contacts editor for a new entry.
    */
   public Intent getAddContactIntent() {
      return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
   }

   /**
    * Resolves the contact's _ID from a contact URI and then delegates to loadContactData. If the
    * cursor is null or has no row, the ID stays "-1", so the negative-ID check in loadContactData
    * makes this method return null.
    */
   public final HashMap<String, String> loadContact(ContentResolver cr, Uri contactUri, List<String> columnsList) {
      String contactID = "-1";
      Cursor c = cr.query(contactUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
      try {
         if (c != null && c.moveToFirst()) {
            contactID = c.getString(0);
         }
      } finally {
         if (c != null) {
            c.close();
         }
      }
      return loadContactData(cr, contactID, columnsList);
   }

   /**
    * Runs up to three provider queries (display name, structured name, photo), each only when
    * columnsList names a column that needs it. It returns a map that always holds the ID key and
    * holds other keys only when their value is non-empty. It returns null only for a numeric ID
    * below zero.
    */
   public final HashMap<String, String> loadContactData(ContentResolver cr, String contactID,
         List<String> columnsList) {

      // Verify contact ID
      try {
         // The "-1" fallback from loadContact parses to -1 and returns null here, while an ID such
         // as "42" passes on to the queries.
         if (Long.valueOf(contactID) < 0) {
            return null;
         }
      } catch (NumberFormatException e) {
         // Non-numeric IDs are still looked up
      }

      String firstLast = null;
      String firstName = null;
      String lastName = null;
      byte[] imageBytes = null;
      // Reused below as the projection list for the structured-name query.
      ArrayList<String> nameColumns = new ArrayList<String>();

      // Get combined name (if requested)
      boolean loadFirstLast = false;
      // Any of these three columns triggers the display-name query, and that single value is later
      // stored under both FIRSTLAST and FIRSTLAST_ALL.
      if (columnsList.contains("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN")
            || columnsList.contains("DEVICE_INTEGRATION_CONTACT_FIRSTLASTPHONE_COLUMN")
            || columnsList.contains("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_ALL_COLUMN")) {
         loadFirstLast = true;
      }
      if (loadFirstLast) {
         // Query contact display name
         Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
               new String[] { ContactsContract.Contacts.DISPLAY_NAME },
               ContactsContract.Contacts._ID + "=?", new String[] { String.valueOf(contactID) }, null);
         try {
            if (cursor != null && cursor.moveToFirst()) {
               // Keeps the first non-empty display name and stops reading rows as soon as it has
               // one.
               do {
                  if (firstLast == null || firstLast.length() < 1) {
                     firstLast = cursor.getString(0);
                  }
               } while (cursor.moveToNext() && (firstLast == null || firstLast.length() < 1));
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }

      // Get first and last name (if requested)
      boolean loadFirst = false;
      // The last-first columns need both name parts, so they set loadFirst here and loadLast
      // below.
      if (columnsList.contains("DEVICE_INTEGRATION_CONTACT_FIRSTNAME_COLUMN")
            || columnsList.contains("DEVICE_INTEGRATION_CONTACT_LASTFIRST_COLUMN")
            || columnsList.contains("DEVICE_INTEGRATION_CONTACT_LASTFIRSTPHONE_COLUMN")) {
         loadFirst = true;
      }
      boolean loadLast = false;
      if (columnsList.contains("DEVICE_INTEGRATION_CONTACT_LASTNAME_COLUMN")
            || columnsList.contains("DEVICE_INTEGRATION_CONTACT_LASTFIRST_COLUMN")
            || columnsList.contains("DEVICE_INTEGRATION_CONTACT_LASTFIRSTPHONE_COLUMN")) {
         loadLast = true;
      }
      if (loadFirst || loadLast) {

         // Build the projection of requested name columns
         nameColumns.clear();
         // index records each requested column's position in the projection, so the cursor reads
         // use the right slot. With only the last name requested the projection is [FAMILY_NAME],
         // lastIndex is 0 and firstIndex stays -1; with both requested, firstIndex is 0 and
         // lastIndex is 1.
         int index = 0;
         int firstIndex = -1;
         int lastIndex = -1;
         if (loadFirst) {
            nameColumns.add(StructuredName.GIVEN_NAME);
            firstIndex = index++;
         }
         if (loadLast) {
            nameColumns.add(StructuredName.FAMILY_NAME);
            lastIndex = index++;
         }
         // Copies the list into the String[] form that ContentResolver.query takes as a
         // projection.
         String[] strArray = new String[nameColumns.size()];
         for (int i = 0; i < nameColumns.size(); i++) {
            strArray[i] = nameColumns.get(i);
         }

         // Query contact structured name and get the first or last name
         Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
               strArray,
               Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
               new String[] { String.valueOf(contactID) },
               Data.IS_SUPER_PRIMARY + " DESC");
         // Rows arrive with the super-primary name row first. Each part keeps its first non-empty
         // value on its own, so a given name can come from one row and a family name from a later
         // one. When only one part was requested, the other stays null, so the loop reads every
         // row but keeps the first value it found.
         try {
            if (cursor != null && cursor.moveToFirst()) {
               do {
                  if (firstIndex > -1 && (firstName == null || firstName.length() < 1)) {
                     firstName = cursor.getString(firstIndex);
                  }
                  if (lastIndex > -1 && (lastName == null || lastName.length() < 1)) {
                     lastName = cursor.getString(lastIndex);
                  }
               } while (cursor.moveToNext() && (firstName == null || firstName.length() < 1 || lastName == null || lastName.length() < 1));
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }

      // Get image bytes
      boolean loadImage = columnsList.contains("DEVICE_INTEGRATION_CONTACT_IMAGE_COLUMN");

      // The photo blob is taken from the first row with non-empty bytes, with the super-primary
      // photo row first, and is Base64-encoded further down.
      if (loadImage) {
         // Query contact image data
         Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
               new String[] { Photo.PHOTO },
               Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "'",
               new String[] { String.valueOf(contactID) },
               Data.IS_SUPER_PRIMARY + " DESC");
         try {
            if (cursor != null && cursor.moveToFirst()) {
               do {
                  if (imageBytes == null || imageBytes.length < 1) {
                     imageBytes = cursor.getBlob(0);
                  }
               } while (cursor.moveToNext() && (imageBytes == null || imageBytes.length < 1));
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }

      // Combine first and last name
      String lastFirst = combineValues(lastName, firstName, ", ");

      // Collect contact data
      HashMap<String, String> contactMap = new HashMap<String, String>(6);
      // The ID key is always present, so a successful call never returns an empty map, even when
      // no other data was found.
      contactMap.put("DEVICE_INTEGRATION_CONTACT_ID_COLUMN", String.valueOf(contactID));
      if (firstName != null && firstName.length() > 0) {
         contactMap.put("DEVICE_INTEGRATION_CONTACT_FIRSTNAME_COLUMN", firstName);
      }
      if (lastName != null && lastName.length() > 0) {
         contactMap.put("DEVICE_INTEGRATION_CONTACT_LASTNAME_COLUMN", lastName);
      }
      if (imageBytes != null && imageBytes.length > 0) {
         // Base64 keeps the map String-valued; populateContactData later hands this string to
         // table.addImage for image columns.
         contactMap.put("DEVICE_INTEGRATION_CONTACT_IMAGE_COLUMN", Utilities.toBase64String(imageBytes));
      }
      if (firstLast != null && firstLast.length() > 0) {
         contactMap.put("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN", firstLast);
         contactMap.put("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_ALL_COLUMN", firstLast);
      }
      // lastFirst comes from combineValues(lastName, firstName, ", "), so "Lee" and "Ann" give
      // "Lee, Ann". With only the given name loaded it is just "Ann", and it is still stored under
      // LASTFIRST.
      if (lastFirst != null && lastFirst.length() > 0) {
         contactMap.put("DEVICE_INTEGRATION_CONTACT_LASTFIRST_COLUMN", lastFirst);
      }
      return contactMap;
   }

   /**
    * Lists every phone row of a contact, with the super-primary row first. Each entry is [number,
    * "phoneID,rawID,type", label]; populateContactData later splits that middle key on commas.
    */
   public final ArrayList<String[]> loadPhoneNumbers(long contactID, ContextWrapper contaxtWrapper) {

      ArrayList<String[]> metadataList = new ArrayList<String[]>();
      Cursor cursor = contaxtWrapper.getContentResolver().query(
            Phone.CONTENT_URI,
            new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.RAW_CONTACT_ID, Phone._ID },
            Data.CONTACT_ID + "=?",
            new String[] { String.valueOf(contactID) },
            Data.IS_SUPER_PRIMARY + " DESC");

      try {
         if (cursor != null && cursor.moveToFirst()) {
            do {

               // Create metadata for this phone number
               String[] metaData = new String[3];
               // Cursor indexes follow the projection order: 0 NUMBER, 1 TYPE, 2 LABEL, 3
               // RAW_CONTACT_ID, 4 _ID.
               int phoneType = cursor.getInt(1);
               long rawID = cursor.getLong(3);
               long phoneID = cursor.getLong(4);

               // Write out phone number data, phone data ID, raw contact ID, and phone type
               metaData[0] = cursor.getString(0);
               // For example, phone row 57 on raw contact 12 with type 2 gives the key "57,12,2".
               metaData[1] = String.valueOf(phoneID) + "," + String.valueOf(rawID) + "," + String.valueOf(phoneType);
               metaData[2] = cursor.getString(2);
               // Type 0 is Phone.TYPE_CUSTOM, whose text is the stored LABEL. Any other type is
               // replaced by the label that getTypeLabel returns for it.
               if (phoneType != 0) {
                  metaData[2] = Phone.getTypeLabel(contaxtWrapper.getResources(), phoneType, metaData[2]).toString();
               }

               // Add metadata to list
               metadataList.add(metaData);
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return metadataList;
   }

   /**
    * First lookup for a stored key: it matches both the contact and the exact phone data row. It
    * returns null when no such row exists, and that null is what sends populateContactData to the
    * next fallback.
    */
   public String[] loadExactPhoneNumber(String contactID, long phoneID, ContentResolver contentResolver, Resources resources) {

      Cursor cursor = contentResolver.query(
            Phone.CONTENT_URI,
            new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.RAW_CONTACT_ID },
            Data.CONTACT_ID + "=? AND " + Phone._ID + "=?",
            new String[] { contactID, String.valueOf(phoneID) },
            Data.IS_SUPER_PRIMARY + " DESC");

      String[] metaData = null;

      try {
         if (cursor != null && cursor.moveToFirst()) {
            do {

               // Create metadata for this phone number
               metaData = new String[3];
               int phoneType = cursor.getInt(1);
               long rawID = cursor.getLong(3);

               // Write out phone number data, phone data ID, raw contact ID, and phone type
               metaData[0] = cursor.getString(0);
               // The key reuses the phoneID argument, because this projection does not include
               // _ID.
               metaData[1] = String.valueOf(phoneID) + "," + String.valueOf(rawID) + "," + String.valueOf(phoneType);
               metaData[2] = cursor.getString(2);
               if (phoneType != 0) {
                  metaData[2] = Phone.getTypeLabel(resources, phoneType, metaData[2]).toString();
               }

               // Stops after the first row, so at most one result is built.
               break;
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return metaData;
   }

   /**
    * Second fallback: finds a phone of the same type on the same raw contact, which covers the
    * case where the row ID no longer matches. The returned key carries the row ID found now,
    * together with the raw ID and type that were passed in.
    */
   public String[] loadSourcePhoneNumber(String contactID, long rawID, int phoneType, ContentResolver contentResolver, Resources resources) {

      Cursor cursor = contentResolver.query(
            Phone.CONTENT_URI,
            new String[] { Phone.NUMBER, Phone.LABEL, Phone._ID },
            Data.CONTACT_ID + "=? AND " + Phone.TYPE + "=? AND " + Phone.RAW_CONTACT_ID + "=?",
            new String[] { contactID, String.valueOf(phoneType), String.valueOf(rawID) },
            Data.IS_SUPER_PRIMARY + " DESC");

      String[] metaData = null;

      try {
         if (cursor != null && cursor.moveToFirst()) {
            do {

               // Create metadata for this phone number
               metaData = new String[3];
               // In this projection, index 2 is _ID and index 1 is LABEL.
               long phoneID = cursor.getLong(2);

               // Write out phone number data, phone data ID, raw contact ID, and phone type
               metaData[0] = cursor.getString(0);
               metaData[1] = String.valueOf(phoneID) + "," + String.valueOf(rawID) + "," + String.valueOf(phoneType);
               metaData[2] = cursor.getString(1);
               if (phoneType != 0) {
                  metaData[2] = Phone.getTypeLabel(resources, phoneType, metaData[2]).toString();
               }

               break;
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return metaData;
   }

   /**
    * Last fallback: takes the first phone of the given type on any raw contact of the contact,
    * with the super-primary row first, or returns null if there is none.
    */
   public String[] loadTypePhoneNumber(String contactID, int phoneType, ContentResolver contentResolver, Resources resources) {

      Cursor cursor = contentResolver.query(
            Phone.CONTENT_URI,
            new String[] { Phone.NUMBER, Phone.LABEL, Phone._ID, Phone.RAW_CONTACT_ID },
            Data.CONTACT_ID + "=? AND " + Phone.TYPE + "=?",
            new String[] { contactID, String.valueOf(phoneType) },
            Data.IS_SUPER_PRIMARY + " DESC");

      String[] metaData = null;

      try {
         if (cursor != null && cursor.moveToFirst()) {
            do {

               // Create metadata for this phone number
               metaData = new String[3];
               long phoneID = cursor.getLong(2);
               long rawID = cursor.getLong(3);

               // Write out phone number data, phone data ID, raw contact ID, and phone type
               metaData[0] = cursor.getString(0);
               metaData[1] = String.valueOf(phoneID) + "," + String.valueOf(rawID) + "," + String.valueOf(phoneType);
               metaData[2] = cursor.getString(1);
               if (phoneType != 0) {
                  metaData[2] = Phone.getTypeLabel(resources, phoneType, metaData[2]).toString();
               }

               break;
            } while (cursor.moveToNext());
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return metaData;
   }

   /**
    * Changes contactData in place. It reads all three array slots, so it needs an array of length
    * 3 as built by the load methods. It also builds name-plus-number composites joined by CRLF.
    */
   public void setPhoneNumber(String[] phoneNumberMetaData, HashMap<String, String> contactData) {

      // Create composite value columns
      String firstLast = contactData.get("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN");
      String lastFirst = contactData.get("DEVICE_INTEGRATION_CONTACT_LASTFIRST_COLUMN");
      // With FIRSTLAST "Ann Lee" and number "555-0100" this gives "Ann Lee\r\n555-0100". If the
      // name was not loaded, the composite is just the number.
      String firstLastPhone = combineValues(firstLast, phoneNumberMetaData[0], "\r\n");
      String lastFirstPhone = combineValues(lastFirst, phoneNumberMetaData[0], "\r\n");

      // Add phone numbers to contact data
      if (phoneNumberMetaData[0] != null && phoneNumberMetaData[0].length() > 0) {
         contactData.put("DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN", phoneNumberMetaData[0]);
         contactData.put("DEVICE_INTEGRATION_CONTACT_PHONE_ALL_COLUMN", phoneNumberMetaData[0]);
      }
      if (phoneNumberMetaData[1] != null && phoneNumberMetaData[1].length() > 0) {
         contactData.put("DEVICE_INTEGRATION_CONTACT_NUMBER_ID_COLUMN", phoneNumberMetaData[1]);
      }
      if (phoneNumberMetaData[2] != null && phoneNumberMetaData[2].length() > 0) {
         contactData.put("DEVICE_INTEGRATION_CONTACT_NUMBER_LABEL_COLUMN", phoneNumberMetaData[2]);
      }
      if (firstLastPhone != null && firstLastPhone.length() > 0) {
         contactData.put("DEVICE_INTEGRATION_CONTACT_FIRSTLASTPHONE_COLUMN", firstLastPhone);
      }
      if (lastFirstPhone != null && lastFirstPhone.length() > 0) {
         contactData.put("DEVICE_INTEGRATION_CONTACT_LASTFIRSTPHONE_COLUMN", lastFirstPhone);
      }
   }

   /**
    * Joins two values with the separator, treating only null as missing. Both null gives null, one
    * null gives the other value unchanged, and two empty strings still give the bare separator.
    */
   private String combineValues(String thisValue, String thatValue, String separator) {
      String combinedStr = null;
      if (thisValue == null && thatValue == null) {
         combinedStr = null;
      } else if (thisValue == null && thatValue != null) {
         combinedStr = thatValue;
      } else if (thisValue != null && thatValue == null) {
         combinedStr = thisValue;
      } else {
         combinedStr = thisValue + separator + thatValue;
      }
      return combinedStr;
   }

   /**
    * Fills the contact columns of every row from the contacts provider. A null table or a table
    * without the ID column returns at once, with no digest change and no re-sort.
    */
   public void populateContactData(DataTable table) {

      // Only process tables with contact ID columns
      if (table == null || !table.getColumnNames().contains("DEVICE_INTEGRATION_CONTACT_ID_COLUMN")) {
         return;
      }

      // Get contact ID, phone part ID, and contact group ID column indexes
      int contactColIndex = table.getColumnIndex("DEVICE_INTEGRATION_CONTACT_ID_COLUMN");
      // An index of -1 marks a column the table lacks, and the later reads check for it.
      int phoneIDColIndex = -1;
      if (table.getColumnNames().contains("DEVICE_INTEGRATION_CONTACT_NUMBER_ID_COLUMN")) {
         phoneIDColIndex = table.getColumnIndex("DEVICE_INTEGRATION_CONTACT_NUMBER_ID_COLUMN");
      }
      int groupIDColIndex = -1;
      if (table.getColumnNames().contains("DEVICE_INTEGRATION_CONTACT_GROUP_ID_COLUMN")) {
         groupIDColIndex = table.getColumnIndex("DEVICE_INTEGRATION_CONTACT_GROUP_ID_COLUMN");
      }

      // Keep track of group contact columns
      ArrayList<String> groupColumns = new ArrayList<String>();
      // Group rows load the name into FIRSTLAST and the number into NUMBER, and both are moved
      // under the matching _ALL keys further down. Each is requested only when the table has the
      // _ALL column that will receive it.
      if (table.getColumnNames().contains("DEVICE_INTEGRATION_CONTACT_PHONE_ALL_COLUMN")) {
         groupColumns.add("DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN");
      }
      if (table.getColumnNames().contains("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_ALL_COLUMN")) {
         groupColumns.add("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN");
      }

      // Run through each row
      int numRows = table.getRowCount();
      // The digest starts from the table's hash and folds in every value written below.
      int newhashcode = table.hashCode();
      for (int i = 0; i < numRows; i++) {

         // Read contact ID column
         String cellVal = table.getCellValue(contactColIndex, i);
         // Rows with an empty contact ID cell are skipped and left unchanged.
         if (cellVal == null || cellVal.length() < 1) {
            continue;
         }

         // Get a list of contact IDs
         String[] contactIDs = cellVal.split(";");

         // Check whether this row is a contact group
         boolean hasContactGroup = false;
         // A non-empty group ID cell marks the row as a contact group.
         if (groupIDColIndex > -1) {
            cellVal = table.getCellValue(groupIDColIndex, i);
            if (cellVal != null && cellVal.length() > 0) {
               hasContactGroup = true;
            } else {
               hasContactGroup = false;
            }
         }

         // Read phone ID column, if available
         String[] phoneIDParts = null;
         if (phoneIDColIndex > -1) {
            cellVal = table.getCellValue(phoneIDColIndex, i);
            if (cellVal != null && cellVal.length() > 0) {
               // Phone keys line up with the contact IDs by position. With IDs "12;34;56" and keys
               // "57,12,2;;80,15,1", contact 34 gets the empty part and therefore no phone.
               phoneIDParts = cellVal.split(";");
            }
         }

         // Get additional contact metadata
         HashMap<String, String> rowContactData = null;
         // Each contact ID split from the cell is loaded in order; for example "12;34" yields two
         // contacts whose values are merged into one row map.
         for (int j = 0; j < contactIDs.length; j++) {

            // Get contact ID
            String contactID = contactIDs[j];
            // An empty part, such as the middle of "12;;34", is skipped.
            if (contactID == null || contactID.length() < 1) {
               continue;
            }

            // Get contact data
            HashMap<String, String> contactData;
            // Passing the table's own column names makes loadContactData run only the queries for
            // columns this table shows.
            if (hasContactGroup) { // Contact groups only need the group columns

               contactData = ContactAccessor.getInstance().loadContactData(
                     AppController.getAppContext().getContentResolver(),
                     contactID,
                     groupColumns);

            } else { // Normal single contact entry, so include all contact metadata

               contactData = ContactAccessor.getInstance().loadContactData(
                     AppController.getAppContext().getContentResolver(),
                     contactID,
                     table.getColumnNames());
            }
            // loadContactData returns null only for a negative numeric ID.
            if (contactData == null) {
               continue;
            }

            // Get contact phone metadata and add it to contact data
            if (phoneIDColIndex > -1 && phoneIDParts != null && phoneIDParts.length > j) {
               String phoneIDPart = phoneIDParts[j];
               if (phoneIDPart != null && phoneIDPart.length() > 0) {
                  String[] phoneIDComponents = phoneIDPart.split(",");
                  // Only keys in the three-part "phoneID,rawID,type" form built by the load
                  // methods are used. A non-numeric part throws NumberFormatException out of this
                  // method.
                  if (phoneIDComponents.length == 3) {
                     long phoneID = Long.parseLong(phoneIDComponents[0]);
                     long rawID = Long.parseLong(phoneIDComponents[1]);
                     int phoneType = Integer.parseInt(phoneIDComponents[2]);

                     // Get exact phone number
                     String[] phoneMetaData = ContactAccessor.getInstance().loadExactPhoneNumber(
                           contactID,
                           phoneID,
                           AppController.getAppContext().getContentResolver(),
                           AppController.getAppContext().getResources());

                     // If the phone ID is no longer valid, try to load a phone number by raw contact ID and phone type
                     if (phoneMetaData == null) {
                        phoneMetaData = ContactAccessor.getInstance().loadSourcePhoneNumber(
                              contactID,
                              rawID,
                              phoneType,
                              AppController.getAppContext().getContentResolver(),
                              AppController.getAppContext().getResources());
                     }

                     // If the raw ID is no longer valid, try to load a phone number by phone type
                     if (phoneMetaData == null) {
                        phoneMetaData = ContactAccessor.getInstance().loadTypePhoneNumber(
                              contactID,
                              phoneType,
                              AppController.getAppContext().getContentResolver(),
                              AppController.getAppContext().getResources());
                     }

                     // If all three lookups return null, this contact adds no phone values to the
                     // row.
                     if (phoneMetaData != null) {
                        ContactAccessor.getInstance().setPhoneNumber(phoneMetaData, contactData);
                     }
                  }
               }
            }

            // Make sure we are only keeping one row of contact metadata
            if (rowContactData == null) {
               // The first contact's map becomes the row map, and the maps of later contacts are
               // merged into it.
               rowContactData = contactData;
               continue;

            } else { // Combine all contact metadata together into a single entry

               // A key that already has a value gets ";" and the new value appended, so "Ann Lee"
               // and then "Bo Ng" give "Ann Lee;Bo Ng". A key seen for the first time takes the
               // new value as is.
               Iterator<Entry<String, String>> iterator = contactData.entrySet().iterator();
               while (iterator.hasNext()) {
                  Entry<String, String> entry = iterator.next();

                  String rowDataVal = rowContactData.get(entry.getKey());
                  if (rowDataVal != null && rowDataVal.length() > 0) {
                     rowDataVal += ";" + entry.getValue();
                     rowContactData.put(entry.getKey(), rowDataVal);
                  } else {
                     rowDataVal = entry.getValue();
                     rowContactData.put(entry.getKey(), rowDataVal);
                  }
               }
            }
         }
         // If every contact in the row was skipped, the row stays unchanged.
         if (rowContactData == null) {
            continue;
         }

         // If this row has a contact group, make sure some contact information is kept
         if (hasContactGroup) {
            String numberCol = null;
            String nameCol = null;

            if (rowContactData.containsKey("DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN")) {
               numberCol = rowContactData.get("DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN");
            }
            if (rowContactData.containsKey("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN")) {
               nameCol = rowContactData.get("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN");
            }
            // Clearing the map leaves only the two _ALL keys, so a group row writes no per-contact
            // columns.
            rowContactData.clear();

            if (nameCol != null && nameCol.length() > 0) {
               rowContactData.put("DEVICE_INTEGRATION_CONTACT_FIRSTLAST_ALL_COLUMN", nameCol);
            }
            if (numberCol != null && numberCol.length() > 0) {
               rowContactData.put("DEVICE_INTEGRATION_CONTACT_PHONE_ALL_COLUMN", numberCol);
            }
         }

         // Add contact metadata to data table
         DataTableColumn column;
         int colCount = table.getColumnCount();
         // Writes each column whose name is a key in the row map. An image column stores the
         // Base64 string in the table's image list and the cell keeps its index. Columns without a
         // key keep their current cell value.
         for (int j = 0; j < colCount; j++) {

            column = table.getColumn(j);

            if (rowContactData.containsKey(column.getName())) {

               String val = rowContactData.get(column.getName());
               if (val != null && val.length() > 0) {

                  if (column.isImage()) {
                     int imageIndex = table.addImage(val);
                     table.getCell(j, i).setImageIndex(imageIndex);
                  } else {
                     table.getCell(j, i).setValue(val);
                  }

                  // Each written value folds into the digest as h * 31 + val.hashCode(), with int
                  // arithmetic wrapping on overflow.
                  newhashcode = newhashcode * 31 + val.hashCode();
               }
            }
         }
      }

      // Recalculate the digest from the added contact values
      table.setResponseDigest(String.valueOf(newhashcode));

      // Sort new table by the last, first name column
      table.clearSortColumns();
      // The new names may change the order of rows, so the table is re-sorted by the last-first
      // name column.
      table.addSortColumn("DEVICE_INTEGRATION_CONTACT_LASTFIRST_COLUMN");
      table.sort();
   }
}
