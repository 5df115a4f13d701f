package com.quavifen.messaging.runtime.ldap.beans;

/**
 * Stand-in for the messaging runtime's bean of one LDAP host of the resource.
 */
public class LdapHostBean {

    private String hostName;
    private int port;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
