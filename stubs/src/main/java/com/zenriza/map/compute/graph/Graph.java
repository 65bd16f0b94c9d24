package com.zenriza.map.compute.graph;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Stand-in for the designer's graphs of models (com.zenriza.map.compute.graph): a graph built by a
 * {@link GraphBuilderFactory}.
 */
public abstract class Graph extends MinimalEObjectImpl.Container {
}
