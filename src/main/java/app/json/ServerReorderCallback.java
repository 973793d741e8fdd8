package app.json;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.pacs.query.Server;
import app.pacs.query.ServerListAdapter;
import app.util.AppException;

import org.json.JSONObject;

/**
 * Drag-to-reorder callback for the server list. It moves entries as a drag passes over rows, then
 * stores the whole order in preferences when the drag ends. While adapter is null, moves are
 * refused and nothing is stored.
 */
public class ServerReorderCallback extends ItemTouchHelper.Callback {
    /**
     * -1 means no move has been recorded. Each onMove overwrites both fields, so together they
     * hold the last step of a drag, not its start and end.
     */
    public int fromPosition = -1;
    public int toPosition = -1;
    public final MainActivity activity;
    public ServerListAdapter adapter;

    public ServerReorderCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press never starts a drag; a drag begins only when a caller starts it through the
        // ItemTouchHelper.
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so onSwiped is never called and stays empty.
        return makeMovementFlags((ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT), 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (adapter == null) return false;
        fromPosition = viewHolder.getAdapterPosition();
        toPosition = target.getAdapterPosition();
        // An adapter position of -1 means the holder has no position yet, for example while a
        // layout is pending. Such a move is refused.
        if (fromPosition != -1 && toPosition != -1) {
            // The list takes the order that notifyItemMoved shows, also when a step spans
            // several rows.
            if (adapter.servers.get(fromPosition) != null && adapter.servers.get(toPosition) != null) {
                // move the dragged server to the target's place in the adapter's list
                Server moved = adapter.servers.remove(fromPosition);
                adapter.servers.add(toPosition, moved);
                // Positions are used as indices into servers, so the displayed list is pointed at
                // that same list to keep the two aligned.
                adapter.filteredServers = adapter.servers;
            }
            // This runs even when one entry is null and nothing was swapped.
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (adapter == null) return;
        List<Server> servers = adapter.servers;
        if (servers == null) return;
        // Only a drag that recorded a real move is saved. A tap or a drag with no move leaves the
        // stored list as it is.
        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
            // store the new server order in the preferences
            ArrayList<JSONObject> serverJsons = new ArrayList<>();
            for (Server server : servers) {
                try {
                    // A server that fails to serialize is reported and left out, so it is missing
                    // from the stored list after this save.
                    serverJsons.add(JsonHelper.serverToJson(activity, server));
                } catch (AppException exception) {
                    activity.showError(exception);
                }
            }
            String storedServers = JsonHelper.toJsonArray(serverJsons).toString();
            SharedPreferences.Editor editor = activity.preferences.edit();
            editor.putString(activity.getString(R.string.stored_servers), storedServers);
            // apply() writes in the background and does not block the UI thread.
            editor.apply();
            activity.updateServerPositions(servers);
        }
        // Reset so the next drag starts with no recorded move.
        fromPosition = -1;
        toPosition = -1;
    }
}
