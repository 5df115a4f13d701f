/*
 * Exercises UnboundIdLDAPConnectionPool directly against one in-memory directory: lending, waiting
 * up to a limit, going beyond the pool size, replacing dead connections, and closing. Each test
 * gets a new directory and a new pool whose wait is cut to 200 ms, so the waiting case ends
 * quickly.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.SingleServerSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UnboundIdLDAPConnectionPoolTest {

    private TestDirectory directory;
    private UnboundIdLDAPConnectionPool pool;

    @BeforeEach
    void createPool() throws Exception {
        directory = new TestDirectory();
        // The assertions show what 1 and 2 give: one connection is ready at once, and no more than
        // two are lent unless the beyond-size setting is on.
        pool = new UnboundIdLDAPConnectionPool(new SingleServerSet("127.0.0.1", directory.server.getListenPort()),
                new SimpleBindRequest("cn=admin", "secret"), 1, 2);
        pool.setMaxWaitTimeMillis(200);
    }

    @AfterEach
    void stop() {
        // Tests that have already closed the pool close it again here, so a second close must not
        // throw.
        pool.close();
        directory.server.shutDown(true);
    }

    @Test
    void lendsIdleThenNewConnectionsThenWaitsAndFailsOrGoesBeyondItsSize() throws Exception {
        LDAPConnection idle = pool.getConnection();
        // The only ready connection has been lent, so the next call has to open a new one.
        assertEquals(0, pool.getCurrentAvailableConnections());
        LDAPConnection created = pool.getConnection();
        assertTrue(created.isConnected());

        long start = System.currentTimeMillis();
        LDAPException e = assertThrows(LDAPException.class, () -> pool.getConnection());
        assertEquals(ResultCode.CONNECT_ERROR, e.getResultCode());
        // The third call finds no ready connection and the limit reached, so it waits the full 200
        // ms and then fails with CONNECT_ERROR.
        assertTrue(System.currentTimeMillis() - start >= 200);

        pool.setCreateBeyondPoolSizeWhenWaitTimeExceeds(true);
        LDAPConnection beyond = pool.getConnection();
        pool.releaseConnection(idle);
        pool.releaseConnection(created);
        pool.releaseConnection(beyond);
        // Releasing idle and created fills the pool's two places, so beyond, which is released
        // third, is closed instead of kept.
        assertFalse(beyond.isConnected());
        assertEquals(2, pool.getCurrentAvailableConnections());
        // The first connection released is the first one lent again.
        assertSame(idle, pool.getConnection());
    }

    @Test
    void deadConnectionsAreReplaced() throws Exception {
        LDAPConnection dead = pool.getConnection();
        dead.close();
        pool.releaseConnection(dead);
        // A released connection that is no longer connected is not lent again; a new one with a
        // new ID takes its place.
        LDAPConnection replacement = pool.getConnection();
        assertTrue(replacement.isConnected());
        assertNotEquals(dead.getConnectionID(), replacement.getConnectionID());

        pool.releaseDeadConnection(replacement);
        assertFalse(replacement.isConnected());
        // releaseDeadConnection closes the connection it is given and puts a working one in its
        // place.
        assertEquals(1, pool.getCurrentAvailableConnections());
        LDAPConnection second = pool.getConnection();
        assertTrue(second.isConnected());

        // a replacement that cannot be bound gives its slot back: both connections can still be lent
        directory.bindsToFail = 1;
        pool.releaseDeadConnection(second);
        // The replacement's bind fails, so nothing is added to the ready connections.
        assertEquals(0, pool.getCurrentAvailableConnections());
        assertTrue(pool.getConnection().isConnected());
        assertTrue(pool.getConnection().isConnected());
    }

    @Test
    void closeClosesIdleConnectionsAndRefusesToLend() throws Exception {
        LDAPConnection idle = pool.getConnection();
        pool.releaseConnection(idle);

        pool.close();
        assertFalse(idle.isConnected());
        assertEquals(ResultCode.CONNECT_ERROR, assertThrows(LDAPException.class, () -> pool.getConnection()).getResultCode());
    }
}
