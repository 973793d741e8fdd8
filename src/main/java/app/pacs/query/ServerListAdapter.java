/*
 * RecyclerView adapter for the server card list, with a search filter, a select mode that shows
 * checkboxes and a reorder mode that shows drag handles. Rows are drawn from filteredServers,
 * which ServerFilter replaces and setServers resets to the full servers list. The card and handle
 * listeners read the two mode flags when an event arrives. The setters rebind every row because
 * visibility is set only while binding. Each bind attaches fresh listeners to the row.
 */
package app.pacs.query;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter implements Filterable {
    public boolean reorderMode = false;
    public boolean selectMode = false;
    public final MainActivity activity;
    /**
     * The list actually shown. Row positions index into it, and it is either servers itself or a
     * filtered subset.
     */
    public List<Server> filteredServers;
    public List<Server> servers;
    /**
     * Not assigned in this class. When binding, a null value means no server is checked.
     */
    public List<Server> checkedServers;
    /**
     * The helper that the drag listeners ask to start a drag. While it is null, touches start no
     * drag.
     */
    public ItemTouchHelper dragCallback;

    public ServerListAdapter(MainActivity activity, List<Server> servers){
        this.activity = activity;
        this.servers = servers;
        // Both fields start as the same list, so every server shows until a filter result is
        // published.
        this.filteredServers = servers;
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so a search shrinks the row count without changing servers.
        return this.filteredServers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_element, parent, false);
        return new ServerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ServerViewHolder holder = (ServerViewHolder) viewHolder;
        Server server = this.filteredServers.get(position);
        if(server != null){
            holder.nameText.setText(server.name);
            holder.hostText.setText(server.host+":"+server.port);
            holder.aeTitleText.setText(server.aeTitle);
            // Rows are reused, so the type text is written for every server, empty with neither flag.
            if(server.cget && server.cmove){
                holder.typeText.setText("CGET/CMOVE");
            }
            else if(server.cget){
                holder.typeText.setText("CGET");
            }
            else if(server.cmove){
                holder.typeText.setText("CMOVE");
            }
            else{
                holder.typeText.setText("");
            }


            if(reorderMode){
                holder.dragHandle.setVisibility(View.VISIBLE);
            }
            else{
                holder.dragHandle.setVisibility(View.GONE);
            }
            if(selectMode){
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            else{
                holder.checkBox.setVisibility(View.GONE);
            }

            // Checked state is rebuilt from checkedServers on every bind, because a reused holder
            // still holds the previous row's state.
            // Its old listener is detached first, so this does not add or remove the server that
            // the row showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            if(this.checkedServers != null && this.checkedServers.contains(server)) {
                holder.checkBox.setChecked(true);
            }
            else{
                holder.checkBox.setChecked(false);
            }

            // The check listener keeps the server object. The card and handle listeners keep the
            // holder and look up its position only when an event arrives.
            holder.checkBox.setOnCheckedChangeListener(new ServerCheckListener(this, server));
            holder.card.setOnClickListener(new ServerCardClickListener(this, holder));
            holder.card.setOnTouchListener(new ServerCardTouchListener(this, holder));
            holder.card.setOnLongClickListener(new ServerCardLongClickListener(this));
            holder.dragHandle.setOnTouchListener(new DragHandleTouchListener(this, holder));
        }


    }

    @Override
    public Filter getFilter() {
        // A new ServerFilter is made on each call. It holds no state besides this adapter.
        return new ServerFilter(this);
    }

    public void setReorderMode(boolean b){
        // Flipping the flag alone does not change rows already on screen. Their visibility is set
        // only in onBindViewHolder.
        this.reorderMode = b;
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode){
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Resetting filteredServers drops any search in effect until the filter runs again.
     */
    public void setServers(List<Server> servers){
        this.servers = servers;
        this.filteredServers = this.servers;
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once when the layout is inflated, so binding only sets
     * text, visibility and listeners.
     */
    public class ServerViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView hostText;
        public final CheckBox checkBox;
        public final CardView card;
        public final ImageView dragHandle;
        public final TextView typeText;
        public final TextView aeTitleText;

        public ServerViewHolder(View v){
            super(v);
            this.dragHandle = v.findViewById(R.id.imageViewDragHandleServer);
            this.nameText = v.findViewById(R.id.textViewNameServer);
            this.hostText =  v.findViewById(R.id.textViewHostServer);
            this.checkBox = v.findViewById(R.id.checkBoxServer);
            this.card = v.findViewById(R.id.cardViewElementServer);
            this.typeText = v.findViewById(R.id.textViewStudyServerRType);
            this.aeTitleText = v.findViewById(R.id.textViewServerAETitle);
        }
    }
}
