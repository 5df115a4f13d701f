package com.quavifen.messaging.runtime.ldap.beans;

/**
 * Stand-in for the messaging runtime's bean of the LDAP resource's admin credentials.
 */
public class LdapAdminBean {

    private String adminDN;
    private String password;

    public String getAdminDN() {
        return adminDN;
    }

    public void setAdminDN(String adminDN) {
        this.adminDN = adminDN;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
