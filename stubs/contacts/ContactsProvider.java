// Stand-in for the phone's contacts provider, which Robolectric lacks: it keeps the rows inserted
// into it (PhoneLookup.NUMBER and PhoneLookup.DISPLAY_NAME) and answers PhoneLookup queries from
// them. Tests and the start register it under ContactsContract.AUTHORITY.
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Every URI is answered as a phone lookup on its last segment, and selection and sort
		// order are ignored; the real provider serves each URI differently.
		String number = uri.getLastPathSegment();
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			if (PhoneNumberUtils.compare(number, row.getAsString(PhoneLookup.NUMBER))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
