package com.zenriza.engine.main.listener.impl;

import com.zenriza.engine.main.listener.impl.eval.And;
import com.zenriza.engine.main.listener.impl.eval.Evaluator;
import com.zenriza.engine.main.listener.impl.eval.Test;

/**
 * A sessionFilter is a special filter that handles the session contextual properties which can be
 * accessed in an and.
 * 
 *
 */
public class SessionFilter extends And implements Test {
  
  @Override
  public boolean eval(Evaluator context) {
    // Switches to the session-property view so child tests read configuration, version and other
    // session values.
    Evaluator eval = context.adapt(SessionFilter.class);
    return super.eval(eval);
  }

}
