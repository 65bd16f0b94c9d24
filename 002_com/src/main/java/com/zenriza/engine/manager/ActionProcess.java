package com.zenriza.engine.manager;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.main.action.statics.ActionStaticProcess;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Container action. Its run computes restart points and begin nodes for its children, and its end
 * rolls child errors and kills up to the parent process.
 */
public class ActionProcess extends Action {

   public ActionProcess( ActionStatic store, MainEngineI mainEngine ) throws EngineExceptionI {
      super( store, mainEngine );
      // Holds the names of children that are targets of a link. computeBeginNodes treats any child
      // missing from it as a begin node.
      lstChildLinks = new Vector<String>();
   } // end creator

   private Map<String, Action> children2;

   // ----------------------------------------------------
   // Permet de simuler un lien entre classe et de caster
   // si beson en le type de matrice voulu
   public Map<String, Action> getChildren() {
      // The same map is returned and refilled on every call, so callers always see the engine's
      // current instances. A child with an already-used action name replaces the earlier entry,
      // and entries are never removed here.
      if ( children2 == null ) {
         children2 = new HashMap<String, Action>();
      }
      for ( ActionStatic childStatic : ( ( ActionStaticProcess ) store ).getChildren() ) {
         children2.put( childStatic.getActionName(), getMainEngine().getActionInstance( childStatic ) );
      }
      return children2;
   }

   @Override
   public Thread runAction() throws EngineExceptionI {
      initStart();
      // Clears the error, kill and running sets before restart points are computed, so results
      // from a previous run do not leak in.
      reset(); // reinit flags of actions
      // a child process without restart point (or already done) resets its
      // children for re-execution; otherwise the restart points are computed.
      if ( ( !hasRestartPoint() || isDone() ) && getParentAction() != null ) {
         // reset flag isDone and hasRestartPoint
         // of children for re-execute it.
         for ( Action action : getChildren().values() ) {
            // A nested process with no restart point, or one already done, re-runs its whole
            // subtree. A top-level process always goes through setRestartPoint.
            action.resetForReexecute();
         }
      } else {
         // set the start restart point
         setRestartPoint();
      }
      // Clears only the process's own flag. The children keep the flags setRestartPoint just gave
      // them.
      setIsRestartPoint( 0 );
      // 2 is RUNNING in ActionStatus.
      setActionState( 2 );
      getMainEngine().uLog.addAction( this, getMainEngine().incrNumAction() );
      computeBeginNodes(); // determine nodes with no father;
      // Returns null because no thread is started for the process itself.
      return null;
   }

   // --------------------------------------------------
   // flags the children with no father as begin nodes
   public void computeBeginNodes() throws EngineExceptionI {
      Iterator<Action> it = getChildren().values().iterator();
      while ( it.hasNext() ) {
         Action agn = ( Action ) it.next();
         if ( !lstChildLinks.contains( agn.getActionName() ) ) {
            Global.dLog.write( getMainEngine().getSessionName(), "ActionGraph=>flagLstBeginNode",
                  agn.getActionName() + Messages.getString( "ActionProcess.0" ) + agn.getActionName(), 2,
                  agn.getActionStatic().getActionLevel(), "DEBUG" ); //$NON-NLS-1$
            // The begin flag is only ever set here, never cleared.
            agn.setBeginAction( true );
         }
      }
      it = null;
   } // end: computeBeginNodes

   // ---------------------------------------------------------------
   public boolean hasOnlySrcBindedAction() {
      // An idle process does not count as holding only bound sources. True needs every running
      // child to be an ActionCode that is bound and running.
      if ( runningAction.size() == 0 ) {
         return false;
      }
      for ( Action action : runningAction ) {
         if ( action instanceof ActionCode ) {
            if ( !action.isBindedAndRunning() ) {
               return false;
            }
         } else {
            return false;
         }
      }
      return true;
   }

   // ---------------------------------------------------------------
   public void endAllOnlySrcBindedAction() {
      // Running children that are not ActionCode are left untouched.
      for ( Action action : runningAction ) {
         if ( action instanceof ActionCode ) {
            ( ( ActionCode ) action ).stopBindedActionProperly();
         }
      }
   }

