package com.quavifen.messaging.runtime.ldap.beans;

/**
 * Stand-in for the messaging runtime's bean of the LDAP resource's pool: initial and maximum size,
 * and the idle timeout in milliseconds.
 */
public class LdapConnectionPoolBean {

    private int initSize;
    private int maxSize;
    private long timeout;

    public int getInitSize() {
        return initSize;
    }

    public void setInitSize(int initSize) {
        this.initSize = initSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
