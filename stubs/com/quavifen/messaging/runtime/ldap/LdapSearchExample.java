package com.quavifen.messaging.runtime.ldap;

import com.quavifen.messaging.runtime.ldap.beans.LdapAdminBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapConnectionBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapConnectionPoolBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapHostBean;
import com.quavifen.security.providers.authentication.unboundIdLdap.UnboundIdLDAPCustomProvider;

import java.security.ProviderException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the messaging runtime's part: fills one LDAP resource, loads the provider and runs
 * one search per filter.
 * Usage: host:port[,host:port...] adminDN password baseDN attr[,attr...] scope filter [filter...]
 */
public class LdapSearchExample {

    public static void main(String[] args) {
        if (args.length < 7) {
            System.err.println("usage: host:port[,host:port...] adminDN password baseDN attr[,attr...] scope filter [filter...]");
            System.exit(2);
        }
        LdapBean ldapBean = ldapBean(args[0], args[1], args[2], 300000);
        ExternalLdapConProvider provider = new UnboundIdLDAPCustomProvider();
        Collection<String> attributes = Arrays.asList(args[4].split(","));
        int scope = Integer.parseInt(args[5]);
        for (int i = 6; i < args.length; i++) {
            System.out.println("filter " + args[i] + ":");
            try {
                for (Map<String, String[]> entry : provider.doSearch(ldapBean, args[i], args[3], attributes, scope)) {
                    System.out.println("  entry");
                    for (Map.Entry<String, String[]> attribute : entry.entrySet()) {
                        System.out.println("    " + attribute.getKey() + ": " + String.join(", ", attribute.getValue()));
                    }
                }
            } catch (ProviderException e) {
                System.out.println("  " + e.getMessage());
            }
        }
        provider.closeConnections();
        // The pool's idle-timeout thread never ends by itself.
        System.exit(0);
    }

    /** The LDAP resource: one host per host:port, the admin, a pool of 2 to 4 and its idle timeout in ms. */
    public static LdapBean ldapBean(String hostPorts, String adminDN, String password, long idleTimeout) {
        LdapBean ldapBean = new LdapBean();
        LdapConnectionBean connection = new LdapConnectionBean();
        for (String hostPort : hostPorts.split(",")) {
            LdapHostBean host = new LdapHostBean();
            host.setHostName(hostPort.substring(0, hostPort.lastIndexOf(':')));
            host.setPort(Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1)));
            connection.getHosts().add(host);
        }
        ldapBean.setConnection(connection);
        LdapAdminBean admin = new LdapAdminBean();
        admin.setAdminDN(adminDN);
        admin.setPassword(password);
        ldapBean.setAdmin(admin);
        LdapConnectionPoolBean pool = new LdapConnectionPoolBean();
        pool.setInitSize(2);
        pool.setMaxSize(4);
        pool.setTimeout(idleTimeout);
        ldapBean.setConnectPool(pool);
        return ldapBean;
    }
}
