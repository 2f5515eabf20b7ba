/*
 * Shows the comments of a photo passed as the "photo" extra and lets the user post, delete or
 * report them. All tasks share the comments list that the adapter displays, and a null entry in it
 * marks a row with no data yet: one at start, one appended while a post is sent, and one in place
 * of a row being deleted. Every successful change ends with DownloadCommentsTask, which replaces
 * the whole list from the server and updates numComments. On back, the photo's list index and the
 * new comment count go back to the caller while no download is pending.
 */
package com.syvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.syvador.adapter.CommentsAdapter;
import com.syvador.bean.Comment;
import com.syvador.bean.Photo;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen only; the comment data lives in the comments list below.
 */
public class CommentsActivity extends TransparentActivity {

	List<Comment> comments;
	private ListView commentListView;
	private EditText commentText;
	private Photo photo;
	private CommentsAdapter adapter;
	private Comment pendingComment;
	private View pubButton;
	private int position;
	/**
	 * Starts at the photo's own count and is replaced by the size of each successful download.
	 */
	private long numComments;
	/**
	 * False while a download is running; onBackPressed sends the count back only when it is true.
	 */
	private boolean loaded = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);
		setExplodeFunct();
		commentListView = (ListView) findViewById(R.id.listView1);
		photo = (Photo) getIntent().getSerializableExtra("photo");
		// Without a photo there is nothing to load, so the screen closes at once.
		if (photo == null) {
			finish();
			return;
		}
		numComments = photo.getNumCommenti();
		noTextContent.setText(getString(R.string.no_comments_available));

		pubButton = findViewById(R.id.pubButton);
		pubButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishComment();
			}
		});

		comments = new ArrayList<Comment>();
		// A single null row fills the list until the first download replaces the contents.
		comments.add(null);
		adapter = new CommentsAdapter(this, comments);
		commentListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		commentListView.setAdapter(adapter);
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(CommentsActivity.this, ProfileActivity.class);
				Comment commento = (Comment) commentListView.getItemAtPosition(position);
				User user = new User();
				// Opens the author's profile with a User built from the comment's id and name
				// alone.
				user.setUserID(commento.getUserId().toString());
				user.setName(commento.getCommentUser());
				intent.putExtra("user", user);
				startActivity(intent);

			}

		});

		commentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

				Comment commento = (Comment) commentListView.getItemAtPosition(position);
				String idUtente = iPlaceApplication.getMyUser().getIdUtente();
				// A user whose trimmed idUtente equals "2" may delete any comment.
				boolean isAdmin = idUtente.trim().equals("2");
				// Owners of the photo, authors of the comment and that user get the delete dialog;
				// everyone else can only report it, and no_fb users get neither.
				if (no_fb)
					showCheckNoFbMessage();
				else if (photo.getIdUtenteFB().equals(iPlaceApplication.getMyUser().getUserID())
						|| commento.getUserId().toString().equalsIgnoreCase(iPlaceApplication.getMyUser().getUserID()) || isAdmin)
					showDeleteDialog(String.valueOf(commento.getCommentId()), position);
				else
					showSignalDialog(String.valueOf(commento.getCommentId()), position);
				// Returning true consumes the long press so the profile click does not also fire.
				return true;
			}
		});

		commentText = (EditText) findViewById(R.id.editText1);

		commentText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result;
				// Only the Enter key-down publishes and is consumed; all other keys return false
				// and reach the field as usual.
				if (result = (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {
					publishComment();
				}
				return result;
			}
		});
		Intent intent = getIntent();
		position = intent.getIntExtra("index", -1);

		new DownloadCommentsTask().executeAsyncTask();
	}

	/**
	 * Blank or whitespace-only text is ignored, but non-blank text is sent untrimmed, and the
	 * field is cleared before the server answers.
	 */
	private void publishComment() {
		if (no_fb) {
			showCheckNoFbMessage();
		} else if (!commentText.getText().toString().trim().equals("")) {
			pendingComment = new Comment();
			pendingComment.setComment(commentText.getText().toString());
			pendingComment.setPhotoId(Long.valueOf(photo.getIdFoto()));
			pendingComment.setUserId(Long.parseLong(iPlaceApplication.getMyUser().getUserID()));
			new SetCommentTask().executeAsyncTask(pendingComment);
			commentText.setText("");
		}
	}

	@Override
	public void onBackPressed() {

		Intent data = new Intent();
		// Data goes back only if the screen was opened with an "index" extra and no download is
		// pending; e.g. index 3 and a photo going from 5 to 6 comments return index 3 and
		// num_comments 6.
		if (position >= 0 && loaded) {
			data.putExtra("index", position);
			data.putExtra("num_comments", (int) numComments);
			setResult(Activity.RESULT_OK, data);
		} else {
			setResult(Activity.RESULT_OK);
		}
		super.onBackPressed();
	}

	/**
	 * Removes one comment at the given list position, hiding the row first.
	 */
	private class DeleteCommentTask extends MyAsyncTask<Void, Void, Boolean> {
		private String commentID;
		private int position;
		private Comment comment;

		DeleteCommentTask(String commentID, int position) {
			this.commentID = commentID;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The row is replaced by null at once. A successful delete then reloads
						// the whole list; a failed one puts the row back.
						comment = comments.set(position, null);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			User user = iPlaceApplication.getMyUser();
			return ConnectionUtil.deleteComment(user, commentID, photo.getIdFoto());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A successful delete reloads everything instead of removing the row, so numComments
			// is recounted from the server.
			if (result)
				new DownloadCommentsTask().executeAsyncTask();
			else {
				comments.set(position, comment);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class DownloadCommentsTask extends MyAsyncTask<Object, Void, Void> {

		private List<Comment> commentsTmp;

		@Override
		protected void onPreExecute() {
			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						noContent.setVisibility(View.GONE);
						// Blocks onBackPressed from returning a stale count until onPostExecute
						// finishes.
						loaded = false;
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The server list replaces everything, including placeholders; -1L is passed as the
			// second argument unchanged.
			commentsTmp = ConnectionUtil.getComments(Long.valueOf(photo.getIdFoto()), -1L);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// A null reply keeps the current list and count, but loaded still goes
						// back to true.
						if (commentsTmp != null) {
							if (commentsTmp.isEmpty()) {
								noContent.setVisibility(View.VISIBLE);
							}
							numComments = commentsTmp.size();
							comments.clear();
							comments.addAll(commentsTmp);
						}
						adapter.notifyDataSetChanged();
						loaded = true;
					}
				});
			}
		}
	}

	private class SetCommentTask extends MyAsyncTask<Object, Void, Void> {
		@Override
		protected void onPreExecute() {
			if (isRunning) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Appends a null row at the end so the new comment has a place in the list
						// while it is sent.
						comments.add(comments.size(), null);
						noContent.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			ConnectionUtil.setComment((Comment) params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The reload runs whatever setComment returned, and its list replaces the placeholder
			// row.
			new DownloadCommentsTask().executeAsyncTask();
		}
	}

	/**
	 * The delete task runs only after the user confirms; cancel just closes the dialog.
	 */
	public void showDeleteDialog(final String commentID, final int position) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.warning));
		alertDialog.setMessage(getString(R.string.delete_comment));
		alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new DeleteCommentTask(commentID, position).executeAsyncTask();
			}
		});
		alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Collects a free-text reason, which may be empty, and sends it with the comment id.
	 */
	public void showSignalDialog(final String commentID, final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final EditText input = new EditText(this); 
		alertDialog.setTitle(getString(R.string.report_comment));
		alertDialog.setMessage(getString(R.string.insert_a_message));
		alertDialog.setView(input);
		alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String msg = input.getText().toString();
				new AlertCommentTask(msg, commentID).executeAsyncTask();
				
			}
		});
		alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	private class AlertCommentTask extends MyAsyncTask<Object, Void, Boolean> {

		private String msg;
		private String commentID;

		public AlertCommentTask(String msg, String commentID) {
			this.msg = msg;
			this.commentID = commentID;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			User user = iPlaceApplication.getMyUser();
			return ConnectionUtil.setAlertComment(user, msg, commentID);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			String esito;
			if (result)
				esito = getString(R.string.report_sent);
			else
				esito = getString(R.string.report_not_sent);
			// The toast shows the outcome of the report; the comment list is left as it is.
			Toast.makeText(getApplicationContext(), esito, Toast.LENGTH_SHORT).show();
		}
	}

}
