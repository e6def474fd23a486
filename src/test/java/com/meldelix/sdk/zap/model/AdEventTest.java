package com.meldelix.sdk.zap.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdEventTest {

    @Test
    public void eventRoundTripsThroughADatabaseRow() throws Exception {
        // In-memory database. The columns must cover every key serializeToDb writes, or insert
        // fails and returns -1.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, attempts INTEGER, customFields TEXT, pending INTEGER)");

        // Type and timestamp are stored like custom fields and read back through the Json keys.
        AdEvent event = new AdEvent("impression", 1234L).set("slot", "s1").set("count", 3L);
        event.incrementAttemptCount();
        long id = db.insert("events", null, event.serializeToDb());

        Cursor cursor = db.query("events", null, null, null, null, null, null);
        cursor.moveToFirst();
        // The constructor reads the current row, so moveToFirst has to come first.
        AdEvent read = new AdEvent(cursor);
        assertEquals(Long.valueOf(id), read.getId());
        assertEquals(1, read.getAttemptCount());
        assertEquals("impression", read.getString(AdEvent.Json.TYPE));
        assertEquals(1234L, read.getLong(AdEvent.Json.TIMESTAMP));
        assertEquals("s1", read.getString("slot"));
        assertEquals(3L, read.getLong("count"));
        cursor.close();
    }

    @Test
    public void unfulfilledBitmaskMergesWithTheServers() {
        // The server's mask is padded to 40 characters, its '1' at index 16 is kept, and LoadFail
        // adds index 17. A null mask starts from zeros, and DisplayFail sets index 18.
        assertEquals("0000000000000000110000000000000000000000",
                AdEvent.FailureCause.LoadFail.getUnfulfilledBitmask("00000000000000001"));
        assertEquals("0000000000000000001000000000000000000000",
                AdEvent.FailureCause.DisplayFail.getUnfulfilledBitmask(null));
    }
}
