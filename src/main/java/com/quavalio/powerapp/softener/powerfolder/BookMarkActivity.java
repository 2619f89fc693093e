/*
 * Lists the bookmarks read from the store that BookmarkDialog.openStore opens, newest first,
 * through BookmarkAdapter. Tapping an entry loads its URL in the main activity's static web view
 * and closes this screen. Sharing sends the title and URL to a chooser, and edit mode lets checked
 * rows be deleted by id before the list is read again.
 */
package com.quavalio.powerapp.softener.powerfolder;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavalio.powerapp.softener.MainActivity;
import com.quavalio.powerapp.softener.R;

import java.util.ArrayList;

import dialog.BookmarkDialog;
import model.BookmarkItem;

/** The stored bookmarks: tap opens the page in the main screen, share sends the link, edit mode deletes checked ones. */
public class BookMarkActivity extends Activity implements View.OnClickListener, BookmarkAdapter.OnShareListener
{
    /**
     * Shared by reference with the adapter; loadBookmarks refills it in place so the adapter keeps
     * seeing the same list.
     */
    private final ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();
    private BookmarkAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.powerfolder_activity_bookmark);

        adapter = new BookmarkAdapter(this, items, this);
        ((ListView) findViewById(R.id.bookmarkActivity_list)).setAdapter(adapter);
        findViewById(R.id.bookmarkActivity_tvEdit).setOnClickListener(this);
        findViewById(R.id.bookmarkActivity_tvDelete).setOnClickListener(this);
        findViewById(R.id.bookmarkActivity_tvComplete).setOnClickListener(this);
        findViewById(R.id.bookmarkActivity_tvClose).setOnClickListener(this);
        loadBookmarks();
    }

    /**
     * Clears, then rebuilds the list ordered by id descending, and closes the cursor and database
     * before notifying the adapter; an empty table gives an empty list.
     */
    public void loadBookmarks()
    {
        items.clear();
        SQLiteDatabase db = BookmarkDialog.openStore(this);
        Cursor c = db.rawQuery("SELECT id, title, url, image_url FROM bookmark ORDER BY id DESC", null);
        while (c.moveToNext())
            items.add(new BookmarkItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
        c.close();
        db.close();
        adapter.notifyDataSetChanged();
    }

    void openUrl(String url)
    {
        // Needs MainActivity.mainWebView to be set; the URL loads there and this activity then
        // finishes.
        MainActivity.mainWebView.loadUrl(url);
        finish();
    }

    @Override
    public void onShare(BookmarkItem item, View rootView)
    {
        // Plain text share: the title goes as the subject and the URL as the text, and the chooser
        // is titled with the bookmark title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, item.getUrl());
        startActivity(Intent.createChooser(intent, item.getTitle()));
    }

    /**
     * Edit mode swaps Edit and Close for Delete and Complete and redraws the rows through the
     * adapter.
     */
    private void setEditMode(boolean on)
    {
        adapter.setEditMode(on);
        adapter.notifyDataSetChanged();
        findViewById(R.id.bookmarkActivity_tvEdit).setVisibility(on ? View.GONE : View.VISIBLE);
        findViewById(R.id.bookmarkActivity_tvClose).setVisibility(on ? View.GONE : View.VISIBLE);
        findViewById(R.id.bookmarkActivity_tvDelete).setVisibility(on ? View.VISIBLE : View.GONE);
        findViewById(R.id.bookmarkActivity_tvComplete).setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.bookmarkActivity_tvEdit)
            setEditMode(true);
        else if (id == R.id.bookmarkActivity_tvComplete)
            setEditMode(false);
        else if (id == R.id.bookmarkActivity_tvClose)
            finish();
        else if (id == R.id.bookmarkActivity_tvDelete)
        {
            // Each checked item is deleted by its id as a bound argument. The loop only reads
            // items, and loadBookmarks afterwards rebuilds the list while edit mode stays on.
            SQLiteDatabase db = BookmarkDialog.openStore(this);
            for (BookmarkItem item : items)
                if (item.isChecked())
                    db.execSQL("DELETE FROM bookmark WHERE id = ?", new Object[]{item.getId()});
            db.close();
            loadBookmarks();
        }
    }
}
