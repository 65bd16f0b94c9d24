/*
 * Declares the contract for runnable action code: execute it, report its status and name, stop it,
 * and count bound records read.
 */
package com.zenriza.engine.manager;

public interface IActionCodeI {
   public int executeCode() throws Throwable;

   public int getStatus();

   public String getName(); // don't forget @override.

   public void stopAction();

   public void stopAction( Thread t );

   public void run();

   public Thread runAction();

   public int getNumBindedReadRecord();
}