   @Override
   public void resetForReexecute() {
      // Recurses, so resetting a process resets its whole subtree.
      super.resetForReexecute();
      for ( Action action : getChildren().values() ) {
         action.resetForReexecute();
      }
   }

   // ---------------------------------------------------------------
   public void end() throws EngineExceptionI {
      try {
         debug( Messages.getString( "ActionProcess.1" ), null ); //$NON-NLS-1$
         if ( hasErrorAction() ) { // if one child sub process in error.
            // Codes follow ActionStatus. -1 is ERROR, -3 KILLING becomes -2 KILLED, and 1 is
            // EXECUTED.
            setActionState( -1 );
            if ( raiseErrorIfFailed() && getParentAction() != null ) {
               // Forwarded only when the parent has no cause yet, because setCauseErrorAction
               // keeps the first one it receives.
               if ( causeErrorAction != null ) {
                  // if no error on this level, forward it to upper level.
                  getParentAction().setCauseErrorAction( causeErrorAction );
               }
               // and close this process as error.
               getParentAction().addErrorAction( this );
            }
         } else if ( getActionState() == -3 ) {
            setActionState( -2 );
            // Connect kill action to parent
            if ( getParentAction() != null ) {
               getParentAction().addKillAction( this );
            }
         } else {
            setActionState( 1 );
         }
         if ( isDone() ) {
            // Counts toward the nbCycles limit checked in getLstActivableActions.
            incrNbExecution();
         }
         writeEndVariable();
         updateActionAndLinkGraph();
         debug( Messages.getString( "ActionProcess.2" ), null ); //$NON-NLS-1$
      } catch ( Throwable t ) {
         // On an unexpected failure the error reaches the parent even if raiseErrorIfFailed is
         // off. A top-level process records itself.
         setToError( Messages.getString( "ActionProcess.3" ), t ); //$NON-NLS-1$
         writeEndVariable();
         if ( getParentAction() != null ) {
            // raise error to parent process
            getParentAction().addErrorAction( this );
         } else {
            // raise error
            addErrorAction( this );
         }
      } finally {
         // for avoiding to run next children if action of
         // the current process not completed.
         if ( hasFather() ) {
            // hasFather is name-based, while the removal below tests for an actual parent object.
            // The two checks can differ.
            getParentAction().setHasChange();
         }
         if ( getParentAction() != null ) {
            getParentAction().removeRunningAction( this );
         }
         // recopie context into ULog
         if ( hasFather() ) {
            // Only nested actions, whose names contain a slash, copy their context and are
            // finalized in the ULog.
            CopyContextToULog();
            getMainEngine().uLog.finalizeAction( this, getMainEngine().incrNumAction() );
         }
      } // end: finally
   } // end: end

   @Override
   public boolean isProcess() {
      return true;
   }

   @Override
   public boolean hasFather() {
      // A slash anywhere in the name marks a nested action. "P/A" gives true and "A" gives false.
      if ( getActionName().contains( "/" ) ) {
         return true;
      }
      return false;
   }

   public boolean hasRunningAction() {
      if ( runningAction.size() > 0 ) {
         return true;
      }
      return false;
   }

   boolean reinit = true; // permet de reinitialiser action seulement une fois

   // ---------------------------------------------------------------
   @Override
   public void stopAction() {
      // Ne pas tuer les processus lorsqu'ils sont en train de finir
      if ( !isEnded() ) {
         // A process that is already ending is not killed. Each running child is told to stop, and
         // child processes recurse through their own stopAction.
         for ( Action action : runningAction ) {
            debug( Messages.getString( "ActionProcess.4" ) + action.getActionName(), null ); //$NON-NLS-1$
            action.stopAction();
         }
      }
   }

   // Liste des actions en cours dans le process.
   Set<Action> runningAction = new HashSet<Action>();

   public void addRunningAction( Action action ) {
      runningAction.add( action );
   }

   public void removeRunningAction( Action action ) {
      runningAction.remove( action );
   }

   // Liste des actions en erreurs a afficher
   Set<Action> errorAction = new HashSet<Action>();
   Action causeErrorAction;

