/*
 * Collects the test children of an XML condition element, one list per element kind, and exposes
 * them all as one Iterator of Test. The iterator chains the lists lazily. hasNext moves on to the
 * next list each time the current one runs out, and next reads from whichever list hasNext last
 * selected. Empty lists are skipped without producing anything.
 */
package com.zenriza.engine.main.listener.impl;

import com.zenriza.engine.main.listener.impl.eval.And;
import com.zenriza.engine.main.listener.impl.eval.EndsWithTest;
import com.zenriza.engine.main.listener.impl.eval.EqualsTest;
import com.zenriza.engine.main.listener.impl.eval.MatchesTest;
import com.zenriza.engine.main.listener.impl.eval.Not;
import com.zenriza.engine.main.listener.impl.eval.Or;
import com.zenriza.engine.main.listener.impl.eval.StartsWithTest;
import com.zenriza.engine.main.listener.impl.eval.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Several {

  @XmlElement(name = "and")
  public List<And> ands = new ArrayList<>();

  @XmlElement(name = "or")
  public List<Or> ors = new ArrayList<>();

  @XmlElement(name = "not")
  public List<Not> nots = new ArrayList<>();

  @XmlElement(name = "equals")
  public List<EqualsTest> equals = new ArrayList<>();

  @XmlElement(name = "matches")
  public List<MatchesTest> matches = new ArrayList<>();

  @XmlElement(name = "startsWith")
  public List<StartsWithTest> startsWith = new ArrayList<>();

  @XmlElement(name = "endsWith")
  public List<EndsWithTest> endsWith = new ArrayList<>();

  @XmlElement(name = "sessionFilter")
  public List<SessionFilter> sessionFilter = new ArrayList<>();;

  /**
   * The walk runs over equals, ands, ors, nots, matches, startsWith, endsWith, then sessionFilter,
   * which is not the order the fields are declared in.
   */
  public Iterator<Test> allChildren() {
    return new Iterator<Test>() {
      Iterator<Test> current;
      // Number of the list that current came from, from 1 for equals up to 8 for sessionFilter.
      int i = 0;

      @Override
      public boolean hasNext() {
        // The first call starts on the equals list.
        if (current == null) {
          current = (Iterator<Test>) (Iterator) equals.iterator();
          i = 1;
        }
        // walk through the child lists until one still has elements
        while (current != null && current.hasNext() == false) {
          // Example: if equals is empty and ands holds two tests, case 1 switches to ands and sets
          // i to 2. Since ands has elements, the loop ends and hasNext returns true.
          switch (i) {
          case 1:
            current = (Iterator<Test>) (Iterator) ands.iterator();
            ++i;
            continue;
          case 2:
            current = (Iterator<Test>) (Iterator) ors.iterator();
            ++i;
            continue;
          case 3:
            current = (Iterator<Test>) (Iterator) nots.iterator();
            ++i;
            continue;
          case 4:
            current = (Iterator<Test>) (Iterator) matches.iterator();
            ++i;
            continue;
          case 5:
            current = (Iterator<Test>) (Iterator) startsWith.iterator();
            ++i;
            continue;
          case 6:
            current = (Iterator<Test>) (Iterator) endsWith.iterator();
            ++i;
            continue;
          case 7:
            current = (Iterator<Test>) (Iterator) sessionFilter.iterator();
            ++i;
            continue;
          }
          // Reached once i passes 7 and sessionFilter is exhausted, which ends the walk.
          current = null;
        }
        if (current == null)
          return false;
        return true;
      }

      @Override
      public Test next() {
        // Relies on hasNext having chosen current, because on a fresh iterator current is still
        // null.
        return current.next();
      }

      @Override
      public void remove() {
      }
    };
  }
}
