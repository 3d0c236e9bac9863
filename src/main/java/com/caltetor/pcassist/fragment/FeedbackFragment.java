/*
 * Collects a like or dislike choice, free text and contact details, and hands them to a mail app
 * through a share chooser. The like flag is reset to true each time the activity is created. It
 * decides which of the two buttons shows as selected and which label goes into the message
 * subject.
 */
package com.caltetor.pcassist.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.common.CommUtils;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener{
	private View btnSubmit;
	private View btnLike;
	private View btnDislike;
	
	/**
	 * True selects the like button and false selects dislike; setLike keeps exactly one of them
	 * selected.
	 */
	private boolean like;
	
	private ProgressDialog mProcessDialog;
	
	private EditText editTextWords;
	private EditText editTextContact;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, null);
		btnSubmit = view.findViewById(R.id.btn_submit);
		btnLike = view.findViewById(R.id.feedback_btn_like);
		btnDislike = view.findViewById(R.id.feedback_btn_dislike);
		editTextWords = (EditText) view.findViewById(R.id.feedback_words);
		editTextContact = (EditText) view.findViewById(R.id.feedback_contact);
	    btnSubmit.setOnClickListener(this);
	    btnLike.setOnClickListener(this);
	    btnDislike.setOnClickListener(this);		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		like = true;
		setLike();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_btn_like:
			like = true;
			setLike();
			break;
		case R.id.feedback_btn_dislike:
			like = false;
			setLike();
			break;
		case R.id.btn_submit:
			String contact = editTextContact.getText().toString();
			String words = editTextWords.getText().toString();
			// Contact is required; an empty words field is still sent.
			if ( TextUtils.isEmpty(contact)){
				CommUtils.sendToast(getString(R.string.feedback_need_contact));
			} else {
				// No feedback server: the user's mail app sends it.
				Intent send = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle email messages.
				send.setType("message/rfc822");
				// feedback_subject is a format string, and the like or dislike label fills its
				// argument.
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject,
						getString(like ? R.string.feedback_like : R.string.feedback_dislike)));
				// The body is the words, a blank line, then the contact; e.g. words "Works" and
				// contact "x" give "Works", an empty line, then "x".
				send.putExtra(Intent.EXTRA_TEXT, words + "\n\n" + contact);
				startActivity(Intent.createChooser(send, getString(R.string.feedback_submit)));
			}
			break;
		default:
			break;
		}
	}
	
	private void setLike(){
		btnLike.setSelected(like);
		btnDislike.setSelected(!like);
	}
	@Override
	public String getFragmentName() {
		return FeedbackFragment.class.getName();
	}

	

}
