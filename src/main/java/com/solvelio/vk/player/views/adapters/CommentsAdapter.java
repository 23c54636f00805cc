/*
 * Turns each Comment into a row_comment view. A recycled row is reused with its cached child views
 * when the list offers one, and the author's photo goes to the shared image loader.
 */
package com.solvelio.vk.player.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.model.Comment;
import com.solvelio.vk.player.views.widgets.DateTimeTextView;

import java.util.List;

/**
 * Rows of a video's comments: the author's photo and name, the text and the date.
 */
public class CommentsAdapter extends DCTArrayAdapter<Comment> {

	/**
	 * The base ignores the resource id, so rows always come from row_comment.
	 */
	public CommentsAdapter(Context context, int resource, List<Comment> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment comment = getItem(position);
		ViewHolder holder;

		// A new row looks its children up once and keeps them in its tag, and a recycled row reads
		// them back instead of searching again.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_comment, null, false);
			holder = new ViewHolder();
			holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
			holder.txtDate = (DateTimeTextView) convertView.findViewById(R.id.txtDate);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.txtName.setText(comment.getAuthor());
		holder.txtMessage.setText(comment.getMessage());
		// The date is in seconds.
		holder.txtDate.setDateTime(comment.getDate());
		// A null photo shows no_image, and an empty one shows cover_empty.
		bindImage(holder.imgPhoto, comment.getPhotoRec());
		return convertView;
	}

	private static class ViewHolder {
		ImageView imgPhoto;
		TextView txtName;
		TextView txtMessage;
		DateTimeTextView txtDate;
	}
}
