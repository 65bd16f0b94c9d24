/*
 * A distinct event type that adds nothing to the inherited id.
 */
package com.zenriza.engine.main.listener.impl;

public class SynchEvent extends Event {

}
