/*
 * Binds a list of Rule items to rows of the info_row layout, showing only each rule's name in the
 * title view. A null item shows the new_rule string instead of a name.
 */
package ua.pp.formatbce.smsfilter.ui.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class RuleAdapter extends ArrayAdapter<Rule>
{
	public RuleAdapter(Context context, List<Rule> objects)
	{
		super(context, R.layout.info_row, objects);
	}
	
	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext())
			                            .inflate(R.layout.info_row, parent, false);
		}
		
		TextView name = ViewUtils.findById(convertView, R.id.title);
		TextView description = ViewUtils.findById(convertView, R.id.subtitle);
		ImageView icon = ViewUtils.findById(convertView, R.id.image);
		
		Rule rule = getItem(position);
		// GONE takes the subtitle out of the layout entirely, while INVISIBLE leaves the icon's
		// space in place, so the row keeps its width but shows no image.
		description.setVisibility(View.GONE);
		icon.setVisibility(View.INVISIBLE);
		// Because of the null check, a list may hold null as an entry and still render a labelled
		// row.
		name.setText(rule == null ? getContext().getString(R.string.new_rule) : rule.getName());
		return convertView;
	}
}
