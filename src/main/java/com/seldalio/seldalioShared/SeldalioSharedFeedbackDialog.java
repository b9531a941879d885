/*
 * Loads a job's feedback questionnaire from the server and submits the user's answers. Loading in
 * onCreate and submitting both send a Feedback request carrying the user id and job id. Each reply
 * reaches onTaskComplete, which decides by content: a thanks message closes the dialog, questions
 * fill the list, and anything else shows an error and closes. If the reply includes existing
 * answers, the form counts as already submitted and the OK button only dismisses.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.adapters.SeldalioSharedFeedbackAdapter;
import com.seldalio.common.Answer;
import com.seldalio.common.Question;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Feedback;
import com.seldalio.verbs.Verb;

public class SeldalioSharedFeedbackDialog extends Dialog implements View.OnClickListener, AsyncTaskCompleteListener{
	Context context;
	SeldalioSharedFeedbackAdapter feedbackAdapter;
	ListView mFeedbackList;
	TextView feedbackOk;
	TextView feedbackRateApp;
	Question[] questions;
	Answer[] answers;
	/**
	 * Stays -1 only if the constructor is never used; every request sends it as the job id.
	 */
	int jobId=-1;
	JsonReqRespHandler jsonFeedbackReqHandler;
	boolean submitted = false;
	/**
	 * setCurrentJob must be called before a reply with existing answers arrives, because
	 * onTaskComplete then sets feedbackLeft on it.
	 */
	private Job job;

	
	public SeldalioSharedFeedbackDialog(Context context, int theme,Question[] quests,Answer[] answers,int jobID){
		super(context,theme);
		this.answers = answers;
		this.questions = quests;
		this.jobId = jobID;
		init(context);
	}
	
	private void init(Context context){
		this.context = context;
		// The owner activity is set only when the dialog was created from an Activity context.
		if(context instanceof Activity){
			setOwnerActivity((Activity)context);
		}
	}
	
	public void setCurrentJob (Job j){
		this.job =j;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.feedback_layout);
		setCancelable(true);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mFeedbackList = (ListView)findViewById(R.id.lvQuestions);


		feedbackOk = (TextView)findViewById(R.id.feedbackOkButton);
		feedbackOk.setOnClickListener(this);

		// The request goes out as soon as the dialog is built, and the list stays empty until
		// onTaskComplete calls initAdapter.
		getFeedback();
	}
	
	public void initAdapter(){
		mFeedbackList = (ListView)findViewById(R.id.lvQuestions);
		// A new adapter is built for each set of questions received, starting from any answers the
		// server returned.
		feedbackAdapter = new SeldalioSharedFeedbackAdapter(context,questions,answers);
		mFeedbackList.setAdapter(feedbackAdapter);
		
		
	}
	
	public void getFeedback(){
		Feedback feedbackq = new Feedback();
		feedbackq.req.userID = UserInfo.getInstance().getUser().userID;
		feedbackq.req.job = jobId;

		jsonFeedbackReqHandler = new JsonReqRespHandler(this);
		jsonFeedbackReqHandler.sendJSON(context, feedbackq, context.getString(R.string.please_wait_message));
	}
	
	public void sendAnswers(){
		Feedback feedbackq = new Feedback();
		feedbackq.req.userID = UserInfo.getInstance().getUser().userID;
		feedbackq.req.job = jobId;
		feedbackq.req.answers = feedbackAdapter.getAnswers();

		boolean required_err = false;

		// Only questions of type 0 are required. The adapter's answers array is read at the same
		// index as the questions array.
		for(int i=0;i<questions.length;i++){
			if(questions[i].qType == 0){
				if(feedbackAdapter.getAnswers()[i] == null || feedbackAdapter.getAnswers()[i].aRate < 1){ // an unrated rating question has a rating of zero
					required_err = true;
				}
			}
		}
		
		
		// When a required rating is missing, nothing is sent and the dialog stays open.
		if(required_err){
			Toast.makeText(context, context.getString(R.string.required_field), Toast.LENGTH_LONG).show();
		}else{
			jsonFeedbackReqHandler = new JsonReqRespHandler(this);
			jsonFeedbackReqHandler.sendJSON(context, feedbackq, context.getString(R.string.please_wait_message));
		}
	}

	@Override
	public void onClick(View v){
		int id = v.getId();
		if(id == R.id.feedbackOkButton){
			// Before submission the button sends the answers; after a reply shows existing
			// answers, it only closes the dialog.
			if(!submitted){
				sendAnswers();
			}else{
				dismiss();
			}
		}else if(id == R.id.rateButton){
		}
	}

	@Override
	public void onTaskComplete(String response) {
		LOG.i("BOOKER","FEEDBACK: "+response);

		Feedback feedback = new Feedback();
		Object respObj = feedback.response(response);

		// An unparseable reply closes the dialog without a message.
		if(respObj == null){
			LOG.i("BOOKER","FEEDBACK_RESP_NULL");
			dismiss();
		}else if(feedback.isErrorObj(respObj)){
			Verb.Error err = (Verb.Error)respObj;
			// An empty or missing error text falls back to the generic feedback_null message.
			String msg = err.error == null || err.error.length() == 0 ? context.getString(R.string.feedback_null): err.error;
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			dismiss();
		}else{
			feedback.resp = (Feedback.feedbackResponse)respObj;
			// Thanks is checked first, so a reply with both thanks and questions is treated as a
			// completed submission.
			if(feedback.resp.thanks != null){

				LOG.i("BOOKER","FEEDBACK THANKS:"+feedback.resp.thanks);
				
				Toast.makeText(context, feedback.resp.thanks, Toast.LENGTH_LONG).show();
				dismiss();
			}else if(feedback.resp.questions != null){
				questions = feedback.resp.questions;
				answers = feedback.resp.answers;
				initAdapter();
				
				// Existing answers mean the feedback was already submitted
				if(answers != null && answers.length>0){
					submitted = true;
					job.feedbackLeft = true;
					// The button label switches to OK to show that pressing it now only closes the
					// dialog.
					feedbackOk.setText(context.getResources().getString(R.string.ok));
				}
			}else{
				Toast.makeText(context, context.getString(R.string.feedback_null), Toast.LENGTH_SHORT).show();
				dismiss();
			}
		}
	}
}
