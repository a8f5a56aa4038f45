/*
 * Binds SubscriptionInfoWrapper items to info_row views: the image gets the SIM's icon bitmap, the
 * title the carrier name and the subtitle the number. Each text view is set to GONE when its value
 * is empty and made VISIBLE again otherwise, which matters because a recycled row keeps the
 * visibility left by an earlier item.
 */
package ua.pp.formatbce.smsfilter.ui.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.utils.SubscriptionInfoWrapper;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class SimAdapter extends ArrayAdapter<SubscriptionInfoWrapper>
{
	public SimAdapter(Context context, List<SubscriptionInfoWrapper> objects)
	{
		super(context, R.layout.info_row, objects);
	}
	
	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext())
			                            .inflate(R.layout.info_row, parent, false);
		}
		
		ImageView image = ViewUtils.findById(convertView, R.id.image);
		TextView title = ViewUtils.findById(convertView, R.id.title);
		TextView subtitle = ViewUtils.findById(convertView, R.id.subtitle);
		
		SubscriptionInfoWrapper sim = getItem(position);
		// A null item returns the row untouched, so a recycled view still shows whatever the
		// previous item put in it.
		if (sim == null)
		{
			return convertView;
		}
		
		// The icon bitmap is created afresh on every bind, including for recycled rows.
		image.setImageBitmap(sim.createIconBitmap(getContext()));
		
		CharSequence carrierName = sim.getCarrierName();
		if (TextUtils.isEmpty(carrierName))
		{
			title.setVisibility(View.GONE);
		}
		else
		{
			title.setText(carrierName);
			title.setVisibility(View.VISIBLE);
		}
		
		String number = sim.getNumber();
		if (TextUtils.isEmpty(number))
		{
			subtitle.setVisibility(View.GONE);
		}
		else
		{
			subtitle.setText(number);
			subtitle.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
