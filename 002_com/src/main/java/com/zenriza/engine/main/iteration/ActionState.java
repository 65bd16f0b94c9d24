/*
 * Pairs an action's static definition with an iteration count.
 */
package com.zenriza.engine.main.iteration;

import com.zenriza.engine.main.action.statics.ActionStatic;

public class ActionState {
  ActionStatic source;
  int iteration;
}
