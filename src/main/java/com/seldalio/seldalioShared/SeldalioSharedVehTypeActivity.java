/*
 * Lets the user pick one vehicle type from a list supplied by the caller and returns the choice in
 * the result intent. onCreate reads the list, the current choice and a save flag from the
 * launching intent and hands list and choice to the adapter. A row tap records the new choice and
 * returns at once. Back or the header button returns the current choice with saving turned off.
 * Every exit goes through setResultAndReturn, which may store the choice as the default vehicle
 * type before finishing.
 */
package com.seldalio.seldalioShared;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.conf.DefaultSettings;

import java.util.List;

public class SeldalioSharedVehTypeActivity extends ListActivity implements View.OnClickListener {

    List<String> vt = null;
    String selVT = "";
    SeldalioSharedVehTypeExAdapter vehTypeExAdapter = null;
    SeldalioSharedSaveCancelView saveCancelVehType;
    /**
     * Read from the SAVEBACK extra, true when the extra is absent; back and the header button
     * clear it, so only a row tap can save the default.
     */
    boolean saveOnBack = false;

    @Override
	public void onBackPressed() {
	    saveOnBack = false;
		setResultAndReturn();
	}
    
    @Override
    public void onClick(View v) {
        saveOnBack = false;
        setResultAndReturn();
    }

    private void saveDefaultVehType(){

        // A null or empty choice is stored as the localized any-vehicle text rather than left
        // blank.
        if(selVT == null || (selVT != null && selVT.length() == 0)){
            selVT =  getString(R.string.any_vehicle);
        }

        DefaultSettings.getInstance().getSettings().def_vehicle_type = selVT;
        DefaultSettings.getInstance().update();
    }

    /**
     * The optional idx is the tapped row; without it no VT_POSITION extra is sent. The result code
     * is RESULT_CANCELED on every path, and the choice travels only in the SEL_VT extra.
     */
    private void setResultAndReturn(int... idx) {
       
        Intent intent = new Intent();
        intent.putExtra("SEL_VT", selVT);
        if(idx.length > 0)
        	intent.putExtra("VT_POSITION", idx[0]);

        if(saveOnBack)
            saveDefaultVehType();

    	setResult(RESULT_CANCELED, intent);
    	finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehtype);

        // Any exception while reading the extras is swallowed, so vt can stay null and the adapter
        // then receives a null list.
        try{
	       vt = getIntent().getStringArrayListExtra("VEH_TYPES");
	       selVT = getIntent().getStringExtra("SEL_VT");
           saveOnBack = getIntent().getBooleanExtra("SAVEBACK", true);
        }
        catch(Exception ex) {}
        
        
        saveCancelVehType = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelVehType);
        saveCancelVehType.SetSubTitle(getString(R.string.vehicle_type));
        saveCancelVehType.SetClickListener(this);
        
        vehTypeExAdapter = new SeldalioSharedVehTypeExAdapter(this, vt);
        vehTypeExAdapter.setSelectedVehicleType(selVT);
        this.setListAdapter(vehTypeExAdapter);
    }
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (vt != null) {

            String cat = vt.get(position);
            // The comparison ignores case, so tapping the type already chosen keeps the stored
            // spelling and does not refresh the adapter.
            if(!cat.equalsIgnoreCase(selVT)) {
                selVT = cat;
                vehTypeExAdapter.setSelectedVehicleType(selVT, false);
            }
        }
        setResultAndReturn(position);
    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        outState.putString("SEL_VT", selVT);
        super.onSaveInstanceState(outState);
    }

}