   public Set<Action> getErrorAction() {
      return errorAction;
   }

   public void setCauseErrorAction( Action action ) {
      // The first cause wins. Later calls are ignored until reset clears it.
      if ( causeErrorAction == null ) {
         causeErrorAction = action;
      }
   }

   public Action getCauseErrorAction() {
      return causeErrorAction;
   }

   public void addErrorAction( Action action ) {
      errorAction.add( action );
   }

   public boolean hasErrorAction() {
      if ( errorAction.size() > 0 ) {
         return true;
      }
      return false;
   }

   // Liste des actions tuees
   Set<Action> killAction = new HashSet<Action>();

   public Set<Action> getKillAction() {
      return killAction;
   }

   public void addKillAction( Action action ) {
      killAction.add( action );
   }

   public boolean hasKillAction() {
      if ( killAction.size() > 0 ) {
         return true;
      }
      return false;
   }

   @Override
   public void reset() {
      errorAction.clear();
      causeErrorAction = null;
      killAction.clear();
      // Children still registered as running are forgotten, not stopped.
      runningAction.clear();
      super.reset();
   }

   private Vector<String> lstChildLinks;

   // ---------------------------------------------------------------
   // table contenant la liste des liens
   public void addActionLinkName( String actionName ) {
      // Duplicates are kept. Only contains is used on this list.
      lstChildLinks.add( actionName );
   }

   /**
    * Ids come in the map's iteration order, not in the order the children are declared.
    */
   public List getLstChildIds() {
      List tm = null;
      tm = new ArrayList();
      Iterator<Action> it = getChildren().values().iterator();
      while ( it.hasNext() ) {
         Action agn = ( Action ) it.next();
         tm.add( agn.getActionStatic().getActionId() );
      }

      return tm;
   } // end getLstChildIds

   boolean hasChange = false;

   public boolean hasChange() {
      return hasChange;
   }

   public void setHasChange() {
      // Called by a child's end() on its parent. It stays set until unSetHasChange is called.
      hasChange = true;
   }

   public void unSetHasChange() {
      hasChange = false;
   }

   @Override
   public void clear() throws Exception {
      // After clear every collection is null, so later add or has calls fail. children2 must have
      // been built by getChildren first.
      lstChildLinks.clear();
      lstChildLinks = null;
      errorAction.clear();
      errorAction = null;
      causeErrorAction = null;
      killAction.clear();
      killAction = null;
      runningAction.clear();
      runningAction = null;
      for ( Action action : children2.values() ) {
         action.clear();
      }
      children2.clear();
      children2 = null;
      super.clear();
   }

