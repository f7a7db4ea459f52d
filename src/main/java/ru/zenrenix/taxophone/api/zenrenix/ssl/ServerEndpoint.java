/*
 * Immutable host/port pair: both values are fixed at construction, and the port stays a string, so
 * any numeric use needs parsing.
 */
package ru.zenrenix.taxophone.api.zenrenix.ssl;

/**
 * A server host and port. The port is kept as the string read from the resources.
 */
public class ServerEndpoint {

    private final String host;
    private final String port;

    public ServerEndpoint(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
