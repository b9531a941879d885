/*
 * Shows Voucher objects as rows of an Android list. getView inflates voucher_list_item for each
 * row and fills in the title, an expiry subtitle and a two-decimal value with a currency symbol.
 * Rows with an empty validFrom get a highlighted border background. getCount and getItem read the
 * list passed in, so later changes to that list show up.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalio.common.Voucher;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;

import java.util.List;

public class VoucherListAdapter extends BaseAdapter {
	Context context;
    List<Voucher> vouchers;
    LayoutInflater inflater;

    /**
     * Keeps the caller's list reference; the inflater is only fetched in getView.
     */
    public VoucherListAdapter(Context context,
            List<Voucher> vouchers)
    {
        this.context = context;
        this.vouchers=vouchers;
    }

    @Override
    public int getCount() {
        return vouchers.size();
    }

    @Override
    public Object getItem(int position) {
        return vouchers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the ID, so an ID follows the row slot, not the voucher.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.voucher_list_item, parent,
                false);

        // Locate the TextViews in the item layout
        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView subTitle = (TextView) itemView.findViewById(R.id.subTitle);
        TextView value = (TextView) itemView.findViewById(R.id.valueTextView);

        // Locate the ImageView in the item layout
        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);

        // Capture position and set to the TextViews
        title.setText(vouchers.get(position).description);
        LOG.i("BOOKER", "EXPIRY: " + vouchers.get(position).expiresOn);
        String expiryDate;
        // getFormattedTime yields one of these two strings for an empty or "Register" expiry, so
        // either is shown as the never text; any other result, including the empty string from a
        // failed parse, is shown as is.
        if(!vouchers.get(position).getFormattedTime(context, vouchers.get(position).expiresOn).toString().equals("59:58, 30/12/3000") && 
        		!vouchers.get(position).getFormattedTime(context, vouchers.get(position).expiresOn).toString().equals("59:59, 30/12/3000"))
        {
        	expiryDate = vouchers.get(position).getFormattedTime(context, vouchers.get(position).expiresOn);
        }
        else
        {
        	expiryDate = context.getString(R.string.never);
        }
        
        subTitle.setText(context.getString(R.string.expires) + " " + expiryDate);
        
        // Formats with the default locale, so 5.0 becomes "5.00" here, though the decimal
        // separator can differ by locale.
        String fieldValue = String.format("%.2f", vouchers.get(position).value);
        value.setText(context.getString(R.string.currency_sym) + fieldValue);

        // Vouchers with no valid-from date are highlighted as invalid
        if(vouchers.get(position).validFrom.equals(""))
        {
	        itemView.setBackground(context.getResources().getDrawable(R.drawable.element_border_highlighted_invalid));
        }
        
        return itemView;
    }
}
