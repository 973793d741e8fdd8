/*
 * Holds one PACS server's connection settings and its list position. It is Serializable so it can
 * be passed whole, and uuid is the key that loadServers restores from the database.
 */
package app.pacs.query;

import java.io.Serializable;
import java.util.UUID;

/**
 * A PACS server the app queries. A blank server (no uuid) stands for "New Server" in the
 * server list. moveFallback: retrieve by C-MOVE when a C-GET fails.
 */
public class Server implements Serializable {

    public UUID uuid;
    public String name;
    public String aeTitle;
    public String host;
    public int port;
    public boolean cget;
    public boolean cmove;
    public boolean moveFallback;
    public int order;

    /**
     * Leaves uuid null and every field at its default, which gives the blank server.
     */
    public Server() {
    }

    /**
     * A new server, with a new uuid.
     */
    public Server(String name, String aeTitle, String host, int port, boolean cget, boolean cmove, int order) {
        // moveFallback is not set here, so it stays false.
        this.uuid = UUID.randomUUID();
        this.name = name;
        this.aeTitle = aeTitle;
        this.host = host;
        this.port = port;
        this.cget = cget;
        this.cmove = cmove;
        this.order = order;
    }
}
