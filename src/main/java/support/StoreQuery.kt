package support

import android.database.sqlite.SQLiteDatabase
import payload.BatchRequest
import store.EventDatabase
import transport.TransportKey
import java.net.URL

// Lists the transports that have stored events; kind 2 is the only query in use.
class StoreQuery(val kind: Int) : (SQLiteDatabase) -> List<TransportKey> {
    override fun invoke(database: SQLiteDatabase) =
        EventDatabase.withCursor(database.rawQuery("SELECT DISTINCT transport_name FROM events", null)) { cursor ->
            generateSequence { if (cursor.moveToNext()) TransportKey(cursor.getString(0)) else null }.toList()
        }
}

class UploadRequest(val url: URL, val apiKey: String?, val body: BatchRequest)
