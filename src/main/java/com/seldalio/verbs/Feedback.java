/*
 * Exchanges job feedback under the verb "feedback". The request carries a user id, a job and an
 * answer array; the reply, read through GetObject as feedbackResponse, carries questions, a thanks
 * string and answers.
 */
package com.seldalio.verbs;

import com.seldalio.common.Answer;
import com.seldalio.common.Question;

public class Feedback extends Verb {

	public class feedbackRequest {
		public int userID;
		public int job;
		public Answer[] answers;
	}

	public class feedbackResponse {
		public Question[] questions;
		public String thanks;
		public Answer[] answers;
	}

	public feedbackRequest req = new feedbackRequest();
	public feedbackResponse resp = new feedbackResponse();

	public Feedback() {
		super("feedback");
	}

	@Override
	public String request() {
		return JSONString(req);
	}

	@Override
	public Object response(String in) {
		return GetObject(in, feedbackResponse.class);
	}
}
