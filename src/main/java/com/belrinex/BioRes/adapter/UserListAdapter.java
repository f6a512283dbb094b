/*
 * Shows the users of the owning SelectUserActivity, narrowed by a case-insensitive substring of
 * their full name. The last constraint is remembered, so notifyDataSetChanged re-reads getUsers()
 * and reapplies it, while the Filter path computes results with filterUsers and publishes them.
 * Until either runs, shown is empty and the list has no rows.
 */
package com.belrinex.BioRes.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the activity's users (getUsers()), filtered by a part of the full name ("" shows all).
 * Item ids are the user IDs. notifyDataSetChanged re-reads the users with the last filter text.
 */
public class UserListAdapter extends BaseAdapter implements Filterable {
	private final SelectUserActivity act;
	private User[] shown = new User[0];
	private CharSequence constraint = "";
	private Filter filter = null;

	public UserListAdapter(SelectUserActivity act) {
		this.act = act;
	}

	private User[] filterUsers(CharSequence constraint) {
		User[] users = act.getUsers();
		// Both sides are lowercased with the default locale, so a constraint "AN" becomes "an" and
		// matches any full name containing "an" in any case; a null constraint counts as empty.
		String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
		// An empty constraint returns a copy of the activity's array rather than the array itself.
		if (text.isEmpty()) return users.clone();
		ArrayList<User> result = new ArrayList<User>();
		for (User user : users) {
			if (user.getFullName().toLowerCase(Locale.getDefault()).contains(text)) result.add(user);
		}
		return result.toArray(new User[result.size()]);
	}

	@Override
	public void notifyDataSetChanged() {
		shown = filterUsers(constraint);
		super.notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					User[] users = filterUsers(constraint);
					results.values = users;
					results.count = users.length;
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Storing the constraint lets a later notifyDataSetChanged keep the same
					// filter.
					UserListAdapter.this.constraint = constraint;
					shown = (User[]) results.values;
					// Calling the base notify skips this class's override, which would refilter
					// with the stored constraint and overwrite the result just published.
					UserListAdapter.super.notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	@Override
	public int getCount() {
		return shown.length;
	}

	@Override
	public User getItem(int position) {
		return shown[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are user IDs rather than positions, so the id a click handler receives identifies
		// the user under any filter.
		return shown[position].getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) row = LayoutInflater.from(act).inflate(R.layout.listitem_users, parent, false);
		User user = shown[position];
		((TextView) row.findViewById(R.id.tv_name)).setText(user.getFullName());
		TextView birthday = (TextView) row.findViewById(R.id.tv_birthday);
		// 0 means no birthday (and then there is no time zone either)
		if (user.getBirthday() != 0L) {
			birthday.setText(DataUtility.getFormattedBirthday(user, act));
			birthday.setVisibility(View.VISIBLE);
		} else {
			birthday.setVisibility(View.GONE);
		}
		return row;
	}
}
