/*
 * Carries the database credentials through the BungeeCord event bus so that a listener can read or
 * replace any of them before they are used. PluginEventsTest shows this: the config names
 * not_this_database, a listener's setName replaces it, and the plugin then connects to the test
 * database.
 */
package net.fenmetia.bungateway.event;

import net.md_5.bungee.api.plugin.Event;

public class DatabaseConnectEvent extends Event {

    /**
     * Database credentials, the port as text
     **/
    private String host;
    private String port;
    private String user;
    private String pass;
    private String name;

    /**
     * DatabaseConnectEvent declaration
     *
     * @param host - database host
     * @param port - database port
     * @param user - database user
     * @param pass - database password
     * @param name - database name
     */
    public DatabaseConnectEvent(String host, String port, String user, String pass, String name) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getName() {
        return name;
    }

    /**
     * A listener that overwrites the name redirects the connection to another database while host,
     * port, user and pass stay as configured.
     */
    public void setName(String name) {
        this.name = name;
    }

}
