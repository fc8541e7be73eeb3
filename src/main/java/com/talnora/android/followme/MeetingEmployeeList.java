/*
 * Shows the staff of one exhibitor, named by the "exhibitorserverid" extra, with whom the user can
 * request a meeting. The list is built once in onCreate from the exhibitor's meeting JSON, with a
 * null entry at index 0 standing for any available staff member; the adapter and the click handler
 * both index this same list. The chosen row opens MeetingSchedule with the exhibitor and, for a
 * named member, their attendee id, and a successful result closes this screen too.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick whom to meet at an exhibitor: row 0 is any available staff member, the
 * other rows are the staff members who offer meeting slots. The pick opens MeetingSchedule.
 */
public class MeetingEmployeeList extends TimedListActivity implements AdapterView.OnItemClickListener {
	private String exhibitorServerId;
	private final ArrayList<JSONObject> staff = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		exhibitorServerId = getIntent().getExtras().getString("exhibitorserverid");
		setTimedAction("Meeting Employee List");
		setTimedId(exhibitorServerId);
		setContentView(R.layout.meeting_employee_list);

		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, getString(R.string.schedulemeeting)));
		((TextView) findViewById(R.id.descriptive)).setText(SyncEngine.localizeString(this, getString(R.string.employeelist)));

		// The null must come first so row 0 is the any-staff row in both getView and onItemClick.
		staff.add(null);
		JSONArray all = SyncEngine.getMeetingJSON(this, exhibitorServerId);
		// A null array leaves only the any-staff row; entries that are not objects, or whose
		// meeting_slots are absent or empty, are skipped.
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject member = all.optJSONObject(i);
			if (member != null && member.optJSONArray("meeting_slots") != null && member.optJSONArray("meeting_slots").length() > 0) {
				staff.add(member);
			}
		}
		setListAdapter(new ArrayAdapter<JSONObject>(this, R.layout.meeting_employee_list_item, staff) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list offers one.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.meeting_employee_list_item, parent, false);
				JSONObject member = staff.get(position);
				((TextView) row.findViewById(R.id.empname)).setText(member == null ? SyncEngine.localizeString(MeetingEmployeeList.this, "Any Available Staff") : member.optString("name"));
				((TextView) row.findViewById(R.id.emptitle)).setText(member == null ? "" : member.optString("title"));
				return row;
			}
		});
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, MeetingSchedule.class);
		i.putExtra("exhibitorserverid", exhibitorServerId);
		if (staff.get(position) != null) {
			// Row 0 passes no attendeeid.
			i.putExtra("attendeeid", staff.get(position).optString("attendee_id"));
		}
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MeetingSchedule passes OK up once the request is made; the list closes with it.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
