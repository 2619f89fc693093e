package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The push history: every push the services receive, read back page by page by
 * PushHistoryActivity. recv_yn and status_yn hold the inserts' two flags (push received / the
 * push's Y-N status that the server's del_n/del_y and the history sync's chg_type 2/3 set by key).
 */
public class PushDbHelper extends SQLiteOpenHelper {
	private static final String TABLE = "push";
	/** Rows per page of queryByType. */
	private static final int PAGE_SIZE = 20;

	/**
	 * Set only by open(); every other method uses it, so open() must come first or they throw
	 * NullPointerException.
	 */
	private SQLiteDatabase db;

	public PushDbHelper(Context ctx) {
		super(ctx, "push.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT never reuses an _id, so ORDER BY _id DESC is newest first. key is not
		// unique.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, title TEXT,"
				+ " msg TEXT, imgurl TEXT, loadurl TEXT, regdate TEXT, check_yn TEXT DEFAULT 'N', ctp TEXT,"
				+ " recv_yn TEXT, status_yn TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public PushDbHelper open() {
		db = getWritableDatabase();
		return this;
	}

	/** A received push. */
	public void insertPush(String msg, String title, String imgUrl, String regDate, String key, String loadUrl,
			String ctp, String recvYn, String statusYn) {
		ContentValues values = values(msg, title, key, imgUrl, loadUrl);
		values.put("regdate", regDate);
		values.put("ctp", ctp);
		values.put("recv_yn", recvYn);
		values.put("status_yn", statusYn);
		db.insert(TABLE, null, values);
	}

	/** A re-sent or synced push, dated now. */
	public void insertRetry(String msg, String title, String key, String imgUrl, String loadUrl) {
		ContentValues values = values(msg, title, key, imgUrl, loadUrl);
		// Device local time; recv_yn and status_yn stay null on these rows.
		values.put("regdate", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		db.insert(TABLE, null, values);
	}

	public void updateFlag(String key, String yn) {
		ContentValues values = new ContentValues();
		values.put("status_yn", yn);
		// Changes every row with that key, since key is not unique.
		db.update(TABLE, values, "key = ?", new String[] { key });
	}

	public void updateBenefit(String key, String yn) {
		// Writes the same status_yn column as updateFlag.
		updateFlag(key, yn);
	}

	public void updateCheckYn(int id, String yn) {
		ContentValues values = new ContentValues();
		values.put("check_yn", yn);
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void updatePushContent(String msg, String title, String key, String imgUrl, String loadUrl) {
		// Also writes key, to the value it matches, so the key stays; regdate and the flags are
		// left alone.
		db.update(TABLE, values(msg, title, key, imgUrl, loadUrl), "key = ?", new String[] { key });
	}

	public void deleteById(int id) {
		db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	/** Every push, newest first. */
	public Cursor queryAll() {
		return db.rawQuery("SELECT * FROM " + TABLE + " ORDER BY _id DESC", null);
	}

	/** Page number page (from 0) of the pushes, newest first. */
	public Cursor queryByType(String page) {
		// Page 2 skips 40 rows and returns up to the next 20. page must parse as an int or
		// NumberFormatException is thrown. A push inserted between two reads moves older rows down
		// a page, so one can show twice.
		return db.rawQuery("SELECT * FROM " + TABLE + " ORDER BY _id DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(PAGE_SIZE), String.valueOf(Integer.parseInt(page) * PAGE_SIZE) });
	}

	private static ContentValues values(String msg, String title, String key, String imgUrl, String loadUrl) {
		ContentValues values = new ContentValues();
		values.put("msg", msg);
		values.put("title", title);
		values.put("key", key);
		values.put("imgurl", imgUrl);
		values.put("loadurl", loadUrl);
		return values;
	}
}
