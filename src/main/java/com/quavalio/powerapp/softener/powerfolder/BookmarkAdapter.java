/*
 * Binds a list of bookmark items to list rows, reusing each row's views through a holder stored as
 * the row's tag. Each getView call fills a row from the item at that position. It also sets click
 * handlers that depend on the edit flag. In edit mode the row shows a check mark and an edit
 * button that opens a bookmark dialog. Otherwise a row tap asks the hosting activity to open the
 * URL, and the share button passes the item to the listener. A check-mark tap flips the item's
 * flag and redraws the list.
 */
package com.quavalio.powerapp.softener.powerfolder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.FontHelper;

import com.quavalio.powerapp.softener.R;

import imagetarget.GifImageTarget;

import java.util.ArrayList;

import imageloader.ImageLoader;

import model.BookmarkItem;
import dialog.BookmarkDialog;

public class BookmarkAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<BookmarkItem> items;
    /**
     * Holder of the row most recently bound by getView; the pre-draw listener reads this field
     * when it fires, not the holder of the call that registered it.
     */
    private ViewHolder holder;
    private Context context;
    /**
     * Read when a row is bound and again inside the share click handler, so a change reaches a row
     * only once it is rebound or clicked.
     */
    private boolean editMode;
    /**
     * Thumbnail size, shared by every adapter instance; a width of zero is what makes getView
     * register the measuring listener.
     */
    private static int imageWidth;
    private static int imageHeight;
    private OnShareListener shareListener;


    /**
     * Keeps the caller's list object itself, so the check-mark handler's changes to items are seen
     * by the caller and the other way round.
     */
    public BookmarkAdapter(Context context, ArrayList<BookmarkItem> items, OnShareListener listener)
    {
        this.inflater = LayoutInflater.from(context);
        this.items = items;

        AppUtils.init(context);
        this.context = context;
        this.shareListener = listener;
    }

    @Override
    public int getCount() {
        // Follows the current list, which setItems can replace.
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // A row's id is just its position.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Typeface typeface = FontHelper.getTypeface(context, FontHelper.FontType.TITLE_FONT);

        if (convertView == null){

            holder = new ViewHolder();
            // Inflated without a parent, so the row's own layout params from the XML root are not
            // applied against the list.
            convertView = inflater.inflate(R.layout.powerfolder_activity_bookmark_row, null);
            // The tag is the same holder object that is filled in below, so tagging before the
            // lookups is fine.
            convertView.setTag(holder);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.bookmarkActivity_row_ogImg);
            holder.title = (TextView) convertView.findViewById(R.id.bookmarkActivity_row_title);
            holder.shareText = (TextView) convertView.findViewById(R.id.bookmarkActivity_row_share);
            holder.urlText = (TextView) convertView.findViewById(R.id.bookmarkActivity_row_url);
            holder.contentsLayout = (LinearLayout) convertView.findViewById(R.id.bookmarkActivity_contents);
            holder.checkBox = (TextView) convertView.findViewById(R.id.bookmarkActivity_rowTvCheck);
            // Set only on newly inflated rows; a reused row keeps the typeface it already has.
            holder.checkBox.setTypeface(typeface);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Measure the thumbnail once, on its first draw
        if( imageWidth == 0){
            ViewTreeObserver observer = holder.thumbnail.getViewTreeObserver();
            observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // By pre-draw time layout has run, so the measured size is real;
                            // returning true lets the frame draw.
                            imageWidth = holder.thumbnail.getMeasuredWidth();
                            imageHeight = holder.thumbnail.getMeasuredHeight();

                            // A dead observer throws IllegalStateException on removal, so removal
                            // is skipped when it is no longer alive.
                            if(observer.isAlive()){
                                observer.removeOnPreDrawListener(this);
                            }


                            return true;
                        }
                    });
        }

        final BookmarkItem item = items.get(position);
        final int id = item.getId();
        final String title = item.getTitle();
        final String url = item.getUrl();
        final String imageUrl = item.getImageUrl();
        final boolean checked = item.isChecked();

        holder.shareText.setTypeface(typeface);
        holder.shareText.setTextColor(Color.BLACK);

        if( editMode ) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.shareText.setVisibility(View.VISIBLE);
            holder.shareText.setText(R.string.fontAwesome_edit_bookmark);
            holder.shareText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View dialogView = inflater.inflate(R.layout.powerfolder_bookmark_dialog, null);
                    BookmarkDialog mDialog = new BookmarkDialog(context,dialogView);
                    // The dialog gets the id, title and URL captured when this row was bound.
                    mDialog.setBookmark(id,title , url,null,false);
                    mDialog.show();
                }
            });
            // Cleared so a recycled row bound earlier in normal mode no longer opens its URL while
            // editing.
            holder.contentsLayout.setOnClickListener(null);
        }
        else {

            holder.checkBox.setVisibility(View.GONE);

            // Hide the share button when every share option is disabled
            if( AppConfig.configMap.get(AppConfig.KEY_SHOW_FACEBOOK).equals("false")
                    && AppConfig.configMap.get(AppConfig.KEY_SHOW_KAKAO).equals("false")
                    && AppConfig.configMap.get(AppConfig.KEY_SHOW_STORY).equals("false")
                    && AppConfig.configMap.get(AppConfig.KEY_SHOW_TWITTER).equals("false") )
            {
                // Reached only when all four values are exactly the string "false"; any other
                // value, even "FALSE", keeps the share button.
                holder.shareText.setVisibility(View.GONE);
            }else{
                holder.shareText.setText(R.string.fontAwesome_share);
                holder.shareText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checked again at tap time, so a share tap does nothing if edit mode was
                        // turned on before this row was rebound.
                        if(!editMode) {
                            shareListener.onShare(item,view);
                        }
                    }
                });
            }

            // The click casts the context to BookMarkActivity, so the adapter must be created with
            // that activity.
            holder.contentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BookMarkActivity)context).openUrl(url);
                }
            });
        }
        // Icon chosen from the checked state read at bind time; the toggle below rebinds rows to
        // refresh it.
        holder.checkBox.setText( (checked) ? R.string.fontAwesome_selectedCheckSquare : R.string.fontAwesome_emptySquare );
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the item through position at click time, then notifyDataSetChanged rebinds
                // visible rows so the new icon shows.
                items.get(position).setChecked(!items.get(position).isChecked());
                notifyDataSetChanged();
            }
        });

        if( imageUrl != null &&  !imageUrl.isEmpty() ) {

            // A plain substring test: a URL such as "photo.gif?w=100" takes the GIF target too,
            // while one ending in "gif" without a dot does not.
            if( imageUrl.contains(".gif")){
                GifImageTarget gifImageTarget = new GifImageTarget(holder.thumbnail);
                ImageLoader.with(this.context).load(imageUrl).placeholder(R.drawable.no_img).intoTarget(gifImageTarget);
            }else {
                ImageLoader.with(this.context).load(imageUrl).placeholder(R.drawable.no_img).intoView(holder.thumbnail);
            }

        }else{
            // Through the loader too, so a recycled row drops its earlier thumbnail (and any load
            // still running for it) and shows the placeholder.
            ImageLoader.with(this.context).load(imageUrl).placeholder(R.drawable.no_img).intoView(holder.thumbnail);
        }

        (holder.title).setText(title);
        (holder.urlText).setText(url);


        return convertView;
    }

    /**
     * Cached view references for one row, so a reused row skips the findViewById lookups.
     */
    class ViewHolder
    {
        ImageView thumbnail;
        TextView title;
        TextView shareText;
        TextView checkBox;
        TextView urlText;
        LinearLayout contentsLayout;
    }

    /**
     * Swaps the backing list and redraws at once.
     */
    public void setItems(ArrayList<BookmarkItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify, so visible rows keep their old mode until the caller triggers a rebind.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Called from a share tap with the row's item and the tapped share view.
     */
    public interface OnShareListener {
        void onShare(BookmarkItem item, View rootView);
    }

}
