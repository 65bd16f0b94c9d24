/*
 * Write side of action variables: each method publishes a value under a name or a VariableType and
 * returns a Variable. The variants differ in report timing, cumulation and publication mode.
 */
package com.zenriza.engine.core.manager;

import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.Variable;

/**
 * Publishes the variables of an action.
 */
public interface IVariablePublisher {

	Variable publishCumulativeVariable(String name, Object value, String type, boolean immediate);

	Variable publishImmediateVariable(VariableType type, Object value);

	Variable publishVariable(VariableType type, Object value);

	Variable publishStaticVariable(String name, String type, Object value);

	Variable publishVolatileVariable(String name, String type, Object value);

	Variable publishVariable(String name, Object value, String type, boolean pRealTimeReport, boolean isCumulative);
}
