package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

/**
 * Stand-in for the device's contacts provider, which Robolectric does not have. Register it for
 * ContactsContract.AUTHORITY with Robolectric.setupContentProvider. It keeps the contacts in an
 * in-memory SQLite table shaped like the provider's Data table (contact id, mime type, data1 =
 * display name / number / address, data2 = given name) and answers Data, Phone and Email queries
 * with the caller's own projection, selection, arguments and sort order.
 */
public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;
	private long lastContactId = 0;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, " + Data.CONTACT_ID + " INTEGER, "
				+ Data.MIMETYPE + " TEXT, " + Data.DATA1 + " TEXT, " + Data.DATA2 + " TEXT)");
		return true;
	}

	/**
	 * Adds one contact: its structured-name row, then a row for each phone number and address.
	 */
	public long addContact(String displayName, String givenName, String[] phones, String[] emails) {
		long contactId = ++lastContactId;
		insertRow(contactId, StructuredName.CONTENT_ITEM_TYPE, displayName, givenName);
		for (String phone : phones) {
			insertRow(contactId, Phone.CONTENT_ITEM_TYPE, phone, null);
		}
		for (String email : emails) {
			insertRow(contactId, Email.CONTENT_ITEM_TYPE, email, null);
		}
		return contactId;
	}

	private void insertRow(long contactId, String mimeType, String data1, String data2) {
		ContentValues values = new ContentValues();
		values.put(Data.CONTACT_ID, contactId);
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, data2);
		db.insert("data", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String mimeType;
		if (uri.equals(Data.CONTENT_URI)) {
			return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		} else if (uri.equals(Phone.CONTENT_URI)) {
			mimeType = Phone.CONTENT_ITEM_TYPE;
		} else if (uri.equals(Email.CONTENT_URI)) {
			mimeType = Email.CONTENT_ITEM_TYPE;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Phone and Email are the Data rows of their own mime type.
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = mimeType;
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		String where = Data.MIMETYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
		return db.query("data", projection, where, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only stand-in of " + ContactsContract.AUTHORITY);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in of " + ContactsContract.AUTHORITY);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in of " + ContactsContract.AUTHORITY);
	}
}
