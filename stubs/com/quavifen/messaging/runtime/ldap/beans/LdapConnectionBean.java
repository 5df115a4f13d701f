package com.quavifen.messaging.runtime.ldap.beans;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the messaging runtime's bean of the LDAP resource's hosts, in the order given.
 */
public class LdapConnectionBean {

    private Collection<LdapHostBean> hosts = new ArrayList<LdapHostBean>();

    public Collection<LdapHostBean> getHosts() {
        return hosts;
    }

    public void setHosts(Collection<LdapHostBean> hosts) {
        this.hosts = hosts;
    }
}
