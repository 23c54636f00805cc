/*
 * A feedback form with a topic spinner, a message box and an optional reply address. Send builds
 * the subject from the chosen topic and adds the address to the body. It then opens the system
 * chooser for an email intent, unless the combined text is blank.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.solvelio.vk.player.R;

public class RateFeedback extends Dialog implements android.view.View.OnClickListener {
	private Spinner topicSpinner;
	private Button sendButton;
	private EditText textBox, email;
	private String[] topics;
	private Context mContext;

	public RateFeedback(Context context) {
		super(context);
		mContext = context;
		this.setTitle(context.getResources().getString(R.string.sFeedbackButton));
		this.setContentView(R.layout.feedback_dialog);

		topicSpinner = (Spinner) findViewById(R.id.rFeedbackSpinner);
		// Topics come from the feedback_topics array resource, and the spinner shows them in
		// order.
		topics = mContext.getResources().getStringArray(R.array.feedback_topics);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, topics);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		topicSpinner.setAdapter(adapter);

		email = (EditText) this.findViewById(R.id.email);
		textBox = (EditText) this.findViewById(R.id.rFeedbackText);

		sendButton = (Button) this.findViewById(R.id.rFeedbackSendButton);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rFeedbackSendButton) {
			String topic = "Android feedback: ";
			// The selected item is joined as a string, so the subject reads "Android feedback: "
			// plus the topic.
			topic += topicSpinner.getSelectedItem();
			String text = textBox.getText().toString();
			String emailToFeedback = email.getText().toString();
			if (text == null) {
				text = "";
			}
			// The address is added before the blank check. An empty message with address "a@b"
			// becomes " email to feedback: a@b", which passes the check and is sent.
			if (!emailToFeedback.equals("")) {
				text += " email to feedback: " + emailToFeedback;
			}
			// Only whitespace counts as empty. The dialog stays open after the toast because of
			// this early return.
			if (("").equals(text.trim())) {
				Toast.makeText(mContext, R.string.sEmptyFeedback, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@feedback.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, topic);
			i.putExtra(Intent.EXTRA_TEXT, text);
			try {
				// The chooser lets the user pick a mail app. If none can open it, a toast is shown
				// instead.
				mContext.startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(mContext, R.string.sNoEmailClient, Toast.LENGTH_SHORT).show();
			}
		}
		// Reached after a send attempt, or when the tap came from any view other than the send
		// button.
		this.dismiss();
	}
}
