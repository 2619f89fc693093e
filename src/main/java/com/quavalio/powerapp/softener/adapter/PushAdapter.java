/*
 * Binds PushItem rows of the push history into recycled row views and reports taps back through
 * PushItemListener. getView reuses a ViewHolder kept in each row's tag and fills the text, the
 * benefit and placeholder marks and an optional image. It then picks the row's controls by the
 * edit mode flag. The caller owns the items list and must refresh the adapter after changing the
 * list or the mode.
 */
package com.quavalio.powerapp.softener.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.AppUtils;
import app.common.FontHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quavalio.powerapp.softener.R;

import data.PushItem;

import java.util.ArrayList;

/**
 * Rows of the push history: in edit mode a check box, otherwise a share button and the row's tap.
 */
public class PushAdapter extends BaseAdapter {

	/**
	 * Callbacks carry the row position from bind time, and onShareClick also passes the tapped
	 * share view as an anchor.
	 */
	public interface PushItemListener {
		void onCheckChanged(int position);
		void onShareClick(int position, View anchor);
		void onItemClick(int position);
	}

	private LayoutInflater inflater;
	private ArrayList<PushItem> items;
	private PushItemListener listener;
	private Typeface typeface;
	private boolean editMode;
	private TextView closeButton;

	/**
	 * The list is kept by reference, not copied, so the caller's changes show up on the next
	 * notifyDataSetChanged.
	 */
	public PushAdapter(Context context, ArrayList<PushItem> items, PushItemListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.listener = listener;
		AppUtils.init(context);
		this.typeface = FontHelper.getTypeface(context, FontHelper.FontType.TITLE_FONT);
	}

	/**
	 * Only stores the flag; rows change when the caller refreshes the adapter.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setCloseButton(TextView v) {
		this.closeButton = v;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; its child views are looked up
		// once and cached in the holder stored as the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.history_push_row, parent, false);
			holder = new ViewHolder();
			holder.check = (TextView) convertView.findViewById(R.id.pushRow_tvCheck);
			holder.contents = convertView.findViewById(R.id.pushRow_contents);
			holder.benefit = convertView.findViewById(R.id.pushRow_tvBenefit);
			holder.placeholder = convertView.findViewById(R.id.pushRow_tvPlaceholder);
			holder.title = (TextView) convertView.findViewById(R.id.pushRow_tvTitle);
			holder.message = (TextView) convertView.findViewById(R.id.pushRow_tvMessage);
			holder.image = (ImageView) convertView.findViewById(R.id.pushRow_ivImage);
			holder.date = (TextView) convertView.findViewById(R.id.pushRow_tvDate);
			holder.share = (TextView) convertView.findViewById(R.id.pushRow_tvShare);
			holder.check.setTypeface(typeface);
			holder.share.setTypeface(typeface);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PushItem item = items.get(position);
		holder.title.setText(item.getTitle());
		holder.message.setText(item.getMessage());
		holder.date.setText(item.getRegDate());
		// a benefit already received (check_yn "Y") is no longer marked
		holder.benefit.setVisibility(item.isBenefit() && !"Y".equals(item.getCheckYn()) ? View.VISIBLE : View.GONE);
		holder.placeholder.setVisibility(item.isPlaceholder() ? View.VISIBLE : View.GONE);

		// A null or empty image URL hides the image view, so a recycled row does not keep the
		// previous item's image visibility.
		if (item.getImgUrl() != null && !item.getImgUrl().isEmpty()) {
			holder.image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.getImgUrl(), holder.image, AppUtils.imageOptions(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Once loaded, the bitmap's size is written back to the item as strings; a 640
					// by 480 image stores "640" and "480".
					item.setImgWidth(String.valueOf(loadedImage.getWidth()));
					item.setImgHeight(String.valueOf(loadedImage.getHeight()));
				}
			});
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// Edit mode shows the check mark and clears the row's click listener, so a recycled row
		// cannot keep the normal-mode tap handler. Normal mode hides the check and shows share.
		if (editMode) {
			holder.check.setVisibility(View.VISIBLE);
			holder.check.setText(item.isSelected() ? R.string.fontAwesome_selectedCheckSquare : R.string.fontAwesome_emptySquare);
			holder.share.setVisibility(View.GONE);
			holder.contents.setOnClickListener(null);
		} else {
			holder.check.setVisibility(View.GONE);
			holder.share.setVisibility(View.VISIBLE);
			holder.contents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(position);
				}
			});
		}
		// The check and share listeners are set on every bind in either mode, so each click
		// reports the position this view is bound to now.
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCheckChanged(position);
			}
		});
		holder.share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShareClick(position, v);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView check, title, message, date, share;
		View contents, benefit, placeholder;
		ImageView image;
	}
}
