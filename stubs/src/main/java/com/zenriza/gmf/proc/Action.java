package com.zenriza.gmf.proc;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc (see ProcPackage). */
public interface Action extends Node {
}
