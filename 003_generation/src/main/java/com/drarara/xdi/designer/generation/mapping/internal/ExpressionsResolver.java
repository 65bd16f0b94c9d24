/*
 * Rewrites the source expressions of each mapping step into their generated form. of binds a
 * resolver to an MdModelBuilder and fills the UDF prefix map. resolve then gathers each step's
 * field, filter and join expressions and asks computeReplacer how each referenced logical field
 * must be written. It substitutes the ${path}$ tokens through the matching ItemReplacer and
 * records on the expression the source containers, metadata references and, for version 2, source
 * names it used. The text goes to internalExpression, passed through formatExpression unless it is
 * a version 3 target-side Expression. The builder's steps, source tracker, field factory and link
 * factory are read throughout, so they must be filled before resolve runs.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.libraries.build.parser.sql.FunctionParser;
import com.zenriza.map.Clause;
import com.zenriza.map.Expression;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.IReferencable;
import com.zenriza.map.TargetFilter;
import com.zenriza.map.Template;
import com.zenriza.map.api.IMetaDataInformationsProvider.EvaluationLocation;
import com.zenriza.map.ref.RExpression;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RTemplate.Type;
import com.zenriza.map.ref.RUsage;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.IRegistryService.IRegistry;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.Location;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdExpression;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdField;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdSource;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdSourceMode;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdStep;
import com.torrimex.md.MdNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

class ExpressionsResolver
{

  /**
   * Writes a field already produced by an earlier step as that step's source name, the container's
   * field separator and the field name, e.g. source "S1", field "F", separator "." gives "S1.F".
   */
  class SourceFieldReplacer
    implements
    ItemReplacer
  {
    MdSource source;

    MdField field;

    SourceFieldReplacer( final MdSource s, final MdField f )
    {
      this.field = f;
      this.source = s;
    }

    @Override
    public String getReplacement( final String fieldSeparator )
    {
      return String.format( "%s%s%s", this.source.name, fieldSeparator, this.field.name );
    }
  }

  /**
   * Writes a field read directly from a source as the source name, the separator and a %{...}%
   * link placeholder; the field reference is wrapped by builder.delegate when the replacer is
   * built, not when it is used.
   */
  class DirectFieldReplacer
    implements
    ItemReplacer
  {
    MdSource src;
    EObject fieldMdRef;

    DirectFieldReplacer( final MdSource s, final EObject f )
    {
      this.src = s;
      this.fieldMdRef = builder.delegate( () -> f );
    }

    @Override
    public String getReplacement( final String fieldSeparator )
    {
      return this.src.name + fieldSeparator + "%{" + builder.mdLinkFactory.getMdLinkName( this.fieldMdRef ) + "}%";
    }
  }

  /**
   * Used only for target filters whose field has no tracked source; the returned text ignores the
   * separator and points at the target through the link name.
   */
  class TargetFilterOnTrgReplacer
    implements
    ItemReplacer
  {
    EObject fieldMdRef;

    TargetFilterOnTrgReplacer( final EObject f )
    {
      this.fieldMdRef = builder.delegate( () -> f );
    }

    @Override
    public String getReplacement( final String fieldSeparator )
    {
      return "__internal__::CONCAT_FOR_EVAL_V3(../mdj:pattern($p2),$"
             + builder.mdLinkFactory.getMdLinkName( this.fieldMdRef ) + "/mdj:pattern($p4))";
    }
  }

  /**
   * Used only for target-side Expressions whose field has no tracked source; like the filter
   * variant it ignores the separator.
   */
  class TargetUsageOnTrgLocationReplacer
    implements
    ItemReplacer
  {
    EObject fieldMdRef;

    TargetUsageOnTrgLocationReplacer( final EObject f )
    {
      this.fieldMdRef = builder.delegate( () -> f );
    }

    @Override
    public String getReplacement( final String fieldSeparator )
    {
      return String.format( "{../mdj:pattern($p2)}{$%s/mdj:pattern($p4)}", builder.mdLinkFactory.getMdLinkName( this.fieldMdRef ) );
    }
  }

  /**
   * Strategy for turning one referenced logical field into generated text; the separator is
   * evaluated by the caller on the location container.
   */
  interface ItemReplacer
  {

    /**
     * @param fieldSeparator the field separator of the location container
     * @return resolved Md
     */
    String getReplacement( String fieldSeparator );
  }

  private MdModelBuilder builder;

  /**
   * Placeholder that hides escaped commas from FunctionParser; formatExpression turns it back into
   * plain commas after parsing.
   */
  private static final String EMBEDDED_COMMA_REPLACE = "¤¤embeddedComma¤¤";

  Logger logger = LogManager.getLogger( ExpressionsResolver.class );

  /**
   * Factory that also reads every registered UDF from the injected registry service, so the
   * service must be available when this runs.
   */
  static ExpressionsResolver of( final MdModelBuilder builder )
  {
    final ExpressionsResolver res = new ExpressionsResolver();
    res.builder = builder;

    final IRegistry<UDF> reg = E4InjectorHelper.getService( IRegistryService.class ).getRegistry( UDF.class );
    res.udfPrefixReplacement = new HashMap<String, String>();
    for ( final UDF u : reg.getAll() )
    {
      // A missing or blank prefix falls back to "udf", so all such functions share one key and the
      // last one read wins in the map.
      String prefix = u.getRegistrationKey().getPrefix();
      if ( prefix == null || prefix.trim()
        .isEmpty() )
      {
        prefix = "udf";
      }
      String libId = CacheHelper.extractFileID( u.getMdNodeSourceURI()
        .fragment() );
      // Dashes in the library id are replaced by underscores, e.g. "a-b" gives the value
      // "udf:a_b_".
      libId = libId.replace( "-", "_" );
      res.udfPrefixReplacement.put( prefix, "udf:" + libId + "_" );
    }
    return res;
  }

  /**
   * Prefix-to-replacement map for FunctionParser; it stays null unless the resolver was built
   * through of.
   */
  private Map<String, String> udfPrefixReplacement = null;

  private Map<MdStep, Collection<MdExpression>> extractExpressions()
  {
    final Map<MdStep, Collection<MdExpression>> res = new HashMap<>();
    for ( final MdStep step : this.builder.steps.values() )
    {
      // Field, filter and join expressions are merged into a set, so an expression reached twice
      // in a step is resolved only once.
      res.put( step, Stream
        .concat( Stream.concat( step.fields.stream()
          .map( f -> f.expression ),
          step.filters.stream()
            .map( f -> f.expression ) ),
          step.joins.stream()
            .map( f -> f.expression ) )
        .collect( Collectors.toSet() ) );
    }
    return res;
  }

  /**
   * Resolves an expression made of a single replaced item.
   */
  private String resolveFullExpression( final IContainer targetContainer, final MdExpression expr, final ItemReplacer replacer )
  {
    // The separator comes from the location container evaluated on the reference side, the same
    // way the token-based resolve gets it.
    final String res =
      replacer.getReplacement( this.builder.mapModel.getAPI()
        .getMdEvaluator()
        .evaluateFieldSeparator( targetContainer, EvaluationLocation.ON_REF ) );
    // Only version 2 expressions collect their generated source names.
    if ( Integer.compare( 2, expr.version ) == 0 )
    {
      expr.sourceNames.add( res );
    }
    return res;
  }

  /**
   * Replaces each ${path}$ token whose path equals a key's full path with that key's replacer
   * output and keeps the text between tokens as is.
   */
  private String resolve( final IContainer targetContainer, final MdExpression expr, final Map<ILogicalField, ItemReplacer> replacers, final String unresolvedExpression )
  {
    // The token body may not contain "}", so the first "}$" after "${" ends the token.
    final Pattern p = Pattern.compile( "(\\$\\{[^\\}]*\\}\\$)" );
    final Matcher m = p.matcher( unresolvedExpression );
    final StringBuilder b = new StringBuilder();
    int lastIndex = 0;
    while ( m.find() )
    {
      b.append( unresolvedExpression.substring( lastIndex, m.start( 1 ) ) );
      // Drops the two-character "${" and "}$" delimiters, e.g. "${A.B}$" gives the token "A.B".
      final String token = unresolvedExpression.substring( m.start( 1 ) + 2, m.end( 1 ) - 2 );

      // Matching is by full-path string, and the first matching entry is used if several keys
      // share a path.
      final Optional<Entry<ILogicalField, ItemReplacer>> opt = replacers.entrySet()
        .stream()
        .filter( e -> e.getKey()
          .getFullPath()
          .equals( token ) )
        .findFirst();
      // A token with no replacer is written back unchanged, so it stays visible in the output.
      if ( !opt.isPresent() )
      {
        b.append( String.format( "${%s}$", token ) );
      }
      else
      {
        // The separator is evaluated again for every token replaced.
        final String replacement =
          opt.get()
            .getValue()
            .getReplacement( this.builder.mapModel.getAPI()
              .getMdEvaluator()
              .evaluateFieldSeparator( targetContainer, EvaluationLocation.ON_REF ) );
        b.append( replacement );
        if ( Integer.compare( 2, expr.version ) == 0 )
        {
          expr.sourceNames.add( replacement );
        }
      }
      lastIndex = m.end( 1 );
    }
    // Keeps the trailing text after the last token, e.g. "${A.B}$ + 1" with "S1.F" for A.B gives
    // "S1.F + 1".
    if ( lastIndex < unresolvedExpression.length() )
    {
      b.append( unresolvedExpression.substring( lastIndex ) );
    }
    return b.toString();
  }

  /**
   * Resolves every expression of every step in place; step order follows a HashMap and is not
   * fixed.
   */
  public void resolve()
  {
    final Map<MdStep, Collection<MdExpression>> expressions = extractExpressions();

    for ( final Entry<MdStep, Collection<MdExpression>> entry : expressions.entrySet() )
    {
      for ( final MdExpression expr : entry.getValue() )
      {
        String resolvedExpression = null;
        if ( this.logger.isTraceEnabled() )
        {
          this.logger.trace( "Resolving {}/{} -> {}", entry.getKey().name, expr.parent instanceof MdField ? ((MdField) expr.getParent()).name : "join", expr
            .getSourceExpression() );
        }
        // computeReplacer returns a single ItemReplacer, a map of replacers keyed by field, or
        // null for serde output fields, which keep their current internal expression.
        final Object resolver = computeReplacer( entry.getKey(), expr );

        if ( resolver == null )
        {
          continue;
        }
        final IContainer locationContainer = computeContainer( entry.getKey() );
        // A single replacer stands for the whole expression, so no token parsing is done.
        if ( resolver instanceof ItemReplacer )
        {
          resolvedExpression = resolveFullExpression( locationContainer, expr, (ItemReplacer) resolver );
          if ( resolver instanceof DirectFieldReplacer )
          {
            DirectFieldReplacer replacer = (DirectFieldReplacer) resolver;
            expr.addSourceMd( replacer.fieldMdRef );
            expr.sourceContainer.add( replacer.src );
          }
          else if ( resolver instanceof SourceFieldReplacer )
          {
            SourceFieldReplacer replacer = (SourceFieldReplacer) resolver;
            expr.sourceContainer.add( replacer.source );
          }
        }
        else if ( resolver instanceof Map )
        {
          // The text to parse is the build helper's internal form for clauses and expressions; a
          // bare field is turned into one token of its own full path.
          String currentExpression = null;
          if ( expr.mapModelItem instanceof Clause )
          {
            currentExpression = this.builder.buildHelper.getInternalExpression( (Clause) expr.mapModelItem );
          }
          else if ( expr.mapModelItem instanceof Expression )
          {
            currentExpression = this.builder.buildHelper.getInternalExpression( (Expression) expr.mapModelItem );
          }
          else
          {
            currentExpression = "${" + ((ILogicalField) expr.mapModelItem).getFullPath() + "}$";
          }
          final Map<ILogicalField, ItemReplacer> resolverMap = (Map<ILogicalField, ItemReplacer>) resolver;
          resolvedExpression = resolve( locationContainer, expr, resolverMap, currentExpression );

          // Target filters on unsourced target fields need a source of their own, built once below
          // after all entries are scanned.
          final Collection<TargetFilterOnTrgReplacer> targetFilterReplacer = new HashSet<>();
          for ( final Entry<ILogicalField, ItemReplacer> e : resolverMap.entrySet() )
          {
            if ( e.getValue() instanceof DirectFieldReplacer )
            {
              DirectFieldReplacer replacer = (DirectFieldReplacer) e.getValue();
              expr.addSourceMd( replacer.fieldMdRef );
              expr.sourceContainer.add( replacer.src );
            }
            else if ( e.getValue() instanceof SourceFieldReplacer )
            {
              SourceFieldReplacer replacer = (SourceFieldReplacer) e.getValue();
              expr.sourceContainer.add( replacer.source );
            }
            else if ( e.getValue() instanceof TargetFilterOnTrgReplacer )
            {
              TargetFilterOnTrgReplacer replacer = (TargetFilterOnTrgReplacer) e.getValue();
              // Any replacer kind that does not fit the expression's item type stops the build
              // with MappingBuildException.
              if ( expr.mapModelItem instanceof TargetFilter )
              {
                targetFilterReplacer.add( replacer );
              }
              else
              {
                throw new MappingBuildException( "unexpected" );
              }
            }
            else if ( e.getValue() instanceof TargetUsageOnTrgLocationReplacer )
            {
              // Target-usage replacers add no source or metadata reference.
              if ( expr.mapModelItem instanceof Expression )
              {
                continue;
              }
              else
              {
                throw new MappingBuildException( "unexpected" );
              }
            }
            else
            {
              throw new MappingBuildException( "unexpected" );
            }
          }

          if ( !targetFilterReplacer.isEmpty() )
          {
            // The dummy source is created on the first target reference of the step's template and
            // named with that container's separator.
            final IContainer trgContainer = ((RTemplate) this.builder.stepsByTpl.get( entry.getKey() ).getMapReference()).getTargetRef()
              .get( 0 );
            final String separator = this.builder.mapModel.getAPI()
              .getMdEvaluator()
              .evaluateFieldSeparator( trgContainer, EvaluationLocation.ON_REF );
            // One dummy source is shared by every collected target-filter replacer of this
            // expression.
            final MdSource dummySrc = this.builder.createMdSourceDirect( trgContainer, Optional.empty(), null );
            expr.sourceContainer.add( dummySrc );
            targetFilterReplacer.stream()
              .forEach( r -> {
                expr.addSourceMd( r.fieldMdRef );
                expr.sourceNames.add( dummySrc.name + separator + "%{" + this.builder.mdLinkFactory.getMdLinkName( r.fieldMdRef )+ "}%" );
              } );
          }
        }
        else
        {
          throw new MappingBuildException( "unexpected" );
        }

        // Version 3 target-side Expressions keep the substituted text as is; all others go through
        // UDF prefix rewriting.
        if ( expr.version == 3 && expr.location == Location.TRG && expr.mapModelItem instanceof Expression )
        {
          expr.internalExpression = resolvedExpression;
        }
        else
        {
          expr.internalExpression = formatExpression( resolvedExpression );
        }
      }
    }
  }

  /**
   * Returns the container on which the expressions of the step are evaluated.
   */
  private IContainer computeContainer( final MdStep step )
  {
    // LOAD templates evaluate on their load container; other templates use the first target
    // reference when a load exists, or else their first reference.
    IContainer locationContainer;
    if ( step.templateType == Type.LOAD )
    {
      locationContainer = ((RTemplate) this.builder.stepsByTpl.get( step ).getMapReference()).getLoad()
      .getContainer()
      .get( 0 );
    }

    else if ( ((RTemplate) this.builder.stepsByTpl.get( step ).getMapReference()).getLoad() != null )
    {
      locationContainer = ((RTemplate) this.builder.stepsByTpl.get( step ).getMapReference()).getTargetRef()
        .get( 0 );
    }
    else
    {
      locationContainer = ((RTemplate) this.builder.stepsByTpl.get( step ).getMapReference()).getRef()
        .get( 0 );
    }

    return locationContainer;
  }

  /**
   * Rewrites UDF prefixes through FunctionParser, protecting escaped commas only when the
   * expression starts with a known prefix followed by "::".
   */
  private String formatExpression( final String resolvedExpression )
  {
    String cur = resolvedExpression;

    final Optional<String> isUdfFound = this.udfPrefixReplacement.keySet()
      .stream()
      .filter( key -> {
        return resolvedExpression.startsWith( key + "::" );
      } )
      .findFirst();

    if ( isUdfFound.isPresent() )
    {
      // protect escaped commas outside of quoted strings
      final String[] elementArray = cur.split( "\'" );
      // Splitting on single quotes puts the unquoted text at even indexes, e.g. "f::g(a\,b,
      // 'x\,y')" yields "x\,y" at index 1, which is left as is.
      for ( int i = 0; i < elementArray.length; i = i + 2 )
      {
        elementArray[ i ] = elementArray[ i ].replace( "\\,", EMBEDDED_COMMA_REPLACE );
      }
      cur = String.join( "\'", elementArray );
    }

    String parsedExpression =
      FunctionParser.INSTANCE.parse( cur, this.udfPrefixReplacement );

    // Restored placeholders become plain commas, so "a\,b" outside quotes comes out as "a,b".
    return parsedExpression.replace( EMBEDDED_COMMA_REPLACE, "," );
  }

  /**
   * Integration templates use the staging connection of their first target reference; other
   * templates use their first load container.
   */
  private String getConnectionId( MdStep step )
  {
    Template tpl = this.builder.stepsByTpl.get( step );
    if ( ((RTemplate) tpl.getMapReference()).getTemplateType()
      .isIntegration() )
    {
      return this.builder.mapModel.getAPI()
        .getMdEvaluator()
        .evaluateConnectionId( ((RTemplate) tpl.getMapReference()).getTargetRef()
          .get( 0 ), EvaluationLocation.ON_STAGING );
    }
    else
    {
      return this.builder.mapModel.getAPI()
        .getMdEvaluator()
        .evaluateConnectionId( ((RTemplate) tpl.getMapReference()).getLoad()
          .getContainer()
          .get( 0 ), EvaluationLocation.ON_STAGING );
    }
  }

  /**
   * Chooses how each field referenced by the expression is written and may rename the parent field
   * when the value is reused from an earlier step.
   */
  private Object computeReplacer( final MdStep step, final MdExpression expr )
  {
    final Template tpl = this.builder.stepsByTpl.get( step );

    final boolean fieldOnSRC = expr.location == Location.SRC;
    // The cross-connection check applies only to field expressions of integration templates; other
    // cases go straight to the per-field map.
    if ( ((RTemplate) tpl.getMapReference()).getTemplateType()
      .isIntegration()
         && expr.getParent() instanceof MdField )
    {
      int mode = -1;
      final String integrationConnectionId = getConnectionId( step );
      // Mode 1 means the expression is on the source side and its first logical source field lives
      // on another connection than the integration; every other case is mode 2.
      if ( fieldOnSRC )
      {
        final Optional<RSourceItem> srcField = ((RExpression) ((Expression) expr.mapModelItem).getMapReference()).getRealSourceRef()
          .stream()
          .filter( s -> s.getDataModel() instanceof ILogicalField )
          .findFirst();

        if ( !srcField.isPresent() )
        {
          mode = 2;
        }
        else
        {
          final String expressionConnectionId = this.builder.mapModel.getAPI()
            .getMdEvaluator()
            .evaluateConnectionId( (IContainer) srcField.get()
              .getDataModel()
              .eContainer(), EvaluationLocation.ON_REF );
          if ( !expressionConnectionId.equals( integrationConnectionId ) )
          {
            mode = 1;
          }
          else
          {
            mode = 2;
          }
        }
      }
      else
      {
        mode = 2;
      }

      // In mode 1 the value is taken from an earlier step's STEP-mode source whose field holds the
      // same map item; if none is found the general per-field path below is used.
      if ( mode == 1 )
      {
        for ( final MdSource src : step.sources )
        {
          if ( src.sourceMode == MdSourceMode.STEP )
          {
            final MdStep curStep = this.builder.stepsByName.get( src.stepName );
            for ( final MdField f : curStep.fields )
            {
              // The parent field takes the earlier field's name and work name and loses its
              // aggregate, so it reads the already computed column.
              if ( f.expression.mapModelItem == expr.mapModelItem )
              {
                ((MdField) expr.getParent()).aggregate = null;
                ((MdField) expr.getParent()).name = f.name;
                ((MdField) expr.getParent()).setWorkName( f.getWorkName() );
                return new SourceFieldReplacer( src, (MdField) expr.getParent() );
              }
            }
          }
        }
      }
    }

    final Map<ILogicalField, ItemReplacer> mdSourcePerField = new HashMap<>();
    // Clauses and expressions get one replacer per logical source field; other source kinds are
    // skipped.
    if ( expr.mapModelItem instanceof Expression || expr.mapModelItem instanceof Clause )
    {
      for ( final RSourceItem refSrcIt : ((RUsage) ((IReferencable) expr.mapModelItem).getMapReference()).getRealSourceRef() )
      {
        ItemReplacer replacer = null;
        if ( refSrcIt.getDataModel() instanceof ILogicalField )
        {
          final Optional<MdSource> src =
            Optional.ofNullable( this.builder.mdSourceTracker.find( step, (IContainer) refSrcIt.getDataModel()
              .eContainer(), expr.sourceSetName ) );

          // A field with no tracked source gets a target replacer only on the target side for
          // filters or expressions; otherwise its replacer stays null.
          if ( src.isEmpty() )
          {
            if ( expr.location == Location.TRG && expr.mapModelItem instanceof TargetFilter )
            {
              replacer = new TargetFilterOnTrgReplacer( ((IMetaData) refSrcIt.getDataModel()).getRef() );
            }
            else if ( expr.location == Location.TRG && expr.mapModelItem instanceof Expression )
            {
              replacer = new TargetUsageOnTrgLocationReplacer( ((IMetaData) refSrcIt.getDataModel()).getRef() );
            }
          }
          else if ( src.get().stepName != null )
          {
            // Fields loaded from an earlier step are looked up first on this step's connection,
            // then on the connection of the step that produced the source.
            MdField field = this.builder.mdFieldFactory.getLoadedField(
              getConnectionId( step ),
              (ILogicalField) refSrcIt.getDataModel() );
            if ( field == null )
            {
              field = this.builder.mdFieldFactory.getLoadedField(
                getConnectionId( this.builder.stepsByName.get( src.get().stepName ) ),
                (ILogicalField) refSrcIt.getDataModel() );
            }

            // STEP-mode sources always need a loaded field; other step-fed sources prefer the
            // stage node and fall back to the loaded field.
            if ( src.get().sourceMode == MdSourceMode.STEP )
            {
              if ( field == null )
              {
                throw new MappingBuildException( "unexpected" );
              }
              replacer = new SourceFieldReplacer( src.get(), field );
            }
            else
            {
              // A stage node mapped for this metadata replaces the metadata's own reference.
              EObject nodeRef = this.builder.stageObjectTypeMdNode.getOrDefault(
                ((IMetaData) refSrcIt.getDataModel()),
                (MdNode) ((IMetaData) refSrcIt.getDataModel()).getRef() );

              if ( nodeRef == null )
              {
                if ( field == null )
                {
                  throw new MappingBuildException( "unexpected" );
                }
                replacer = new SourceFieldReplacer( src.get(), field );
              }
              else
              {
                replacer = new DirectFieldReplacer( src.get(), nodeRef );
              }
            }
          }
          else
          {
            // Sources not fed by a step are always read directly through the node reference.
            EObject nodeRef = this.builder.stageObjectTypeMdNode.getOrDefault(
              ((IMetaData) refSrcIt.getDataModel()),
              (MdNode) ((IMetaData) refSrcIt.getDataModel()).getRef() );

            replacer = new DirectFieldReplacer( src.get(), nodeRef );
          }

          // Keys are the logical fields, so a field referenced twice keeps a single replacer.
          mdSourcePerField.put( (ILogicalField) refSrcIt.getDataModel(), replacer );
        }
      }
      return mdSourcePerField;
    }
    else
    {
      // Fields produced as serde output are not resolved here, so resolve leaves them untouched.
      if ( expr.getParent() instanceof MdField && Boolean.TRUE.equals( ((MdField) expr.getParent()).serdeOutput ) )
      {
        return null;
      }

      final Optional<MdSource> src =
        Optional.ofNullable( this.builder.mdSourceTracker.find( step, (IContainer) expr.mapModelItem
          .eContainer(), expr.sourceSetName ) );
      // A bare field must have a tracked source and a node reference; otherwise
      // MappingBuildException stops the build.
      if ( src.isEmpty() )
      {
        throw new MappingBuildException( "unexpected" );
      }
      ItemReplacer replacer = null;
      EObject nodeRef = this.builder.stageObjectTypeMdNode.getOrDefault(
        ((IMetaData) expr.mapModelItem),
        (MdNode) ((IMetaData) expr.mapModelItem).getRef() );
      if ( nodeRef == null )
      {
        throw new MappingBuildException( "unexpected" );
      }
      replacer = new DirectFieldReplacer( src.get(), nodeRef );

      mdSourcePerField.put( (ILogicalField) expr.mapModelItem, replacer );
      return mdSourcePerField;
    }

  }
}