   /*
    * ---------------------------------------------------------------------------------
    * on repere les actions qui echoue et les mettre en point de restart
    */
   private void setRestartPoint() {
      // First pass. Killed or killing children restart. An untolerated error restarts, unless a
      // nested child has an activated any-or-KO outgoing link that took the error path. Any other
      // nested child with an active link is queued for restart without being flagged.
      Set<IAction> actionsToRestart = new HashSet<IAction>();
      for ( IAction act : getChildren().values() ) {
         boolean restartPoint = false;
         boolean restartByLink = false;
         if ( ( act.getActionState() == -2 ) || ( act.getActionState() == -3 ) ) {
            restartPoint = true;
         } else if ( ( act.getActionState() == -1 ) && !act.getActionStatic().getToleratedError() ) {
            if ( act.hasFather() ) {
               boolean tolerated = false;
               Enumeration links = act.getActionChildGraphLink();
               while ( links.hasMoreElements() ) {
                  ActionGraphLinkI agl = ( ActionGraphLinkI ) links.nextElement();
                  if ( agl.getLinkStatic().isAnyOrKo() && agl.hasActived() ) {
                     tolerated = true;
                  }

               } // end while
               restartPoint = !tolerated;
            } else {
               restartPoint = true;
            }
         }
         if ( !restartPoint ) {
            if ( act.hasFather() ) {
               restartByLink = act.hasActiveLink();
            }
         }

         // On reactive les liens entre les action qui on des conditions
         // dessus et qui sont en point de restart parce que le predecesseur
         // des ces actions etaient deja executees
         if ( restartByLink ) {
            actionsToRestart.add( act ); // Une action doit etre relancee
         } else if ( restartPoint ) {
            // 1 means restart point and 0 means none. 2 is given below to actions reached by the
            // backward walk.
            act.setIsRestartPoint( 1 );
            debug( Messages.getString( "ActionProcess.5" ) + act.getActionStatic().getActionName() //$NON-NLS-1$
                  + Messages.getString( "ActionProcess.6" ), null ); //$NON-NLS-1$
            Global.dLog.write( this.getSessionName(), Messages.getString( "ActionProcess.7" ), //$NON-NLS-1$
                  act.getActionStatic().getActionName(), 0, 1, "INFO" ); //$NON-NLS-1$
            actionsToRestart.add( act ); // Une action doit etre relancee
         } else {
            act.setIsRestartPoint( 0 );
         }
      } // end for each.

      Set<IAction> actionsToRestart2 = actionsToRestart;
     
      try {
         // Fixpoint loop. Each round walks back from the actions collected in the previous round,
         // each with a fresh visited set. It stops when a round yields the same set it started
         // from.
         do {
            actionsToRestart = actionsToRestart2;
            actionsToRestart2 = new HashSet<IAction>();
            for ( IAction action : actionsToRestart ) {
               debug( Messages.getString( "ActionProcess.8" ) + action.getActionName(), null ); //$NON-NLS-1$
               Set<IAction> actions = new HashSet<IAction>();
               actionToRestart( action, actions, actionsToRestart2, false );
               actions.clear();
            }
            for ( IAction action : actionsToRestart2 ) {
               action.setIsRestartPoint( 2 );
            }

         } while ( !actionsToRestart2.equals( actionsToRestart ) );
         
         for ( IAction action : actionsToRestart2 ) {
            debug( Messages.getString( "ActionProcess.9" ) + action.getActionName(), null ); //$NON-NLS-1$
         }
         
         if ( actionsToRestart2 != null ) {
            actionsToRestart2.clear();
         }
         if ( actionsToRestart != null ) {
            actionsToRestart.clear();
         }
      } catch ( Exception e ) {
         // Failures are only logged at debug level, so flags set before the failure stay as they
         // are.
         logger.debug( "unexpected", e );
      }
   }

