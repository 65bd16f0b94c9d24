/*
 * Read side of action variables: lookups by short name, by absolute name or within a named action,
 * and numeric aggregates keyed by short name.
 */
package com.zenriza.engine.core.manager;

import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.main.action.variable.VariableContainer;

import java.util.Map;

/**
 * Reads the variables seen by an action.
 */
public interface IVariableGetter {

	Variable getLocalVariable(String name);

	Variable getAbsolutVariable(String name);

	Variable getExpressionVariable(String name, String actName);

	Map<String, VariableContainer.AggregateNumeric> getAllAggregate();
}
