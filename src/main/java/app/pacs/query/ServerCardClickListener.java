package app.pacs.query;

import android.view.View;
import android.widget.CheckBox;

public class ServerCardClickListener implements View.OnClickListener {
    public final ServerListAdapter adapter;
    public final ServerListAdapter.ServerViewHolder holder;

    public ServerCardClickListener(ServerListAdapter adapter, ServerListAdapter.ServerViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // While reordering, taps are ignored. In select mode a tap toggles the row's checkbox,
        // which fires the ServerCheckListener attached in onBindViewHolder.
        if (!this.adapter.reorderMode) {
            if (this.adapter.selectMode) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            } else {
                adapter.activity.editServer(adapter.filteredServers.get(holder.getBindingAdapterPosition()));
            }
        }
    }
}
