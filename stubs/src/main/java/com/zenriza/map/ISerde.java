package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a serializer or deserializer. */
public interface ISerde extends IContainer {
}
