package com.zenriza.gmf.proc;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: a process inside a process. */
public interface SubActionProcess extends Action, ActionProcess {
}
