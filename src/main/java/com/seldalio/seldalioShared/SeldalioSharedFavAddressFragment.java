/*
 * Shows the saved favourite addresses in a list where a tap or horizontal swipe selects one row
 * and reveals an options bar for editing, deleting and moving it up or down. The selected position
 * lives in the adapter, which this fragment queries; every change is written through the
 * FavAddress singleton by item id, and then the adapter is told to refreshData. Delete and edit
 * open dialogs whose results come back through onAlertDialogDone and OnEditDialogDone. A receiver
 * registered in onCreateView and unregistered in onDestroyView refreshes the list on the
 * "HomeAddUpdateFavsIntent" broadcast, and local changes are announced with the separate
 * "HomeAddUpdateSettingsIntent" action.
 */
package com.seldalio.seldalioShared;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.seldalio.adapters.SeldalioSharedFavAddressAdapter;
import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.utils.LOG;
import com.microsoft.appcenter.analytics.Analytics;

public class SeldalioSharedFavAddressFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, SeldalioSharedEditDialog.EditDialogDoneListener2 {
	SeldalioSharedFavAddressAdapter favAddAdapter;
	ListView lvFavAddress;
	Button buttonEdit;
	Button buttonDelete;
	Button buttonUp;
	Button buttonDown;
	Context context;
	/**
	 * Passed to the adapter in onCreate, so the adapter can call swapFavs with a target position.
	 */
	favSwapListener favSwap;
	GestureDetector detector;
	SeldalioSharedLinearLayout linLayoutFavAddOptions;	
	/**
	 * Scales only along X, from 0 to full width, pivoting on the view's right edge, so the options
	 * bar grows leftward from the right; shrinkAnimation is the reverse.
	 */
	ScaleAnimation expandAnimation = new ScaleAnimation(0.0f,1.0f,1.f,1.0f, Animation.RELATIVE_TO_SELF,1.0f,Animation.RELATIVE_TO_SELF,0.0f);
	ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f,0.0f,1.f,1.0f,Animation.RELATIVE_TO_SELF,1.0f, Animation.RELATIVE_TO_SELF,0.0f);
	final int anim_duration = 300;
	/**
	 * Tracks whether the options bar counts as hidden; the Up and Down buttons do nothing while it
	 * is true.
	 */
	boolean isHidden = true;
	/**
	 * Keeps the receiver from being registered twice if the view is rebuilt before onDestroyView
	 * has run.
	 */
	private boolean receiverRegistered = false;  
	private HomeAddressUpdateReceiverFav homeUpdReceiver = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created in onCreate rather than onCreateView, so the adapter and its selection outlive
		// view recreation. The fragment itself is the adapter's click listener, which is why
		// onClick also accepts the bFavEdit and bFavDelete ids alongside the bar's own buttons.
		favSwap = new favSwapListener();
		favAddAdapter = new SeldalioSharedFavAddressAdapter(getActivity(),true,this,favSwap);
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// With no parent container there is nothing to inflate into, so no view is built and no
		// receiver is registered.
		if(container==null) {
			return null;
		}
		
		detector = new GestureDetector(context,new gestureListener());
		expandAnimation.setDuration(anim_duration);
		shrinkAnimation.setDuration(anim_duration);

		View mainView = inflater.inflate(R.layout.favadds, container, false);
		
		buttonEdit = (Button)mainView.findViewById(R.id.buttonFavAddressEdit);
		buttonEdit.setOnClickListener(this);
		
		buttonDelete = (Button)mainView.findViewById(R.id.buttonFavAddressDelete);
		buttonDelete.setOnClickListener(this); 
		
		buttonUp = (Button)mainView.findViewById(R.id.buttonFavAddressUp);
		buttonUp.setOnClickListener(this); 
		
		buttonDown = (Button)mainView.findViewById(R.id.buttonFavAddressDown);
		buttonDown.setOnClickListener(this); 
		
		linLayoutFavAddOptions = (SeldalioSharedLinearLayout)mainView.findViewById(R.id.linLayoutFavAddOptions);
		linLayoutFavAddOptions.setAnimation(expandAnimation, shrinkAnimation);
		
		lvFavAddress = (ListView)mainView.findViewById(R.id.listViewFavAddress);
		lvFavAddress.setOnItemClickListener(this);
		lvFavAddress.setAdapter(favAddAdapter);
		// Every touch goes to the gesture detector for swipe, tap and long-press handling.
		// Returning false leaves the event unconsumed, so the ListView still scrolls normally.
		lvFavAddress.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				
 				return false;
			}    
        	});
		
		// Hides the bar at once when nothing is selected. A selection still held by the adapter
		// from an earlier view shows the bar straight away.
		showOptionsBox(false);
		
		if(!receiverRegistered){
			homeUpdReceiver = new HomeAddressUpdateReceiverFav();
			getActivity().registerReceiver(homeUpdReceiver,new IntentFilter("HomeAddUpdateFavsIntent"));
			receiverRegistered = true;
		} 
		return mainView;
	} 


	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	}
 

	@Override  
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.bFavDelete || id == R.id.buttonFavAddressDelete){
			// The deletion itself happens in onAlertDialogDone, which deletes whatever row is
			// selected when the dialog closes.
			SeldalioSharedAlertDialogFragment delQuest = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.r_u_sure_delete), getString(R.string.delete), SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
			delQuest.setClickListener(this);
			delQuest.show(getFragmentManager(),null);
		}else if(id == R.id.buttonFavAddressDown){
			if(!isHidden) moveUpDown(false); 
		}else if(id == R.id.bFavEdit || id == R.id.buttonFavAddressEdit){
			// The position handed to the dialog comes back as the position argument of
			// OnEditDialogDone, which uses it to find the address again.
			int pos = favAddAdapter.getSelectedItemPosition();
			if(pos >= 0){
				Address selAdr = (Address)favAddAdapter.getItem(pos);
				if(selAdr != null){
					SeldalioSharedEditDialog editHomeDialog = new SeldalioSharedEditDialog(getActivity(), getString(R.string.add_friendly_name),null,pos,selAdr.title,selAdr.notes);
					editHomeDialog.showSetHome(true);
					editHomeDialog.setSetHomeState(selAdr.isHome);
					editHomeDialog.setClickListener(this);
					editHomeDialog.showNotesFields(true);
					editHomeDialog.show();              			
				} 
			}
		}else if(id == R.id.buttonFavAddressUp){
			if(!isHidden) moveUpDown(true);
		}
	}


	@Override 
	public void onDestroyView() {
		if(receiverRegistered){
			getActivity().unregisterReceiver(homeUpdReceiver);
			homeUpdReceiver = null;
			receiverRegistered = false;
		} 

		super.onDestroyView();
	}


	@Override
	public void onAlertDialogDone(int request, int buttons, int result) {
		// On Yes with a selection, the row's adapter id is used as the FavAddress id, and settings
		// is told of the change because the deleted entry may have been the home address. On No,
		// or with no selection, the selection is only cleared.
		int currentPosition = favAddAdapter.getSelectedItemPosition();
		if(result==SeldalioSharedAlertDialogFragment.ALERT_YES && currentPosition != -1){
			int id = (int)favAddAdapter.getItemId(currentPosition);
			FavAddress.getInstance().delete(id);
			favAddAdapter.setSelectedItem(-1); 
			favAddAdapter.refreshData();
			NotifySettingsHomeUpdate();
			showOptionsBox(false);
		}else{
			favAddAdapter.setSelectedItem(-1);
			favAddAdapter.refreshData();
		}

	}


	@Override  
	public void OnEditDialogDone(int result, String title, String notes, int position, int groupId,boolean sethome) {
		// Only the positive button saves. The id check skips rows whose adapter id is zero or
		// negative.
		if(result == DialogInterface.BUTTON_POSITIVE){
			int currentId = (int)favAddAdapter.getItemId(position);
			Address a = (Address)favAddAdapter.getItem(position);
			if(currentId > 0 && a != null){
				// A blank title is rebuilt from the address text, so "Elm Road, Leeds" becomes
				// "Elm Road".
				if(title.length() <= 0) title = getTitle(a.toString());
				a.title = title;
				if(notes != null && notes.length() > 0)
					a.notes = notes;
				else
					a.notes = "";
				a.isHome = sethome;

				// An id of -1 means no favourite is marked as home.
				int homeId = FavAddress.getInstance().getHomeAddressId();
				
				// Only one favourite may be the home address
				if(a.isHome && currentId != homeId && homeId != -1){ 
					// The previous home entry is saved first with isHome cleared, so that after
					// the update below only the edited entry holds the flag.
					Address homeAddress = FavAddress.getInstance().getFavAddress().get(homeId);
					homeAddress.isHome = false;
					FavAddress.getInstance().update(homeAddress, homeId); 
				}
				FavAddress.getInstance().update(a, currentId);
				favAddAdapter.refreshData();
				NotifySettingsHomeUpdate();
				favAddAdapter.setSelectedItem(-1);
				favAddAdapter.notifyDataSetChanged();
			} 
		}

	}
	
	/**
	 * With a selection, the bar is shown and marked visible. Without one, a swipe leaves a showing
	 * bar in place for 1000 ms before removing it, and isHidden stays false until then, so Up and
	 * Down still work in that second. Otherwise the bar becomes INVISIBLE at once and collapses to
	 * GONE on the next message-loop pass.
	 */
	public void showOptionsBox(boolean swipe){
		if(favAddAdapter.getSelectedItemPosition()!=-1){
			linLayoutFavAddOptions.setVisibility(View.VISIBLE);
			isHidden = false;
		}else {
			if(swipe && !isHidden){
				new Handler().postDelayed(new Runnable(){
					public void run(){
						 linLayoutFavAddOptions.setVisibility(View.GONE);
						 isHidden = true;
					}
				},1000);
			}else{
				linLayoutFavAddOptions.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable(){
					public void run(){
						linLayoutFavAddOptions.setVisibility(View.GONE);
					}
				},0);
				
				isHidden = true;
			}		
		}
	}
	 
	// Shortens an address to its first two words for use as a label
	public static String getTitle(String title){ 
		// The text is first cut to FAV_ADD_LABEL_LENGTH. Text with no space is returned unchanged
		// after that cut.
		if(title.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH){
			title = title.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH);
		}
		int first = title.indexOf(" ");
		if(first != -1){
			int second = -1;
			// Skips the search when the first space is the last character. A single space leaves
			// second at -1, so the whole trimmed text is kept.
			if(first < title.length() - 1)
				second = title.indexOf(" ",first+1);
			int cut = title.length();
			if(second != -1) cut = second;
			
			title = title.substring(0, cut).trim();
			
			// Strips up to two trailing commas or hyphens. For "Elm Road, Leeds" the first space
			// is at 3 and the second at 9, giving "Elm Road," and then "Elm Road".
			if(title.endsWith(",") || title.endsWith("-")){
				title = title.substring(0, title.length()-1);
				if(title.endsWith(",") || title.endsWith("-")){
					title = title.substring(0, title.length()-1);
				}
			}
		}		
		return title;
	}

	/**
	 * dir true targets the row above (pos-1) and false the row below. Each address is written into
	 * the other's id slot, so only the contents move.
	 */
	private void moveUpDown(boolean dir){
		int pos = favAddAdapter.getSelectedItemPosition();
		if(pos != -1){
			Address a1 = (Address)favAddAdapter.getItem(pos);
			int ida1 = (int)favAddAdapter.getItemId(pos);

			int pos2 = pos-1;
			if(!dir) pos2 = pos + 1;

			Address a2 = (Address)favAddAdapter.getItem(pos2);
			if(a2 != null){
				// A copy of the neighbour is taken before a1 is written into its id slot.
				a2 = new Address(a2);
				int ida2 = (int)favAddAdapter.getItemId(pos2);

				FavAddress.getInstance().update(a1, ida2);					
				FavAddress.getInstance().update(a2, ida1);
				// The selection follows the moved entry. Pressing Up at position 2 moves it to 1,
				// so pressing Up again keeps moving the same address.
				favAddAdapter.setSelectedItem(pos2);
				favAddAdapter.refreshData();
			}

		}
	}

	/**
	 * Tapping or swiping changes only the adapter's selected position. None of these handlers
	 * calls showOptionsBox.
	 */
	private class gestureListener extends GestureDetector.SimpleOnGestureListener{
    
		@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            LOG.i("BOOKER","VIA FLING: "+distanceX);
            int currentPosition = favAddAdapter.getSelectedItemPosition();
            // distanceX is the previous X minus the current X, so values above 20 mean the finger
            // moved left. The row under the gesture's start point becomes selected unless it
            // already is.
            if(distanceX > 20.0f){
            	int pos = lvFavAddress.pointToPosition((int)e1.getX(),(int)e1.getY());
            	LOG.i("BOOKER","VIA SWIPE  ID: "+pos);
            	if(currentPosition != pos){
            		favAddAdapter.setSelectedItem(pos);
                    favAddAdapter.notifyDataSetChanged();
            	}
                return true;
            }else if(distanceX < -20.0f){
            	int pos = lvFavAddress.pointToPosition((int)e1.getX(),(int)e1.getY());
            	LOG.i("BOOKER","VIA SWIPE  ID: "+pos);
                if(currentPosition == pos){
                	favAddAdapter.setSelectedItem(pos);
                	favAddAdapter.notifyDataSetChanged();
                }
                return true;
            }
            return false;
        }
        
        @Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
            int currentPosition = favAddAdapter.getSelectedItemPosition();
            // Tapping below the last row gives INVALID_POSITION (-1), which the adapter also uses
            // to mean no selection, so it clears the selection. The analytics event fires only
            // when the selection actually changes.
            int pos = lvFavAddress.pointToPosition((int)e.getX(),(int)e.getY());
        	LOG.i("BOOKER","VIA SWIPE  ID: "+pos);
            if(currentPosition != pos){
            	favAddAdapter.setSelectedItem(pos);
                favAddAdapter.notifyDataSetChanged();
                Analytics.trackEvent(getString(R.string.aca_address_fav_select));
            }
            return true;
		}

        @Override
        public void onLongPress(MotionEvent e){
        	LOG.i("BOOKER","LONGPRESSED");
            int position = lvFavAddress.pointToPosition((int)e.getX(),(int)e.getY());
            if(position == AdapterView.INVALID_POSITION) return;
            favAddAdapter.setSelectedItem(position);
            // getChildAt counts only on-screen rows, so the adapter position is turned into a
            // child index. For example, with the first visible row at 5, a press on item 7 gives
            // child 2.
            position = position-lvFavAddress.getFirstVisiblePosition();
            LOG.i("BOOKER","LONGPRESSED: "+position);
            // The drag carries the row view's tag as plain-text clip data, with the row itself as
            // the drag shadow.
            ClipData.Item item = new ClipData.Item((CharSequence) lvFavAddress.getChildAt(position).getTag());
            String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData data = new ClipData((CharSequence) lvFavAddress.getChildAt(position).getTag(),mimeTypes,item);
            View.DragShadowBuilder dragshadow = new View.DragShadowBuilder(lvFavAddress.getChildAt(position));
            lvFavAddress.getChildAt(position).startDrag(data,dragshadow,null,0);
            super.onLongPress(e);

        }

	}

	/**
	 * fromSettings is true when the broadcast came from the settings side. In that case nothing is
	 * re-announced, so the change does not echo back.
	 */
	public void update(boolean fromSettings){
		favAddAdapter.refreshData();
		if(!fromSettings)
			NotifySettingsHomeUpdate();
	}
	public class HomeAddressUpdateReceiverFav extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean fromSettings = intent.getBooleanExtra("FROM_SETTINGS", false);
            update(fromSettings);
		}
	}
	    		
	private void NotifySettingsHomeUpdate(){
		// getActivity() returns null once the fragment is detached. Any resulting exception is
		// logged instead of propagating.
		try{
			Intent i = new Intent("HomeAddUpdateSettingsIntent");
			getActivity().sendBroadcast(i);
		}catch(Exception e){
			LOG.e("BOOKER", "NotifySettingsHomeUpdate exception:"+e.getMessage());
		}
	}

	public class favSwapListener{
		/**
		 * Performs the same id-slot swap as moveUpDown, but between the selected row and any given
		 * position, and afterwards leaves nothing selected.
		 */
		public void swapFavs(int pos){
			int pos1 = favAddAdapter.getSelectedItemPosition();
			if(pos1 != -1){
				Address a1 = (Address)favAddAdapter.getItem(pos1);
				int ida1 = (int)favAddAdapter.getItemId(pos1);
				
				Address a2 = (Address)favAddAdapter.getItem(pos);
				if(a2 != null){
					a2 = new Address(a2);
					int ida2 = (int)favAddAdapter.getItemId(pos);
					
					FavAddress.getInstance().update(a1, ida2);					
					FavAddress.getInstance().update(a2, ida1);
					favAddAdapter.setSelectedItem(-1);
					favAddAdapter.setSelectedItem(-1);
					favAddAdapter.refreshData();
				}
			}
		}
	}
}
