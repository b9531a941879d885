/*
 * Dialog showing a voucher's type as its title and its description, with an OK button that closes
 * it. The views are bound in onCreate, so setVoucher works only after show() has run. The window
 * spans the screen width and can be cancelled with back.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.seldalio.common.Voucher;

public class voucherDescDialog extends Dialog implements android.view.View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {
    Context context;

    Button buttonOk;
    TextView voucherTitle;
    TextView voucherDesc;
    
    Voucher voucher;

    

    protected voucherDescDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }


    /**
     * Records the owner activity only when the given context is an Activity.
     */
    private void init(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
       }
    }   

    @Override
    public void onAlertDialogDone(int requestCode, int buttons, int result) {
          
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.voucherOk) {
            dismiss();
        } 
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_detail_layout);
        setCancelable(true);
        // Set after setContentView so the dialog spans the screen width but keeps the height of
        // its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        voucherTitle = (TextView)findViewById(R.id.tvVoucherTitle);
        voucherDesc = (TextView) findViewById(R.id.tvVoucherDecription);
        buttonOk = (Button)findViewById(R.id.voucherOk);
 
        buttonOk.setOnClickListener(this);
    }
    
    public void setVoucher(Voucher voucher){
    	this.voucher = voucher;
    	voucherTitle.setText(voucher.voucherType);
    	voucherDesc.setText(voucher.description);
    }
}
