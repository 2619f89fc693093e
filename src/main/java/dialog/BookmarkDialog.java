package dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.quavalio.powerapp.softener.R;
import com.quavalio.powerapp.softener.powerfolder.BookMarkActivity;

/** Edits a bookmark's title and link, or saves a new one, in the app's own bookmark table. */
public class BookmarkDialog extends Dialog implements View.OnClickListener
{
    private final Context context;
    private final EditText titleEdit;
    private final EditText urlEdit;
    /**
     * id is read only by an update and imageUrl only by an insert, so editing keeps the stored
     * image_url.
     */
    private int id;
    private String imageUrl;
    private boolean isNew;

    public BookmarkDialog(Context context, View view)
    {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        titleEdit = (EditText) view.findViewById(R.id.bookmarkDialog_etTitle);
        urlEdit = (EditText) view.findViewById(R.id.bookmarkDialog_etUrl);
        view.findViewById(R.id.bookmarkDialog_btnSave).setOnClickListener(this);
        view.findViewById(R.id.bookmarkDialog_btnCancel).setOnClickListener(this);
    }

    /**
     * Call before Save: without it isNew is false and Save updates id 0, which AUTOINCREMENT ids,
     * starting at 1, never match.
     */
    public void setBookmark(int id, String title, String url, String imageUrl, boolean isNew)
    {
        this.id = id;
        this.imageUrl = imageUrl;
        this.isNew = isNew;
        titleEdit.setText(title);
        urlEdit.setText(url);
    }

    /** Opens the bookmark table (made on first use). */
    public static SQLiteDatabase openStore(Context context)
    {
        SQLiteDatabase db = context.openOrCreateDatabase("bookmark.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets every open run this; the caller owns the returned handle and closes
        // it.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, image_url TEXT)");
        return db;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.bookmarkDialog_btnSave)
        {
            // Saved as typed, empty text included.
            String title = titleEdit.getText().toString();
            String url = urlEdit.getText().toString();
            SQLiteDatabase db = openStore(context);
            if (isNew)
                db.execSQL("INSERT INTO bookmark (title, url, image_url) VALUES (?, ?, ?)", new Object[]{title, url, imageUrl});
            else
                db.execSQL("UPDATE bookmark SET title = ?, url = ? WHERE id = ?", new Object[]{title, url, id});
            db.close();
            // Only BookMarkActivity reloads its list; from any other context the change is stored
            // without a refresh.
            if (context instanceof BookMarkActivity)
                ((BookMarkActivity) context).loadBookmarks();
        }
        dismiss();
    }
}
