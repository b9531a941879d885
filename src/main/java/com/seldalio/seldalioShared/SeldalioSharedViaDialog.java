/*
 * Lists a job's via addresses and lets the user select, reorder, delete or edit them, or pick a
 * new one through the quick search screen. Rows are selected by swipe or tap through a
 * GestureDetector fed from the list's touch listener. selectedListPos holds the selected row and
 * viaIdx the via being acted on, and isValid gates edit, delete, move and swap. Those edits change
 * job.vias directly, while Cancel and back put back the Vias object built at construction. Editing
 * and searching need a request code, so the three-argument constructor leaves the rows read-only.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.seldalio.adapters.SeldalioSharedViaAdapter;
import com.seldalio.common.Vias;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

public class SeldalioSharedViaDialog extends AppCompatDialog implements AdapterView.OnItemClickListener, Animation.AnimationListener, View.OnClickListener{

	Job job;
	/**
	 * Built from job.vias when the dialog is created and assigned back to job.vias on Cancel or
	 * back.
	 */
	Vias viaBackup;
	Context context;
	LinearLayout linOptions;
	ListView lvVias;
	Animation ain; 
	Animation aout;
	SeldalioSharedSaveCancelView saveCancelView;
	Button buttonViaOk;
	Button buttonViaCancel;
	Button buttonViaEdit;
	Button buttonViaUp;
	Button buttonViaDown;
	Button buttonViaDelete;
	boolean editable = true;
	viaSwapListener viaSwap;
	GestureDetector detector;
	
	SeldalioSharedViaAdapter adapter = null;
	
	/**
	 * -1 means no row is selected; otherwise it is the adapter row shown as selected.
	 */
	int selectedListPos = -1;
	int viaIdx = 0;
	/**
	 * Request code for the quick search launch; -1 turns off editing and searching.
	 */
	int viaReqCode = -1;
	
	/**
	 * True when the owner is the booking confirmation screen; swipe, tap and long-press selection
	 * are then ignored.
	 */
	boolean viewing = false;
	
	
	public SeldalioSharedViaDialog(Context context, int theme, Job job) {
		super(context, theme);
		init(context, job, -1);
		
	}
	
	public SeldalioSharedViaDialog(Context context, int theme, Job job, int reqCode) {
		super(context, theme);
		init(context, job, reqCode);
		
	}

	private void init(Context context, Job job, int reqCode) {
		
		this.context = context;
		if (context instanceof Activity)
			setOwnerActivity((Activity) context);
		
		if(getOwnerActivity() instanceof SeldalioSharedBookConfirmActivity)
			viewing = true;
		
		this.job = job;
		viaBackup = new Vias(job.vias);
		viaReqCode = reqCode;
		if(viaReqCode == -1)
			editable = false;
		
		viaSwap = new viaSwapListener();
		if(this.job != null)
			adapter = new SeldalioSharedViaAdapter(this.context, this.job, this, this, viaSwap);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vias_updated);
		setCancelable(true);

		detector = new GestureDetector(context, new SeldalioSharedViaDialog.swipeListener());

		buttonViaOk = (Button) findViewById(R.id.bViaOk);
        buttonViaOk.setOnClickListener(this);
        buttonViaCancel = (Button) findViewById(R.id.bViaCancel);
        buttonViaCancel.setOnClickListener(this);
		linOptions = (LinearLayout) findViewById(R.id.linLayoutViaAddressOptions);

		lvVias = (ListView) findViewById(R.id.listViewVias);
		lvVias.setOnItemClickListener(this);
		if(adapter != null)
			lvVias.setAdapter(adapter);

		// The detector sees every touch, but the listener returns false, so the list still does
		// its own scrolling and item clicks.
		lvVias.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});
		
		saveCancelView = (SeldalioSharedSaveCancelView) findViewById(R.id.seldalioSharedSaveCancelViewVia);
		saveCancelView.SetClickListener(this);
		saveCancelView.SetSubTitle(context.getString(R.string.via_addresses));
		saveCancelView.HideBack();
		
		// ain slides the options panel up and aout slides it down; only the end of ain hides the
		// panel.
		ain = AnimationUtils.loadAnimation(context, R.anim.slideup);
		ain.setAnimationListener(this);
		aout = AnimationUtils.loadAnimation(context, R.anim.slidedown);
		aout.setAnimationListener(this);
	}


	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		LOG.i("BOOKER", "VIA TOUCH:" + id);
		
		if(id == R.id.imageButtonBack) {
			//set to previous vias
			job.vias = viaBackup;
			dismiss();
		}
		else if (id == R.id.bViaRowEdit) {
			if(isValid())
				selectAddress(true);
		}
		else if (id == R.id.bViaRowDelete) {
			if(isValid()) {
				job.vias.removeVia(viaIdx);
				selectedListPos = -1;
				adapter.setSelectedPosition(selectedListPos);
			}
		}
		else if(id == R.id.bViaOk) {
			dismiss();
		}
		else if (id == R.id.bViaCancel) {
			job.vias = viaBackup;
			dismiss();
		}
		
		// Runs after every click, even after dismiss: aout while the adapter still shows a
		// selection, otherwise ain, whose end hides the options panel.
		linOptions.startAnimation(adapter.isSelected() ? aout : ain);
	}
	
	/**
	 * Moves the selected via one step up or down, then clears the selection.
	 */
	private void updown(boolean bup) {
	
		if(isValid()) {
			if(bup)
				job.vias.up(viaIdx);
			else
				job.vias.down(viaIdx);
			
			selectedListPos = -1;
			adapter.setSelectedPosition(selectedListPos);
		}
	}
	
	private void updateTitle(){
	
		String title = context.getString(R.string.via);
		
		// For example, three vias give the subtitle "<via text> - (3)"; with none, only the via
		// text is shown.
		int viaCount = job.vias.getCount();
		
		if(viaCount > 0)
			title = title + " - (" + viaCount + ")";	
		
		saveCancelView.SetSubTitle(title);
	}
	
	private boolean isValid() {
		boolean result = true;
		
		// The job must exist, a row must be selected and the via at viaIdx must report a valid
		// address.
		if(job == null || selectedListPos == -1 || job.vias.getAddress(viaIdx).isValid() == false)
			result = false;
		
		return result;
	}

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
    	
		if(editable) {
			
			int listCount = adapter.getCount();
			LOG.i("BOOKER", "selected pos = " + pos + " count = " + listCount);
			// The last adapter row is not treated as a via. Tapping it sets viaIdx to -1 and opens
			// the search without edit mode. With a count of four, pos 3 does this, while pos 0 to
			// 2 only set viaIdx.
			if(pos == listCount - 1) {
				selectedListPos = 0;
				viaIdx = -1;
				selectAddress();
			}
			else {
				viaIdx = pos;
				if(viaIdx < 0)
					viaIdx = 0;
				
				
				if(editable == false) {
					linOptions.setVisibility(View.GONE);
				}
			}
		}
    }
    

	/**
	 * Also tells the adapter whether to mark rows as editable.
	 */
	public void setRowsEditable(boolean value) {
		
		editable = value;
		if(adapter != null)
			adapter.setEditableMark(editable);
	}
	
	
	private void selectAddress(boolean... edit) {
	
		// Without a request code nothing is launched, but the dialog still closes.
		if(viaReqCode != -1) {
			Intent intent = new Intent(context, SeldalioSharedQuickSearchActivity.class);


			boolean edit_mode = (edit.length > 0) ? edit[0] : false;
			intent.putExtra("REQ_CODE", viaReqCode);
			intent.putExtra("VIA_INDEX", viaIdx);
			intent.putExtra("VIA_TOTAL_COUNT", job.vias.getCount());
			// The map centre and current address are sent only when editing a valid via. Because
			// edit_mode is false in add mode, the check stops before getAddress could be called
			// with -1.
			if( viaIdx != job.vias.getCount() && edit_mode && job.vias.getAddress(viaIdx).isValid()) {
				intent.putExtra("CENTER_MAP_LAT", job.vias.getAddress(viaIdx).latitude);
				intent.putExtra("CENTER_MAP_LNG", job.vias.getAddress(viaIdx).longitude);
				intent.putExtra("VIA_ADDRESS", job.vias.getAddress(viaIdx));
			}

			intent.putExtra("SELECTED_VEH_TYPE", job.vehicleType);
			intent.putExtra("QUICK_BOOKING", true);

			if(edit_mode)
			{
				intent.putExtra("EDIT_MODE", true);
			}
				
			// The result goes to the owner activity under viaReqCode, not to this dialog.
			getOwnerActivity().startActivityForResult(intent, viaReqCode);
			
		}
    	dismiss();
	}

	@Override
	public void onAnimationEnd(Animation a) {
		
		if(a.equals(ain)) {
			linOptions.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	    
	}


    /**
     * Given to the adapter. Swaps the via at via_index with the selected row and clears the
     * selection, only when isValid passes.
     */
    public class viaSwapListener {
        public void swapVias(int via_index) {
            if(isValid()) {
                job.vias.swap(via_index, selectedListPos);
                selectedListPos = -1;
                adapter.setSelectedPosition(selectedListPos);
            }
        }
    }


    private class swipeListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * dX is the scroll distance since the previous event, old x minus new x, so a value above
         * 20 means a move of more than 20 pixels to the left.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {

            LOG.i("BOOKER", "VIA FLING: " + dX);

            if (dX > 20f) {

                // swiped new via item so show panel

                int pos = lvVias.pointToPosition((int) e1.getX(), (int) e1.getY());
                LOG.i("BOOKER", "VIA SWIPE  ID: " + pos);
                // The last row and read-only viewing are excluded; the row under the first touch
                // becomes both the selected row and the via acted on.
                if(pos != adapter.getCount() -1 && viewing == false) {
                    if (selectedListPos != pos) {
						selectedListPos = pos;
						viaIdx = pos;
                        adapter.setSelectedPosition(selectedListPos);
                    }
                }

            } else if(dX < -20) {

                int pos = lvVias.pointToPosition((int) e1.getX(), (int) e1.getY());
                LOG.i("BOOKER", "VIA SWIPE  ID: " + pos);
                if(pos != adapter.getCount() -1 && viewing == false){
                    if(adapter.isSelected() && selectedListPos == pos){
						selectedListPos = pos;
                        adapter.setSelectedPosition(selectedListPos);
						selectedListPos = -1;
                    }
                }
            }
            else{
                return false; // we didn't handle the event. Call default handler
            }

            return true;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {

            int pos = lvVias.pointToPosition((int) e.getX(), (int) e.getY());
            LOG.i("BOOKER", "VIA SWIPE  ID: " + pos);
             // A tap selects a different row; a tap on the selected row passes it again and clears
             // selectedListPos.
             if(pos != adapter.getCount() -1 && viewing == false){
                if(selectedListPos != pos){
					selectedListPos = pos;
                    adapter.setSelectedPosition(selectedListPos);
                }
				else if(adapter.isSelected() && selectedListPos == pos){
					selectedListPos = pos;
                    adapter.setSelectedPosition(selectedListPos);
					selectedListPos = -1;
				}
            }

            return true;
        }

        public void onLongPress(MotionEvent e) {

			LOG.i("BOOKER", "LONGPRESSED");
            // position of the pressed row among the visible children
            int pos = lvVias.pointToPosition((int) e.getX(), (int) e.getY()) - lvVias.getFirstVisiblePosition();
            // pos is relative to the first visible row: with row 5 first visible and row 7
            // pressed, pos is 2 and selectedListPos becomes 7. A press off any row gives a
            // negative pos and is ignored.
            if(pos >= 0 && pos + lvVias.getFirstVisiblePosition() != adapter.getCount() -1 && viewing == false) {
                selectedListPos = pos + lvVias.getFirstVisiblePosition();
                // The row view's tag is cast to CharSequence and used as both the clip label and
                // its text item, so every row needs a text tag.
                ClipData.Item newItem = new ClipData.Item((CharSequence) lvVias.getChildAt(pos).getTag());
                String[] clipDescription = {"text/plain"};
                ClipData clip = new ClipData((CharSequence) lvVias.getChildAt(pos).getTag(), clipDescription, newItem);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(lvVias.getChildAt(pos));
                lvVias.getChildAt(pos).startDrag(clip, shadowBuilder, null, 0);

                super.onLongPress(e);
            }
        }
    }

}
