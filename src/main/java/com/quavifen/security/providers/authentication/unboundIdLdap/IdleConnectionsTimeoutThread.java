/*
 * Watches the shared round-robin LDAP connection pool and resets it once it has gone unused for a
 * configured period. run loops without end, waking every 60 seconds to compare the pool's last
 * access time with the timeout. A pool that looks idle gets a second check a minute later, and
 * only then is the pool reset. The timeout is compared with a difference of epoch milliseconds, so
 * it is in milliseconds.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdleConnectionsTimeoutThread implements Runnable {
	
	/**
	 * Zero or negative disables the watcher: run returns at once.
	 */
	private long idleConnectionsTimeout = 0;
	
    private static final Logger logger = LoggerFactory.getLogger(IdleConnectionsTimeoutThread.class);

	public IdleConnectionsTimeoutThread(long lclIdleConnectionsTimeout) {
		idleConnectionsTimeout = lclIdleConnectionsTimeout; 
	}

	public void run() {
		
		if (idleConnectionsTimeout <= 0) {
			
			logger.error("Idle Connections timeout is not set in UnboundIdCustomMindProvider.properties.");
			return;
		}
		
		logger.error("IdleConnectionsTimeoutThread: Idle Connections timeout thread is starting.");
		
		// The loop has no exit; an interrupt during either sleep is only logged and the loop
		// carries on.
		while(true) {
			
			logger.error("IdleConnectionsTimeoutThread: Idle Connections timeout thread is running.");
			
			boolean connectionsAreIdle = checkForIdlenessOfConnections();

			if (connectionsAreIdle) {

				try {
					Thread.sleep(60000); // sleep for 60 seconds to check again for idleness
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				}

				// The second check reads the last access time again, so a newer time recorded
				// during the wait keeps the pool open.
				connectionsAreIdle = checkForIdlenessOfConnections(); 

				if (connectionsAreIdle) {
					
					logger.error("IdleConnectionsTimeoutThread: Closing Idle Connections.");
					
					closeIdleConnectionsInThePool();
				}

			}
			
			try {
				Thread.sleep(60000); // sleep for 60 seconds to check again for idleness
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}

		} // while loop ends
		
	} // run() ends


	private boolean checkForIdlenessOfConnections() {

		boolean connectionsAreIdle = false;

		Date lastConnectionPoolAccessTime = RoundRobinLdapConnectionPool.getLastConnPoolAccessTime();

		// A null time is reported as already closed and counts as not idle, so no reset is
		// attempted.
		if (lastConnectionPoolAccessTime == null) {
			
			connectionsAreIdle = false;

			logger.error("IdleConnectionsTimeoutThread: checkForIdlenessOfConnections: Connections are closed already due to idleness.");

		} else {

			long lastAccessTimeMillis = lastConnectionPoolAccessTime.getTime();
			
			long currentTimeMillis = new Date().getTime();

			logger.error("IdleConnectionsTimeoutThread: checkForIdlenessOfConnections: lastAccessTimeMillis: " + lastAccessTimeMillis + ", currentTimeMillis: " + currentTimeMillis );

			// Example: timeout 300000, last access 1000000 and now 1300000 give 300000, which is
			// not below the timeout, so the pool counts as idle.
			if (( currentTimeMillis - lastAccessTimeMillis ) >= idleConnectionsTimeout) {

				logger.error("IdleConnectionsTimeoutThread: checkForIdlenessOfConnections: yes, connections are idle for idle connection timeout period.");
				connectionsAreIdle = true;
			}
		}

		return connectionsAreIdle;
	}
	
	private void closeIdleConnectionsInThePool() {
    	logger.error("IdleConnectionsTimeoutThread: closeIdleConnectionsInThePool: yes, connections are closing due to idleness.");
    	RoundRobinLdapConnectionPool.resetConnectionPool();

	}


} // class definition ends
