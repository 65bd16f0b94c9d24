/*
 * Orders logical fields and expressions for generation. Both comparators share compareFields,
 * which sorts by the container's priority order, then by its alias text, then by the field's
 * position in its container. ExpressionComparator first orders expressions of the same field by
 * the index of their set descriptor in the container, and falls back to the field order otherwise.
 * The api field must be set, which both constructors do, since positions come from it.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Expression;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.api.IMapAPI;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Objects;

import org.eclipse.core.runtime.Assert;

class FieldOrderComparator
{

  public static class FieldComparator
    extends
    FieldOrderComparator
    implements
    Comparator<ILogicalField>
  {

    /**
     * Constructs a new instance of {@link FieldComparator}
     */
    FieldComparator( final IMapAPI api )
    {
      this.api = api;
    }

    @Override
    public int compare( final ILogicalField o1, final ILogicalField o2 )
    {
      return compareFields( o1, o2 );
    }
  }

  public static class ExpressionComparator
    extends
    FieldOrderComparator
    implements
    Comparator<Expression>
  {

    /**
     * Constructs a new instance of {@link ExpressionComparator}
     */
    ExpressionComparator( final IMapAPI api )
    {
      this.api = api;
    }

    @Override
    public int compare( final Expression e1, final Expression e2 )
    {
      if ( e1 == e2 )
      {
        return 0;
      }
      // Two expressions on the same field are ordered by where their set descriptors appear in the
      // owning container's list.
      if ( e1.eContainer() == e2.eContainer() )
      {
        final Integer i1 = ((IContainer) e1.eContainer()
          .eContainer()).getSetDescriptor()
          .indexOf( e1.getSetDescriptorRef() );
        final Integer i2 = ((IContainer) e2.eContainer()
          .eContainer()).getSetDescriptor()
          .indexOf( e2.getSetDescriptorRef() );
        final int res = i1.compareTo( i2 );
        if ( res != 0 )
        {
          return res;
        }
      }
      // Expressions on different fields, or tied on descriptor index, follow their fields' order;
      // for the same field this gives 0.
      return compareFields( (ILogicalField) e1.eContainer(), (ILogicalField) e2.eContainer() );

    }
  }

  IMapAPI api;

  /**
   * Orders fields by container priority, then container alias, then position in the container.
   */
  int compareFields( final ILogicalField o1, final ILogicalField o2 )
  {
    if ( o1 == o2 )
    {
      return 0;
    }
    final IContainer c1 = (IContainer) o1.eContainer();
    final IContainer c2 = (IContainer) o2.eContainer();

    // Lower priority order sorts first; the alias text breaks ties between containers.
    final Integer integrationSequence1 = c1.getPriorityOrder();
    final Integer integrationSequence2 = c2.getPriorityOrder();
    int res = integrationSequence1.compareTo( integrationSequence2 );
    if ( res == 0 && Objects.equals( integrationSequence1, integrationSequence2 ) )
    {
      res = c1.getAlias()
        .toString()
        .compareTo( c2.getAlias()
          .toString() );
      if ( res == 0 )
      {
        // Equal priority and alias are expected to mean the same container.
        Assert.isTrue( c1 == c2 );
        final BigInteger i1 = this.api.getPosition( o1 );
        final BigInteger i2 = this.api.getPosition( o2 );
        // The API position is used only when both fields have one; otherwise the index in the
        // container's field list decides.
        if ( i1 != null && i2 != null )
        {
          return i1.compareTo( i2 );
        }
        else
        {
          final Integer index1 = c1.getLogicalField()
            .indexOf( o1 );
          return index1.compareTo( c2.getLogicalField()
            .indexOf( o2 ) );
        }
      }
    }
    return res;
  }

}