   /**
    * Walks back through the preceding actions to place the restart points.
    * 
    * @param action
    */
   private boolean actionToRestart( IAction action, Set<IAction> actions, Set<IAction> actionsToRestart, boolean override ) {
      // The visited set stops cycles. A revisited action counts as not restarting.
      if ( actions.contains( action ) ) {
         return false;
      } else {
         actions.add( action );
      }

      boolean result = false;
      // A forced restart point switches override on for this action and, through the recursion,
      // for all its predecessors.
      override = ( ( Action ) action ).hasForceRestartPoint() ? true : override;
      if ( ( action.getActionStatic().isRestartOpenMode() ) && !override ) {
         debug( Messages.getString( "ActionProcess.10" ) + action.getActionName() //$NON-NLS-1$
               + Messages.getString( "ActionProcess.11" ), null ); //$NON-NLS-1$
         // Open mode without override makes the action its own restart point. Its predecessors are
         // not walked.
         action.setIsRestartPoint( 1 );
         result = true; // beacause it should not be stopped
      } else if ( !action.hasRestartPoint() && action.getActionStatic().isRestartCloseMode() ) {// Si
                                                                                                // l'action
                                                                                                // n'est
                                                                                                // pas
                                                                                                // ne
                                                                                                // restart
                                                                                                // pas
                                                                                                // -->
                                                                                                // false
         result = false; // it can be stopped because does not have the rigth to restart
      } else { // Si l'action etait restartable alors :
         // determination des actions precedentes
         boolean hasRestartPoint = false;
         Set<IAction> precs = ( ( Action ) action ).getPrecedentActions();
         Set<IAction> precsNotRestart = new HashSet<IAction>();
         Set<IAction> precsRestart = new HashSet<IAction>();
         // pour chaque action precedent faire sa propre chaine
         if ( precs != null && precs.size() > 0 ) {
            for ( IAction prec : precs ) {
               // Each predecessor walks with its own copy of the visited set. Sibling branches may
               // share ancestors, but no single path loops.
               Set<IAction> copy = new HashSet<IAction>( actions );
               if ( actionToRestart( prec, copy, actionsToRestart, override ) ) {
                  // Une des actions est en restart alors l'action est sans doute
                  // quelle ne peut pas etre arretee
                  hasRestartPoint = true;
                  precsRestart.add( prec );
               } else {
                  precsNotRestart.add( prec );
               }
               copy.clear();
               copy = null;
            }
         }
         // on supprime les liens avec l'action uniquement si les precedents
         // ne sont pas tous en restart, ainsi tous les liens se retrouvent la
         if ( hasRestartPoint && action.hasRestartPoint() ) {
            // si elle a le droit de restart et que parmis ces actions suivantes
            // il y en a un qui restart alors cette action doit
            // restart donc on peut delier les actions precedentes car elles ne
            // sont pas restart
            debug( Messages.getString( "ActionProcess.12" ) + action.getActionName() //$NON-NLS-1$
                  + Messages.getString( "ActionProcess.13" ), null ); //$NON-NLS-1$
            ( ( Action ) action ).updatePreviousLinks( precsNotRestart, precsRestart );
            // on place le point de restart de son propre chef
            action.setIsRestartPoint( 0 );
         } // end if
         if ( action.hasRestartPoint() ) { // Specifie que cette action
            // declenche des action en aval (trg binded)
            if ( action.getActionStatic().isTrgBindedAction() ) {
               // An action that triggers bound targets never stays a restart point.
               action.setIsRestartPoint( 0 ); // set to false
               debug( Messages.getString( "ActionProcess.14" ) + action.getActionName() //$NON-NLS-1$
                     + Messages.getString( "ActionProcess.15" ), null ); //$NON-NLS-1$
            }
         }
         // If all the previous action have restart point
         // then this action has no more restart point
         if ( ( !hasRestartPoint && action.hasRestartPoint() ) ) {
            // No predecessor restarts but this action can, so it becomes the restart point. Under
            // an inherited override it does so only if it carries the force flag itself.
            if ( !override ) {
               hasRestartPoint = true;
            } else if ( ( ( Action ) action ).hasForceRestartPoint() ) {
               hasRestartPoint = true;
            } else {
               hasRestartPoint = false;
            }

            if ( hasRestartPoint && !( ( Action ) action ).hasForceRestartPoint() ) {
               ( ( Action ) action ).setIsRestartPoint( 1 );
            }
         }
         result = hasRestartPoint;
      }
      // Disable autorestarting link going.
      if ( ( action.hasRestartPoint() ) || result ) {
         // Automatic link restarting is disabled once this action or its chain restarts.
         action.disableActiveLink();
      }

      if ( action.hasRestartPoint() ) {
         if ( !override ) {
            // Collected for the next fixpoint round only if there is no override, or if it carries
            // the force flag itself.
            actionsToRestart.add( action );
         } else if ( ( ( Action ) action ).hasForceRestartPoint() ) {
            actionsToRestart.add( action );
         }
      }
      // True means this action or something before it restarts, so it must not be stopped.
      return result;
   } // end actionToRestart

