/*
 * Builds one feedback row per Question, showing a text field for qType 1 and a rating bar for any
 * other type. What the user enters goes into currAnswers at the same index as its question. When
 * previous answers are given, they fill the fields and lock them. getAnswers returns the live
 * array, with null entries for unanswered questions.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.seldalio.common.Answer;
import com.seldalio.common.Question;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;

public class SeldalioSharedFeedbackAdapter extends BaseAdapter {
	Context context;
	Question[] questions;
	Answer[] prevAnswers;
	Answer[] currAnswers;
	LayoutInflater inflater;

	public SeldalioSharedFeedbackAdapter( Context context, Question[] qs, Answer[] as ){
		this.context = context;
		this.questions = qs;
		this.prevAnswers = as;
		// Sized to the question count; each entry stays null until the user types or rates.
		this.currAnswers = new Answer[qs.length];
		LOG.i("BOOKER","FEEDBACK ADAPTER: QUESTIONS: "+questions.length+", CURRANSWERS: "+currAnswers.length);
	}

	@Override
	public int getCount() {
		return questions.length;
	}

	@Override
	public Object getItem(int pos) {
		// Returns the current answer, or null when that question has no answer yet.
		if ( currAnswers[pos] != null )
			return currAnswers[pos];
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// A new row is inflated for every position, ignoring convertView.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.feedback_row, parent, false);
		TextView questionText = (TextView) rowView.findViewById(R.id.tvQuestionName);
		questionText.setText(questions[pos].qOrder+". "+questions[pos].qText);
		
		final EditText etAnswerField = (EditText) rowView.findViewById(R.id.etAnswerField);
		RatingBar rb = (RatingBar) rowView.findViewById(R.id.ratingBar);
		
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Each rating change replaces the whole entry with a new Answer that holds only
				// the question id and the rating.
				currAnswers[pos] = new Answer();
				currAnswers[pos].qID = questions[pos].qID;
				currAnswers[pos].aRate = ratingBar.getRating();
			}
		});
		/*
		 * Fill the fields with previous answers
		 */
		if ( prevAnswers != null && prevAnswers.length > 0 ){
			// Each fill runs in its own try block, so a missing previous answer leaves that field
			// editable and the rest still runs. One case is fewer previous answers than questions.
			try{
				etAnswerField.setText(prevAnswers[pos].aText);
				etAnswerField.setEnabled(false);
			}catch(Exception ex){}
			try{
				rb.setRating(prevAnswers[pos].aRate);
				rb.setIsIndicator(true);
			}catch(Exception ex){
			}
		}
		/*
		 * Fill the fields with the answers given so far (a row made again)
		 */
		if ( currAnswers[pos] != null ){
			// The text is set before the watcher below is attached, so restoring it does not fire
			// the watcher.
			etAnswerField.setText(currAnswers[pos].aText);
			rb.setRating(currAnswers[pos].aRate);
		}
		/*
		 * Add a Text watcher to set current answers (current pos)
		 */
		etAnswerField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
				// As with the rating listener, each keystroke replaces the entry with a new Answer
				// holding only the question id and the text.
				currAnswers[pos] = new Answer();
				currAnswers[pos].qID = questions[pos].qID;
				currAnswers[pos].aText = sequence.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		// Type 1 hides the rating block; any other type hides the text field.
		if ( questions[pos].qType == 1 ){ // text
			View linRate = rowView.findViewById(R.id.ratingLinLayout);
			linRate.setVisibility(View.GONE);
		}else{ // rate
			etAnswerField.setVisibility(View.GONE);
		}
		return rowView;
	}
	/**
	 * Returns the array itself, so edits made later in the list still show up in it.
	 */
	public Answer[] getAnswers(){
		return currAnswers;
	}
}
