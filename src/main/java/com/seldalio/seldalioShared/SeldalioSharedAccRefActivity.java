/*
 * Lets the user view and edit the reference values of the application's current job, one labelled
 * row per reference. onCreate fills the rows from the job's references list. The back button and
 * the back key both copy each row's text into its reference, store the list on the job and finish.
 * Row i of every view array belongs to list item i.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.References;
import com.seldalio.job.Job;

import java.util.List;

public class SeldalioSharedAccRefActivity extends Activity implements
		View.OnClickListener {
	
	/**
	 * The three view arrays are filled in the same row order, so index i in each refers to the
	 * same on-screen row.
	 */
	TextView tvAccRef[] =  new TextView[4];
	EditText editAccRef[] = new EditText[4];
	List<References> accRefs = null;
	SeldalioSharedSaveCancelView viewSaveCancelAccRef;
	Job curJob = null;
	LinearLayout linLayoutAccRef[] = new LinearLayout[4];
	
	@Override
	public void onBackPressed() {
		setAccRefAndFinish();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.imageButtonBack) {
			setAccRefAndFinish();
		}
	}

	private void setAccRefAndFinish() {
		if(accRefs != null) {
			int items = accRefs.size();
			for (int i = 0; i < items; i++) {
				// Item i takes the text of edit field i, so a two-item list updates only fields 0
				// and 1.
				accRefs.get(i).refValue = editAccRef[i].getText().toString();
			}
		}
		//Set the input to the current job
		if(curJob != null) {
			// Stores the list back on the job; if the job had no list, this writes null.
			curJob.references = accRefs;
		}
		finish();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acref);
		
		viewSaveCancelAccRef = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelAccRefs);
		viewSaveCancelAccRef.SetSubTitle(getString(R.string.acc_refs));
		viewSaveCancelAccRef.SetClickListener(this);
	
		tvAccRef[0] = (TextView)findViewById(R.id.textViewAccRef1);
		tvAccRef[1] = (TextView)findViewById(R.id.textViewAccRef2);
		tvAccRef[2] = (TextView)findViewById(R.id.textViewAccRef3);
		tvAccRef[3] = (TextView)findViewById(R.id.textViewAccRef4);
		
		editAccRef[0] = (EditText)findViewById(R.id.editAccRef1);
		editAccRef[1] = (EditText)findViewById(R.id.editAccRef2);
		editAccRef[2] = (EditText)findViewById(R.id.editAccRef3);
		editAccRef[3] = (EditText)findViewById(R.id.editAccRef4);
		
		linLayoutAccRef[0] = (LinearLayout)findViewById(R.id.linLayoutAccRef1);
		linLayoutAccRef[1] = (LinearLayout)findViewById(R.id.linLayoutAccRef2);
		linLayoutAccRef[2] = (LinearLayout)findViewById(R.id.linLayoutAccRef3);
		linLayoutAccRef[3] = (LinearLayout)findViewById(R.id.linLayoutAccRef4);
		curJob = SeldalioSharedApplication.getInstance().currentJob();
		if(curJob != null) {
			accRefs = curJob.references;
			if(accRefs != null) {
				int items = accRefs.size();
				for (int i = 0; i < items; i++) {
					// Only rows with a matching reference are made visible here; other rows keep
					// the visibility set in the layout.
					linLayoutAccRef[i].setVisibility(View.VISIBLE);
					References r = accRefs.get(i);
					if(r.mandatory) {
						// A hint only shows while the field is empty.
						editAccRef[i].setHint(R.string.mandatory);
					}
					editAccRef[i].setText(r.refValue);
					tvAccRef[i].setText(r.reference);
				}
			}
		}
	}

	
}
