/*
 * Keeps a bounded pool of bound LDAP connections drawn from a server set, handing them out through
 * getConnection and taking them back through releaseConnection or releaseDeadConnection. The
 * blocking queue holds idle connections and is capped at maxConnections, while freeSlotsCount
 * counts how many more may still be created on demand beyond those opened at construction.
 * getConnection tries the queue first, then a free slot, then a timed wait, and last, if enabled,
 * a connection outside the limit. Dead connections are closed and, while the pool is open and the
 * queue has room, replaced by a freshly created one. Once close sets the closed flag, new requests
 * fail and connections released afterwards are closed along with any still queued.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.DisconnectType;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.ServerSet;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnboundIdLDAPConnectionPool {

    private static final Logger logger = LoggerFactory.getLogger(UnboundIdLDAPConnectionPool.class);
    private final BindRequest bindRequest;
    private final ServerSet serverSet;
    /**
     * Idle connections only; its capacity is maxConnections, so offer returns false once that many
     * are queued.
     */
    private final LinkedBlockingQueue<LDAPConnection> availableConnections;
    private final int maxConnections;
    /**
     * Milliseconds getConnection blocks for a released connection; starts at 5000, and 0 skips the
     * wait entirely.
     */
    private long maxWaitTime;
    /**
     * Connections that may still be created on demand; starts at maxConnections minus
     * initialConnections, so 10 and 4 give 6.
     */
    private final AtomicInteger freeSlotsCount;
    /**
     * Volatile so a close on one thread is seen by getConnection and releaseConnection on others.
     */
    private volatile boolean closed;
    /**
     * When true, getConnection opens a connection outside the limit instead of failing after the
     * wait; starts false.
     */
    private boolean createBeyondPoolSizeWhenWaitTimeExceeds;

    /**
     * Opens initialConnections connections up front; if any fails, those already opened are closed
     * and the exception is rethrown, so no pool is built. Expects initialConnections no greater
     * than maxConnections, since the queue is sized to maxConnections.
     */
    public UnboundIdLDAPConnectionPool(ServerSet serverSet, BindRequest bindRequest, int initialConnections, int maxConnections) throws LDAPException {

        this.serverSet = serverSet;
        this.bindRequest = bindRequest;
        ArrayList<LDAPConnection> connList = new ArrayList<LDAPConnection>(initialConnections);
        for (int i = 0; i < initialConnections; i++) {
            try {
                connList.add(createConnection());
            } catch (LDAPException le) {
                logger.error("UnboundIdLDAPConnectionPool: Unable to create initial connections in the pool", le);
                for (LDAPConnection c : connList) {
                    try {
                        c.close();
                    } catch (Exception e) {
                        logger.error("UnboundIdLDAPConnectionPool: Unable to close connections in the pool during initialization due to failure.", e);
                    }
                }
                throw le;
            }
        }

        this.maxConnections = maxConnections;
        this.availableConnections = new LinkedBlockingQueue<LDAPConnection>(this.maxConnections);
        this.availableConnections.addAll(connList);
        this.maxWaitTime = 5000L;
        this.freeSlotsCount = new AtomicInteger(maxConnections - initialConnections);
        this.closed = false;
        this.createBeyondPoolSizeWhenWaitTimeExceeds = false;
    }

    /**
     * Tries in order an idle live connection, a new one if a slot is free, a wait of up to
     * maxWaitTime for a released one, and last an unlimited new connection or a CONNECT_ERROR.
     * Connections on loan are not in the queue, so the caller returns each through
     * releaseConnection or releaseDeadConnection.
     */
    public LDAPConnection getConnection() throws LDAPException {

        if (this.closed)
            throw new LDAPException(ResultCode.CONNECT_ERROR, "ConnectionPool is closed already.");

        LDAPConnection conn = this.availableConnections.poll();
        if (conn != null) {
            if (conn.isConnected()) {
                logger.debug("UnboundIdLDAPConnectionPool: returning connection from the pool in first attempt.");
                return conn;
            } else {
                // The dead one is closed and may be replaced by a new connection offered to the
                // queue, which the loop below can then pick up.
                this.handleDeadConnection(conn);
                // Bounded by maxConnections so a queue that keeps refilling with dead connections
                // cannot spin forever.
                for (int i = 0; i < this.maxConnections; i++) {
                    conn = this.availableConnections.poll();
                    if (conn == null) // No more conns left to check
                        break;
                    if (conn.isConnected()) {
                        logger.debug("UnboundIdLDAPConnectionPool: returning connection from the pool in subsequent attempt.");
                        return conn;
                    } else
                        this.handleDeadConnection(conn);
                }
            }
        }

        if (this.freeSlotsCount.get() > 0) {
            // getAndDecrement returns the value before the decrement; a positive result means this
            // caller holds a slot. A non-positive one means another thread took the last slot
            // between the check and the decrement, so the decrement is undone and the caller goes
            // on to wait for a released connection.
            int previousFreeSlotsCount = this.freeSlotsCount.getAndDecrement();
            if (previousFreeSlotsCount > 0) {
                try {
                    conn = createConnection();
                    logger.debug("UnboundIdLDAPConnectionPool: Created a new connection in the pool in subsequent getConnection attempts.");
                    return conn;
                } catch (LDAPException le) {
                    logger.error("UnboundIdLDAPConnectionPool: Unable to create new connection to increase pool size from initial size:" + le.getMessage(), le);
                    // The slot taken above is given back so a later call can try again.
                    freeSlotsCount.incrementAndGet();
                    throw le;
                }
            } else {
                freeSlotsCount.incrementAndGet();
            }
        }

        // Skipped when maxWaitTime is 0, going straight to the fallback below.
        if (this.maxWaitTime > 0L) {
            try {
                conn = this.availableConnections.poll(this.maxWaitTime, TimeUnit.MILLISECONDS);
                if(conn != null) {
	                if (conn.isConnected()) {
	                    logger.debug("UnboundIdLDAPConnectionPool: Got a connection from the pool after wait time.");
	                    return conn;
	                }else{
                    // A dead connection after the wait is not retried; control falls through to
                    // the fallback.
                    this.handleDeadConnection(conn);
	                }
                }
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie);
                // Restores the interrupt flag so the caller can still see it, then falls through
                // to the fallback.
                Thread.currentThread().interrupt();
            }
        }

        // A connection made here takes no slot; if the queue is full when it is released,
        // releaseConnection closes it.
        if (this.createBeyondPoolSizeWhenWaitTimeExceeds) {
            try {
                conn = createConnection();
                logger.debug("UnboundIdLDAPConnectionPool: Created a connection in the pool beyond pool size and wait time.");
                return conn;
            } catch (LDAPException le) {
                logger.error("Unable to create a new connection when createBeyondPoolSizeWhenWaitTimeExceeds flag is true.", le);
                throw le;
            }
        } else {
            logger.debug("UnboundIdLDAPConnectionPool: No free connections available in the pool during wait time: " + this.maxWaitTime + " millisecons");
            throw new LDAPException(ResultCode.CONNECT_ERROR, "No free connections available in the pool during wait time: " + this.maxWaitTime + " millisecons");
        }
    }

    /**
     * Returns a connection to the queue, or unbinds and closes it if the queue already holds
     * maxConnections; null is ignored.
     */
    public void releaseConnection(LDAPConnection connection) {

        if (connection == null) {
            return;
        }
        logger.debug("UnboundIdLDAPConnectionPool: Releasing a connection back to pool.");
        // Release the connection back to the pool
        if (!this.availableConnections.offer(connection)) {
            logger.debug("UnboundIdLDAPConnectionPool: Closing a connection since found a connection beyond pool capacity: ConnectionId: " + connection.getConnectionID());
            connection.setDisconnectInfo(DisconnectType.UNBIND, null, null);
            connection.close();
        } else {
            // Pool is already closed, so close the connection just released as well.
            if (this.closed)
                this.close();
        }

    }

    /**
     * For connections the caller found unusable: closes it and, through handleDeadConnection, may
     * queue a replacement; null is ignored.
     */
    public void releaseDeadConnection(LDAPConnection connection) {

        if (connection == null) {
            return;
        }
        logger.debug("UnboundIdLDAPConnectionPool: releasing a dead connection: Dead ConnectionId: " + connection.getConnectionID());
        this.handleDeadConnection(connection);
    }

    /**
     * Sets closed before draining so getConnection refuses new requests; connections on loan are
     * not closed here but when released later.
     */
    public void close() {

        logger.debug("UnboundIdLDAPConnectionPool: Closing Connections: maxAvailableConnections:" + this.maxConnections);
        this.closed = true;

        LDAPConnection conn;
        while ((conn = this.availableConnections.poll()) != null) {
            logger.debug("UnboundIdLDAPConnectionPool: Closing a connection during pool closure: ConnnectionId:" + conn.getConnectionID());
            conn.setDisconnectInfo(DisconnectType.UNBIND, "Closing Connection Pool.", null);
            conn.close();
        }
    }

    /**
     * Takes a connection from the server set and binds it with a copy made by duplicate(); with no
     * bind request the connection stays unbound. On a bind failure the connection is closed with
     * BIND_FAILED and the exception rethrown.
     */
    private LDAPConnection createConnection() throws LDAPException {

        LDAPConnection c = null;
        try {
            c = this.serverSet.getConnection();
        } catch (LDAPException le) {
            logger.error("Unable to connect to any of the ldap servers during connection pool initilization:" + le.getMessage(), le);
            throw le;
        }

        try {
            if (c != null && this.bindRequest != null)
                c.bind(this.bindRequest.duplicate());
        } catch (LDAPException e) {
            logger.error("Unable to bind during connection pool initilization:" + e.getMessage(), e);
            try {
                c.setDisconnectInfo(DisconnectType.BIND_FAILED, e.getMessage(), e);
                c.close();
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
            }
            throw e;
        }
        logger.debug("UnboundIdLDAPConnectionPool: Created a new connection: ConnectionId: " + c.getConnectionID());
        return c;
    }

    /**
     * Closes the connection and, unless the pool is closed or full, offers a new one to the queue.
     * A failure to create is logged and frees a slot, and null is returned then.
     */
    private LDAPConnection handleDeadConnection(LDAPConnection connection) {
        if (connection != null)
            logger.debug("Closing the dead connection with connectionId:" + connection.getConnectionID());

        connection.close();
        // No replacement connections once the pool is closed.
        if (this.closed)
            return null;

        // A full queue needs no replacement.
        if (this.availableConnections.remainingCapacity() <= 0) {
            return null;
        }

        try {
            LDAPConnection conn = createConnection();
            // offer can still fail if another thread filled the queue after the capacity check, so
            // the new connection is closed.
            if (!this.availableConnections.offer(conn)) {
                logger.debug("UnboundIdLDAPConnectionPool: While handling a dead conn, closing new connection since pool is full: New ConnectionId: " + conn.getConnectionID());
                conn.close();
                return null;
            }
            logger.debug("UnboundIdLDAPConnectionPool: Created a new connection to replace dead one: New ConnectionId: " + conn.getConnectionID());
            return conn;
        } catch (LDAPException le) {
            logger.error(le.getMessage(), le);
            // Give the dead connection's slot back, so getConnection may create one later.
            freeSlotsCount.incrementAndGet();
        }
        return null;
    }


    public long getMaxWaitTimeMillis() {
        return this.maxWaitTime;
    }

    /**
     * Non-positive values are stored as 0, which disables the wait in getConnection.
     */
    public void setMaxWaitTimeMillis(final long maxWaitTime) {
        if (maxWaitTime > 0)
            this.maxWaitTime = maxWaitTime;
        else
            this.maxWaitTime = 0;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public int getCurrentAvailableConnections() {
        return this.availableConnections.size();
    }

    public int getMaximumAvailableConnections() {
        return this.maxConnections;
    }

    public boolean getCreateBeyondPoolSizeWhenWaitTimeExceeds() {
        return this.createBeyondPoolSizeWhenWaitTimeExceeds;
    }

    public void setCreateBeyondPoolSizeWhenWaitTimeExceeds(final boolean createBeyondPoolSizeWhenWaitTimeExceeds) {
        this.createBeyondPoolSizeWhenWaitTimeExceeds = createBeyondPoolSizeWhenWaitTimeExceeds;
    }


    /**
     * Closes the idle connections when the pool object is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        close();
    }


    /**
     * Appends a summary to buffer; poolSize counts idle queued connections, not those on loan.
     */
    public void toString(final StringBuilder buffer) {

        buffer.append("UnboundIdLDAPConnectionPool(");
        buffer.append("serverSet=");
        this.serverSet.toString(buffer);

        buffer.append(", bindRequest=");
        if (this.bindRequest != null) {
            this.bindRequest.toString(buffer);
        }

        buffer.append(", poolSize=");
        if (this.availableConnections != null) {
            buffer.append(this.availableConnections.size());
        }

        buffer.append(", maxConnections=");
        buffer.append(this.maxConnections);

        buffer.append(')');
    }

}
