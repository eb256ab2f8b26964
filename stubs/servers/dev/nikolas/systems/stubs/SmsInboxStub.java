/*
 * Stand-in for the phone's SMS provider (authority "sms", content://sms/inbox), which Robolectric does not have:
 * messages go in with insert (address, body, date) and a query gives the asked columns, ordered by the sort order's
 * column ("date DESC" etc.; insertion order when none). Register it with Robolectric.setupContentProvider(.., "sms").
 */
package dev.nikolas.systems.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SmsInboxStub extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] cols = projection != null ? projection : new String[] { "address", "body", "date" };
        List<ContentValues> out = new ArrayList<>(rows);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] s = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> by = Comparator.comparing(v -> String.valueOf(v.get(s[0])),
                    (a, b) -> a.matches("-?\\d+") && b.matches("-?\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
            out.sort(s.length > 1 && s[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        MatrixCursor c = new MatrixCursor(cols);
        for (ContentValues v : out) {
            Object[] r = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) r[i] = v.get(cols[i]);
            c.addRow(r);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return "vnd.android-dir/mms-sms"; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
