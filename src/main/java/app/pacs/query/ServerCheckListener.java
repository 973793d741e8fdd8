/*
 * Keeps the adapter's shared checkedServers list in step with one server's checkbox, creating the
 * list on first use, and sends the whole list to the activity after each change.
 */
package app.pacs.query;

import android.widget.CompoundButton;

import java.util.ArrayList;

public class ServerCheckListener implements CompoundButton.OnCheckedChangeListener {

	public final ServerListAdapter selection;
	public final Server server;

	public ServerCheckListener(ServerListAdapter selection, Server server) {
		this.selection = selection;
		this.server = server;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// While reorder mode is on, checkbox changes leave the list untouched and send no update.
		if (selection.reorderMode) {
			return;
		}
		if (selection.checkedServers == null) {
			selection.checkedServers = new ArrayList<Server>();
		}
		if (isChecked) {
			selection.checkedServers.add(server);
		} else if (selection.checkedServers.contains(server)) {
			selection.checkedServers.remove(server);
		}
		selection.activity.updateCheckedItems(selection.checkedServers);
	}
}
