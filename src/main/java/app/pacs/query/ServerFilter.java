/*
 * Search filter for the server list. The Filter base runs performFiltering on a worker thread and
 * publishResults on the UI thread. The result replaces the adapter's displayed filteredServers and
 * leaves servers as it is.
 */
package app.pacs.query;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class ServerFilter extends Filter {
    public final ServerListAdapter adapter;

    public ServerFilter(ServerListAdapter adapter){
        super();
        this.adapter = adapter;
    }

    @Override
    public FilterResults performFiltering(CharSequence charSequence) {
        List<Server> filterSet;
        // An empty query returns the servers list itself, not a copy, so filteredServers and
        // servers become the same list again.
        if (charSequence.length() == 0) {
            filterSet = this.adapter.servers;
        }
        else {
            filterSet = new ArrayList<>();
            for (Server server : this.adapter.servers) {
                // The match is a case-insensitive substring test on name, then AE title, then
                // host, and each server is added once, in list order. For query "pac", a server
                // named PACS1 is added at the name check, and the continue skips its other fields.
                if(server.name.toLowerCase().contains(charSequence.toString().toLowerCase())){
                    if(filterSet.contains(server)){
                        continue;
                    }
                    filterSet.add(server);
                }
                if(server.aeTitle.toLowerCase().contains(charSequence.toString().toLowerCase())){
                    if(filterSet.contains(server)){
                        continue;
                    }
                    filterSet.add(server);
                }
                if(server.host.toLowerCase().contains(charSequence.toString().toLowerCase())){
                    if(!filterSet.contains(server)){
                        filterSet.add(server);
                    }
                }

            }
        }

        FilterResults results = new FilterResults();
        results.values = filterSet;
        results.count = filterSet.size();

        return results;
    }

    @Override
    public void publishResults(CharSequence charSequence, FilterResults filterResults) {
        this.adapter.filteredServers = (List<Server>) filterResults.values;
        this.adapter.notifyDataSetChanged();
        this.adapter.activity.showNoResult(this.adapter.filteredServers.isEmpty());
    }
}