   // ---------------------------------------------------------------------------------
   // on recherche la liste des actions qui attendent d'etre executees
   // seul les actions sans votes contre peuvent etre executes
   // ---------------------------------------------------------------------------------
   @SuppressWarnings( { "unchecked", "deprecation" } )
   public Hashtable<String, Action> getLstActivableActions() throws EngineExceptionI {
      // Table servant a stocker les fils a regarder
      Hashtable<String, Action> activableAct = new Hashtable<String, Action>();
      Iterator<Action> it = getChildren().values().iterator();
      while ( it.hasNext() ) {
         Action action = ( Action ) it.next();
         // Begin actions are activable only before their first run. A forced restart point is
         // always activable, whatever its links say.
         if ( ( ( action.getBeginAction() ) && ( action.isNeverExecuted() ) ) || ( action.hasForceRestartPoint() ) ) {
            debug( action.getActionName() + Messages.getString( "ActionProcess.16" ) //$NON-NLS-1$
                  + action.getBeginAction() + Messages.getString( "ActionProcess.17" ) //$NON-NLS-1$
                  + action.isNeverExecuted() + Messages.getString( "ActionProcess.18" ) //$NON-NLS-1$
                  + action.hasForceRestartPoint() + "]", null ); //$NON-NLS-1$

            if ( action.getActionName().equals( "Alim All Hotel Datamart/82. Alim FACT_BILLING" ) )
               action.getActionId();

            // Keyed by action name, so children with the same name collapse to one entry.
            activableAct.put( action.getActionName(), action );
         } else if ( action.isNeverExecuted() || action.isEnded() ) {
            // Father links count by mandatory value: 1 is mandatory, -1 inhibits, anything else is
            // optional. One active inhibitor blocks the action. Example: 2 mandatory links both
            // active gives activable, and with one inactive it does not. With no mandatory link,
            // at least one optional link must be active. With no active link at all it is never
            // activable.
            int mandatFatherNb = 0;
            int mandatActivFatherNb = 0;
            int notMandatActivFatherNb = 0;
            int inhibActivFatherNb = 0;
            Enumeration l = action.lstFatherLinks.elements();
            while ( l.hasMoreElements() ) {
               ActionGraphLinkI lnk = ( ActionGraphLinkI ) l.nextElement();
               lnk.getActionSource();
               if ( lnk.getLinkStatic().getMandatory().intValue() == 1 ) {
                  mandatFatherNb++;
                  if ( lnk.isActive() ) {
                     mandatActivFatherNb++;
                  }
               } else if ( lnk.getLinkStatic().getMandatory().intValue() == -1 ) {
                  if ( lnk.isActive() ) {
                     inhibActivFatherNb++;
                  }
               } else if ( lnk.isActive() ) {
                  notMandatActivFatherNb++;
               }
            }
            // on regarde les conditions mixtes mandatory && optionnal
            if ( ( mandatFatherNb == mandatActivFatherNb ) && ( mandatFatherNb != 0 ) && ( inhibActivFatherNb == 0 ) || // Que
                                                                                                                         // mandatory
                  ( ( mandatFatherNb == 0 ) && ( notMandatActivFatherNb > 0 ) && ( inhibActivFatherNb == 0 ) ) ) { // Que
               // les
               // liens
               // non
               // mandatory
               // On regarde si le noeud est autorise
               Integer nbAllowExecution = 0;
               nbAllowExecution = action.getActionStatic().getNbCycles();
               // -1 means unlimited runs. Otherwise, with nbCycles 3 the action stops being
               // activable after its third execution.
               if ( action.getNbExecution() < nbAllowExecution || nbAllowExecution == -1 ) {
                  activableAct.put( action.getActionName(), action );

                  if ( action.getActionName().equals( "Alim All Hotel Datamart/82. Alim FACT_BILLING" ) ) {
                	  action.getActionId();
                      
                      Enumeration l1 = action.lstFatherLinks.elements();
                      while ( l1.hasMoreElements() ) {
                          ActionGraphLinkI lnk = ( ActionGraphLinkI ) l1.nextElement();
                          lnk.getActionSource();
                          if ( lnk.getLinkStatic().getMandatory().intValue() == 1 ) {
                              mandatFatherNb++;
                              if ( lnk.isActive() ) {
                                  mandatActivFatherNb++;
                              }
                          } else if ( lnk.getLinkStatic().getMandatory().intValue() == -1 ) {
                              if ( lnk.isActive() ) {
                                  inhibActivFatherNb++;
                              }
                          } else if ( lnk.isActive() ) {
                              notMandatActivFatherNb++;
                          }
                      }
                   }
               }

            } // end if
         }
      } // end While
      it = null;
      return activableAct;
   } // end getLstActivableAction


