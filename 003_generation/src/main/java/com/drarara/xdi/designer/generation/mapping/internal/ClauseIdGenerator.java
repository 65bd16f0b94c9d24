package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Clause;

import java.util.HashMap;
import java.util.Map;

class ClauseIdGenerator
{

  /** map containing for each clause id its position. */
  Map<String, Integer> ids = new HashMap<>();

  /**
   * Generate a unique ID for the Clause {@code Clause}. Duplicate them by suffixing them
   * with {@code _n}.
   *
   * @param clause the Clause.
   * @return the clause ID.
   */
  public String getClauseId( final Clause clause )
  {
    final String id = clause.getId();
    Integer position = ids.get( id );
    if ( position == null )
    {
      position = 1;
    }
    else
    {
      position = position + 1;
    }
    ids.put( id, position );

    // The first request for an id returns it unchanged and later ones append the count, so "a",
    // "a", "a" gives "a", "a_2", "a_3". There is never an "a_1".
    if ( position == 1 )
    {
      return id;
    }
    else
    {
      return id + "_" + position;
    }
  }

}
