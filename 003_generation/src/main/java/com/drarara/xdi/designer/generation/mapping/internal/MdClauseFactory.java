/*
 * Static helpers that turn mapping clauses (joins, filters, target filters and operators) into
 * MdModel join and filter entries. Each helper takes the id from the shared ClauseIdGenerator,
 * copies the tags as strings, and sets the expression version and source set name. The version is
 * 2 in every case except target filters located at TRG, which get 3.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Filter;
import com.zenriza.map.IReferencable;
import com.zenriza.map.Join;
import com.zenriza.map.JoinLocation;
import com.zenriza.map.Operator;
import com.zenriza.map.TargetFilter;
import com.zenriza.map.ref.RUsage;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

class MdClauseFactory {

    /**
     * No instances; only static helpers.
     */
    private MdClauseFactory() {
        super();
    }

    public static MdModel.MdJoin createJoin(ClauseIdGenerator idGenerator, Join join, String sourceSetName) {
        MdModel.MdJoin res = MdModel.MdJoin.of(join);
        res.leftContainer = join.getLeft();
        res.rightContainer = join.getRight();
        // order is copied only when set, so otherwise MdJoin keeps its own default.
        if (join.getOrder() != null) {
            res.order = join.getOrder();
        }
        res.type = join.getJoinType();
        res.mode = join.getJoinMode();
        res.id = idGenerator.getClauseId(join);
        res.tags = join.getTag().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        res.expression.version = 2;
        res.expression.sourceSetName = sourceSetName;
        return res;
    }

    /**
     * sourceSetName may be null, which leaves the expression's source set name unset; when present
     * it is applied to the filter itself.
     */
    public static MdModel.MdFilter createFilter(ClauseIdGenerator idGenerator, Filter filter, Function<IReferencable<? extends RUsage>, String> sourceSetName) {
        MdModel.MdFilter res = MdModel.MdFilter.of(filter);
        res.aggregate = filter.isAggregate();
        res.qualify = filter.isQualify();
        res.id = idGenerator.getClauseId(filter);
        res.tags = filter.getTag().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        res.expression.version = 2;
        if (sourceSetName != null) {
            res.expression.sourceSetName = sourceSetName.apply(filter);
        }
        return res;
    }

    public static MdModel.MdFilter createTargetFilter(ClauseIdGenerator idGenerator, TargetFilter filter, Function<IReferencable<? extends RUsage>, String> sourceSetName) {
        MdModel.MdFilter res = MdModel.MdFilter.of(filter);
        res.aggregate = filter.isAggregate();
        res.id = idGenerator.getClauseId(filter);
        // The location is matched by literal name, so MdModel.Location needs a constant for every
        // JoinLocation name, or valueOf throws IllegalArgumentException.
        res.expression.location = MdModel.Location.valueOf(filter.getLocation().getName());
        res.tags = filter.getTag().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        // Example: location TRG gives version 3; any other location gives 2.
        res.expression.version = filter.getLocation() == JoinLocation.TRG ? 3 : 2;
        // Unlike in createFilter, the function is applied without a null check, so callers must
        // pass one.
        res.expression.sourceSetName = sourceSetName.apply(filter);
        return res;
    }
    public static MdModel.MdFilter createFilter(ClauseIdGenerator idGenerator, Operator filter, String sourceSetName) {
        MdModel.MdFilter res = MdModel.MdFilter.of(filter);
        res.id = idGenerator.getClauseId(filter);
        res.tags = filter.getTag().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        res.expression.version = 2;
        res.expression.sourceSetName = sourceSetName;
        // The operator is stored as the literal of the operator's type enum.
        res.operator = filter.getType().getLiteral();
        return res;
    }
}
