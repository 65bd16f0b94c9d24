package com.zenriza.gmf.proc.util.custom;

import com.zenriza.gmf.proc.util.ProcResourceFactoryImpl;

/**
 * Stand-in for the designer's StbProcResourceFactoryImpl (com.zenriza.gmf.proc.util.custom): the .proc resources of
 * the builds, which know the id of their file and give their objects fragments eltId?fileId=ID (those of
 * ProcResourceFactoryImpl).
 */
public class StbProcResourceFactoryImpl extends ProcResourceFactoryImpl {
}
