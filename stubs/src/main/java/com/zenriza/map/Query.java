package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a query (a staged intermediate result). */
public interface Query extends IContainer, IMetaData {
}
