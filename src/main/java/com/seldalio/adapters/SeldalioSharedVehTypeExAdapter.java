/*
 * Shows vehicle types from a list of names using the vtrow layout, filling each row with the name,
 * luggage and passenger counts and an image taken from the application singleton at the same
 * position. The selected type, matched ignoring case, gets a visible border and every other row an
 * invisible one. A flag set through setSelectedVehicleType decides whether drawn rows play a grow
 * animation; it starts true, so the first draw animates.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedVehTypeExAdapter extends BaseAdapter {

    List<String> vt = null;
    /**
     * Empty means no selection; the toggle in setSelectedVehicleType relies on this.
     */
    String selVT = "";
    Context context;
    int textColor;
    /**
     * Read on every getView, so it applies to all rows drawn until the next selection call changes
     * it.
     */
    boolean animate;

    static class Holder {
        TextView tvVehicleType, tvLuggage, tvPassenger;
        ImageView ivVehicleType, ivVTSelected;
        View background;
    }

    public SeldalioSharedVehTypeExAdapter(Context context, List<String> vt) {

        this.vt = vt;
        this.context = context;
        textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);
        animate = true;
    }

    @Override
    public int getCount() {
        return vt == null ? 0 : vt.size();
    }

    @Override
    public Object getItem(int position) {
        return vt == null ? null : vt.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.vtrow, null);
            convertView = rl;
            Holder holder = new Holder();
            holder.tvLuggage = (TextView) rl.findViewById(R.id.tvLuggage);
            holder.tvPassenger = (TextView) rl.findViewById(R.id.tvPassengerCapacity);
            holder.ivVehicleType = (ImageView) rl.findViewById(R.id.imageViewVehicleTypeImage);
            holder.ivVTSelected = (ImageView) rl.findViewById(R.id.imageViewVehicleTypeSelected);
            holder.tvVehicleType = (TextView) rl.findViewById(R.id.textViewVehicleTypeName);
            holder.background = rl.findViewById(R.id.rowRelativeLayout);

            convertView.setTag(holder);
        }

        if (vt != null && vt.size() != 0) {

            Holder h = (Holder) convertView.getTag();

            String item = vt.get(position);

            h.tvVehicleType.setText(item);

            // The luggage, passenger and image data in the application singleton are read at the
            // same index as the name, so they must be in the same order as vt and at least as
            // long.
            h.tvLuggage.setText("" + String.valueOf(SeldalioSharedApplication.getInstance().getVehicleLuggage().get(position)));
            h.tvPassenger.setText("" + String.valueOf(SeldalioSharedApplication.getInstance().getVehiclePassengers().get(position)));

            //set the vehicle image
            h.ivVehicleType.setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(position));

            //draw a border around the currently selected vt
            if (selVT != null && item.equalsIgnoreCase(selVT))
                h.background.setBackground(context.getResources().getDrawable(R.drawable.element_border));
            else
                h.background.setBackground(context.getResources().getDrawable(R.drawable.element_border_invis));
        }

        //animate the row from middle to expand if flagged to do so
        if (animate)
            convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.growfrommiddle));

        return convertView;
    }

    //mark the selected vehicle type (without animating the row)
    public void setSelectedVehicleType(String selVT) {
        // Selection changes made through this overload turn animation off for later draws.
        setSelectedVehicleType(selVT, false);
    }

    //return the currently selected vehicle type, empty if none is selected
    public String getSelectedVehicleType() {
        return selVT;
    }

    //mark the selected vehicle type and animate if flagged to do so
    public void setSelectedVehicleType(String selVT, boolean animate) {

        //if the current selected vehicle type has been clicked again, clear the selection
        if (selVT != null && this.selVT != null && selVT.equalsIgnoreCase(this.selVT))
            this.selVT = "";
        else
            this.selVT = selVT;

        // Kept for all later getView calls, not only the changed row; for example, passing true
        // animates every visible row on the redraw.
        this.animate = animate;

        notifyDataSetChanged();
    }
}