   // ---------------------------------------------------------------------------------
   // fonction de mise a jour d'une action et des ces liens
   // ---------------------------------------------------------------------------------
   public void updateActionAndLinkState( Action act ) throws EngineExceptionI {
      Date endDate = act.getEndDate();
      if ( endDate == null )
         endDate = new Date();
      boolean cleanFatherLinks = false;// Avant on etait connecte dessus
      Action parent = act;
      if ( parent.isDone() || parent.isBindedAndRunning() ) { // enable next links
         Enumeration links = parent.lstChildLinks.elements();
         while ( links.hasMoreElements() ) {
            ActionGraphLinkI agl = ( ActionGraphLinkI ) links.nextElement();

            Action child = agl.getActionTarget();

            if ( agl.getLinkStatic().isAnyOrOk() ) {
               if ( parent.isDone() ) {
                  // Skipped when the target binds on this parent as a source, because that path
                  // runs through the bind.
                  if ( !child.hasSrcBind( parent ) ) {
                     agl.maj(); // prependre une simple valeur trues
                                // comme etant une nouvelle valeur
                     if ( agl.sCondition.bValue ) { // activation
                        agl.incrementIter();
                        // State 20 is only marked here. The last loop turns it into 1 with a date
                        // and a report, but only for links whose static isAll.
                        agl.setState( 20 );
                     } // end if
                  } // end if
               } else {
                  // A bound action still running activates only links to trigger-bound targets.
                  // Those are set to 1 and reported at once.
                  if ( agl.getLinkStatic().getTarget().isTrgBindedAction() ) {
                     agl.maj(); // prependre une simple valeur true
                                // comme etant une nouvelle valeur
                     if ( agl.sCondition.bValue ) { // activation
                        agl.incrementIter();
                        agl.setState( 1 );
                        agl.setDate( endDate );
                        getMainEngine().uLog.reportLinkChanges( agl, new Boolean( true ), endDate );
                     } // end if
                     else {
                        IActionBind ab = agl.getActionTarget().getActionContext().getSrcBind( parent.getActionName() );
                        // A link that did not activate gives back one consumption on the target's
                        // source bind.
                        ab.modifyConsummation( child.getActionName(), -1 );
                     }
                  } // end if
               } // end if
            } // end if
         } // end while

         // mise a jour propre de l'action
         if ( !parent.isBindedAndRunning() && !parent.isOnError() && !parent.isOnWarning() ) {
            // A bound action still running keeps its state. An action on error or warning is not
            // overwritten to 1.
            parent.setActionState( 1 );
         }
         if ( !parent.isBindedAndRunning() ) {
            cleanFatherLinks = true;
         }
      } else if ( parent.isOnError() ) {
         Enumeration errorLinks = parent.lstChildLinks.elements();
         while ( errorLinks.hasMoreElements() ) {
            ActionGraphLinkI agl = ( ActionGraphLinkI ) errorLinks.nextElement();
            if ( agl.getLinkStatic().isAnyOrKo() ) {
               agl.maj(); // prependre une simple valeur true
                          // comme etant une nouvelle valeur
               if ( agl.sCondition.bValue ) { // activation
                  agl.incrementIter();
                  agl.setState( 20 );
                  // Records that the error took a KO path.
                  parent.setIsRedirectedKO( true );
               } // end if
            } // end if
         } // end while
         cleanFatherLinks = true;
      }

      int oldState = -1;
      // propagate disable state on unreach links
      Enumeration allLinks = parent.lstChildLinks.elements();
      while ( allLinks.hasMoreElements() ) {
         ActionGraphLinkI agl = ( ActionGraphLinkI ) allLinks.nextElement();
         if ( agl.getLinkStatic().isAll() ) {
            if ( agl.getState() == 20 ) { // on propage le dernier etat de se evaluation
               agl.setState( 1 );
               agl.setDate( endDate );
               // The reported flag tells whether the link carried a condition script.
               if ( !agl.sCondition.sOriginScript.isEmpty() )
                  getMainEngine().uLog.reportLinkChanges( agl, new Boolean( true ), endDate );
               else
                  getMainEngine().uLog.reportLinkChanges( agl, new Boolean( false ), endDate );
            }

         }
      }
   } // end : updateActionAndLinkState
}
