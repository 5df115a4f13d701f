package com.quavifen.messaging.runtime.ldap.beans;

/**
 * Stand-in for the messaging runtime's LDAP resource bean: the admin, the connection and the pool.
 */
public class LdapBean {

    private LdapAdminBean admin;
    private LdapConnectionBean connection;
    private LdapConnectionPoolBean connectPool;

    public LdapAdminBean getAdmin() {
        return admin;
    }

    public void setAdmin(LdapAdminBean admin) {
        this.admin = admin;
    }

    public LdapConnectionBean getConnection() {
        return connection;
    }

    public void setConnection(LdapConnectionBean connection) {
        this.connection = connection;
    }

    public LdapConnectionPoolBean getConnectPool() {
        return connectPool;
    }

    public void setConnectPool(LdapConnectionPoolBean connectPool) {
        this.connectPool = connectPool;
    }
}
