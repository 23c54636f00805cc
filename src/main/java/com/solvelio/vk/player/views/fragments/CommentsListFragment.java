/*
 * Loads a video's comments through a background service, lists them, and offers a way to add a
 * comment. onActivityCreated retains the instance and starts GET_COMMENTS with the fragment
 * arguments and the receiver. onReceiveResult ends the refresh on STATUS_FINISHED and passes the
 * "items" list to onLoadFinished, which builds a new adapter on every load. On the first non-empty
 * load it puts an add-comment button in a list footer; otherwise VideoDetailFragment shows its own
 * button. The footer button opens AddCommentDialog, which posts the text through
 * POST_VIDEO_COMMENT.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.views.fragments.RefreshableCommentsFragment;
import com.solvelio.vk.player.model.Comment;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.adapters.CommentsAdapter;

import java.util.List;

public class CommentsListFragment extends RefreshableCommentsFragment{
	
	private CommentsAdapter mAdapter;
	
	/**
	 * Each load inflates a fresh footer view, so this flag keeps the footer from being attached
	 * more than once across reloads.
	 */
	private boolean isFooterAdded = false;
		
	@SuppressWarnings("unchecked")
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// A result can arrive after the fragment has detached; later steps need the activity, so
		// the result is dropped.
		if (getActivity() == null)
			return;
		
		switch (resultCode) {
		case VQuickService.STATUS_FINISHED: {
			onRefreshComplete();
			List<Comment> comments;
			// With null result data the refresh still ends, but the list stays in its hidden
			// loading state, because only onLoadFinished shows it.
			if (resultData != null) {
				// The unchecked cast goes through List<?> and assumes every parcel in "items" is a
				// Comment.
				comments = (List<Comment>) (List<?>) resultData
						.getParcelableArrayList("items");
				onLoadFinished(comments);
			}
			break;
			}
		default:
			break;
		}
	}

	protected void onLoadFinished(List<Comment> pItems) {
		
		mAdapter = new CommentsAdapter(getSherlockActivity(), R.layout.row_comment,
				pItems);

		final View footerView = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.add_comment_footer, null, false);

		final Button addCommentBtn = (Button) footerView.findViewById(R.id.addVideoComment);
		
		// For example, a first load with 3 comments adds the footer and removes the detail view's
		// button. A first load with 0 comments shows the detail view's button instead. Once the
		// footer exists, later loads take neither branch.
		if (!isFooterAdded && pItems.size() > 0) {
			VideoDetailFragment.getInstance().deleteCommentButton();
			// Before KitKat a footer can only be added while the list has no adapter.
			getListView().setAdapter(null);
			getListView().addFooterView(footerView);
			isFooterAdded = true;
			addCommentBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					new AddCommentDialog().showAddCommentDialog();
				}
			});
		}else if(!isFooterAdded){
			VideoDetailFragment.getInstance().addCommentButton();
		}	
		// The adapter is set after addFooterView so the list wraps it together with the footer.
		setListAdapter(mAdapter);
	    setListShown(true);
	    // Set the empty text in case that there are no comments on the list.
		setEmptyText(getString(R.string.sNoComments));
	 }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	    onLoadJsonStart();
	    setHasOptionsMenu(true);
		setListShown(false);
	}
	
	@Override
	public void onLoadJsonStart() {
		// The arguments are copied so the service receives the request's data; without them an
		// empty bundle is sent.
		Intent i = new Intent("com.solvelio.vk.player.intent.action.GET_COMMENTS").setPackage(getActivity().getPackageName());
		if (getArguments() != null) {
			i.putExtras(getArguments()); // transfer data
		}else{
			Bundle bundle = new Bundle();
			i.putExtras(bundle); // transfer data
		}
		// The superclass's mReceiver is passed under the STATUS_RECEIVER key alongside the request
		// data.
		i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
		getActivity().startService(i);
	}
	
	  private class AddCommentDialog implements View.OnClickListener, DialogInterface.OnShowListener{

		  AlertDialog dialog;
		  EditText comment;
		  public void showAddCommentDialog(){
			  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			  builder.setTitle(R.string.sAddCommentHeader);
			  View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_comment_dialog, null);
			  comment = (EditText)view.findViewById(R.id.commentVideo);
			  builder.setView(view);
			  // A null listener leaves the default auto-dismiss; onShow replaces it so that an
			  // empty comment can keep the dialog open.
			  builder.setPositiveButton(R.string.sAddCommentBtn, null);
			  builder.setNegativeButton(R.string.cancelAddRadio, null);
			  dialog = builder.create();			
			  dialog.setOnShowListener(this);
			  dialog.setCanceledOnTouchOutside(false);
			  dialog.show();
		  }
		  
		  public void onClick(View v)	{
			  // Zero characters in the EditText only shows a toast, and the dialog is not
			  // dismissed.
			  if(comment.length() == 0){
				  Toast.makeText(getActivity(),R.string.sEmptyComment,Toast.LENGTH_SHORT).show();
			  }else{
				  // This local string shadows the field, so this.comment is needed to reach the
				  // EditText.
				  String comment = this.comment.getText().toString();
				  Intent postComment = new Intent("com.solvelio.vk.player.intent.action.POST_VIDEO_COMMENT").setPackage(getActivity().getPackageName());
				  if (getArguments() != null) {
					  postComment.putExtras(getArguments());
				  }else{
					  Bundle bundle = new Bundle();
					  postComment.putExtras(bundle); // transfer data
				  }
				  getActivity().startService(postComment.putExtra("comment", comment));
				  dialog.dismiss();
			  }
		  }
		  
			public void onShow(DialogInterface dialog) {
				// The positive button exists only once the dialog has been shown, which is why it
				// is wired here and not in showAddCommentDialog.
				Button positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(this);
			}
	  }
}
