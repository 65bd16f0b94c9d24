package com.zenriza.engine.manager;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * One single-permit semaphore per name, so at most one holder per name at a time.
 */
public class ActionSynchronizer {

   private HashMap<String, Semaphore> semaphoreMap = new HashMap<String, Semaphore>();

   /**
    * Register a new lock with given name (if not already there.)
    * @param lockName
    */
   public void registerLock( String lockName ) {
      synchronized ( semaphoreMap ) {
         Semaphore sem = semaphoreMap.get( lockName );
         // Registering an existing name keeps the current semaphore, so holders and waiters are
         // unaffected.
         if ( sem == null ) {
            semaphoreMap.put( lockName, new Semaphore( 1 ) );
         }
      }
   }

   /**
    * Acquire a lock.
    * @param lockName
    * @throws InterruptedException 
    * @throws Exception if lock is still null (ie : not registered)
    */
   public void aquireLock( String lockName ) throws InterruptedException, Exception {
      Semaphore sem;
      synchronized ( semaphoreMap ) {
         sem = semaphoreMap.get( lockName );
      }
      if ( sem == null ) {
         throw new Exception( String.format( Messages.getString( "ActionSynchronizer.0" ), lockName ) ); //$NON-NLS-1$
      }
      // Acquired outside the map lock, so a blocked waiter does not stall registrations or lookups
      // for other names.
      sem.acquire();
   }

   /**
    * Release a lock
    * @param lockName
    */
   public void releaseLock( String lockName ) {
      Semaphore sem;
      synchronized ( semaphoreMap ) {
         sem = semaphoreMap.get( lockName );
      }
      // Semaphore has no owner. Each release must pair with one acquire, or the permit count grows
      // past one.
      sem.release();
   }

}
