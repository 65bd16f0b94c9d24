package com.zenriza.engine.main.scripting;

import com.zenriza.engine.common.scripting.StbScriptEngineManager;
import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * script execution
 */
public class ScriptManagerI {

	/** actual script language and prefix for trace */
	String sScriptlanguage = "";
	String sScriptType = "";

	/** beginning and end position into the text for script */
	int iDebScript = 0;
	int iFinScript = 0;

	private final Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * parse text with delimiter to find script
	 * 
	 * @param sScript   text to parse
	 * @param testType  script type to find ("b" for binding or "v" for substitution)
	 * @param deb 		beginning position (default 0)
	 * @return int 0-script found, -1-script not found or error
	 */
	int parseTxtToFindScript(String sScript, String testType, int deb) {
		int ret = -1;
		
		/* to check script to execute */
		try {
			sScriptType = "";
			sScriptlanguage = "";
			
			/* looking for begin delimiters with %v(langage){ */
			Pattern pDeb = Pattern.compile("[%][" + testType + "]\\([a-zA-Z]*\\)\\{");
			Matcher mDeb = pDeb.matcher(sScript);
			int iDeb = 0;
			int iFin = 0;
			
			// A start position past the end of the text throws, is caught below and gives -1. Null
			// text does the same.
			Boolean bFinded = mDeb.find(deb);
			/* %v-> debut script, qui se termine par }v% */
			if (bFinded) {
				/* %v( -> 2 carac ; (langage){ -> 3 carac */
				iDeb = mDeb.start();
				iFin = mDeb.end();
				/* get script type */
				sScriptType = sScript.substring(iDeb+1, iDeb+2);
				/* get selected script */
				sScriptlanguage = sScript.substring(iDeb+3,iFin-2);
				
				/* end delimiters */
				Pattern pEnd = Pattern.compile("\\}[" + testType + "]\\(" + sScriptlanguage + "\\)[%]");
				Matcher mFin = pEnd.matcher(sScript);
					
				// The search starts one past the body start, so an empty body such as
				// "%v(js){}v(js)%" is not closed by its own tag.
				bFinded = mFin.find(iFin+1);
				if (bFinded) {
					// The body spans iFin to the closing tag. Callers read these fields right
					// after the call, and the next call overwrites them. They keep their old
					// values when no tag is found.
					iDebScript = iFin;
					iFinScript = mFin.start();
					ret = 0;
				} else {
					ret = -1;
				}
			} else {
				ret = -1;
			}
		}
		catch (Exception e) {
			logger.warn("unexpected", e);
			ret = -1;
		}
		return ret;

	}
	
	/**
	 * method used to test binding condition to check scripted text to execute and result
	 * 
	 * @param act       action context
	 * @param sCond     prepared action
	 * @param conditionTxt condition text 
	 * @return  ScriptConditionI result of execution and value
	 * @throws EngineExceptionI exception may be thrown
	 */
	public ScriptConditionI testBindedConditionScript(IActionContext act, ScriptConditionI sCond, String conditionTxt)
			throws EngineExceptionI {

		ScriptConditionI ret = sCond;

		/* prepare to test an execute scripts */
		String scriptTxt = "";
		String testType = "b";
		String __ret__= null; 
		/* to check binded condition to execute */
		try {
			
			// A null, empty or "true" condition is returned unchanged without creating a script
			// context. The text parsed below is conditionTxt, not sCond.sScript.
			if ((sCond.sScript == null) || (sCond.sScript.equals("")) || (sCond.sScript.equals("true"))) {
				return ret;
			}

			/* copy of context */
			IScriptContext ctx;
			ctx = act.createScriptContext( testType );

			/* delimiters */
			int iRet = 0;

			scriptTxt = conditionTxt.trim();

			iRet = this.parseTxtToFindScript(scriptTxt, testType, 0);
			if (iRet == 0) {
				/* check language script */
				ScriptEngineManager mgr = null;
				StbScriptEngineManager manager;
				try {
					// A new manager is built for each call on the "internal" class loader. A
					// failed loader lookup is reported as an EngineExceptionI.
					manager = new StbScriptEngineManager(ClassLoaderServiceProvider.instance().getClassLoader("internal"));
				} catch (ClassLoaderServiceProvider.ClassLoaderServiceException ex) {
					throw new EngineExceptionI(ex);
				}
				// Holds only when the tag opens the trimmed text, as the opening tag is the only
				// thing before the body. "%b(js){" is 7 characters, so the body must start at 7; a
				// tag anywhere else is rejected below.
				if (iDebScript == ("%" + testType + "(" + sScriptlanguage + "){").length()) {
					// An unknown language gives a null engine. The NullPointerException that
					// follows is reported by the handler below.
					ScriptEngine engine = manager.getEngineByName(sScriptlanguage);

					Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
					// clear previous bindings
					bindings.clear();
					// Scripts reach the action context only through this binding. Clearing first
					// drops names left by an earlier evaluation on the same engine.
					bindings.put("__ctx__", ctx);
					Object result = engine.eval(scriptTxt.substring(iDebScript, iFinScript));
					if (result == null) {
						try {
							__ret__ = (String)ctx.getReturnValue() ;
							// Boolean.valueOf accepts "true" in any case; any other text, or null,
							// gives false. A null return value therefore yields false and never
							// reaches the Integer branch.
							if ( java.lang.Boolean.valueOf ( __ret__ ) ) {
								ret.bValue = java.lang.Boolean.valueOf ( __ret__ );
								// iState 1 marks the condition as evaluated; -1 below marks a
								// misplaced tag.
								ret.iState = 1;
							} else {
								ret.bValue = false;
								ret.iState = 1;
							}
						} catch(Exception e1) {
							try {
								// Reached when the return value is not a String. Integer 1 means
								// true and any other integer false. A different type fails the
								// cast and ends evaluation with an error.
								Integer iVal = (Integer) ctx.getReturnValue() ;
								if ( iVal == 1 ) {
									ret.bValue = true;
									ret.iState = 1;
								} else {
									ret.bValue = false;
									ret.iState = 1;
								}
							} catch(Exception e2) {
								throw new EngineExceptionI(Messages.getString("ScriptManagerI.0") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.1"), e2, 7);
							}
						}
					} else {
						try {
							// Unboxes only a Boolean result. Any other type throws and falls back
							// to the context return value.
							ret.bValue = (boolean)result ;
							ret.iState = 1;
						} catch(Exception e) {
							if ( logger.isDebugEnabled() ) logger.debug("exception", e);
							try {
								__ret__ = (String)ctx.getReturnValue() ;
								if ( java.lang.Boolean.valueOf ( __ret__ ) ) {
									ret.bValue = java.lang.Boolean.valueOf ( __ret__ );
									ret.iState = 1;
								} else {
									ret.bValue = false;
									ret.iState = 1;
								}
							} catch(Exception e1) {
								if ( logger.isDebugEnabled() ) logger.debug("exception", e);
								try {
									Integer iVal = (Integer) ctx.getReturnValue() ;
									if ( iVal == 1 ) {
										ret.bValue = true;
										ret.iState = 1;
									} else {
										ret.bValue = false;
										ret.iState = 1;
									}
								} catch(Exception e2) {
									throw new EngineExceptionI(Messages.getString("ScriptManagerI.2") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.3"), e2, 7);
								}
							}
						}
					}
				} else {
					/* script must start right after the opening delimiter */
					ret.bValue = false;
					ret.iState = -1;
					throw new EngineExceptionI(Messages.getString("ScriptManagerI.4") + scriptTxt.substring(iDebScript, iFinScript) + "'", 7);
				}
			} else {
				// No tag found: the condition counts as true and iState is left unchanged.
				ret.bValue = true;
			}
			ctx = null;
			
		} catch (NullPointerException e) {
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.5"), e, 7);
		} catch (ScriptException e) {
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.6") + scriptTxt.substring(iDebScript, iFinScript) + "'", e, 7);
		} catch (Exception e) {
			// The EngineExceptionI raised above also lands here and is wrapped again with this
			// message.
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.7"), e, 7);
		}
		
		return ret;
	}

	
	/**
	 * method used to test condition to check scripted text to execute and result
	 * 
	 * 	in case of script loop ( begin at script1 and finish to script3 ) return 
	 * a script with concatenation of each scripts on return of script !
	 * 
	 * @param act       action context
	 * @param sCond     prepared action
	 * @param testType  script type to find ("b" for binding or "v" for substitution)
	 * @return  ScriptConditionI result of execution and value
	 * @throws EngineExceptionI exception may be thrown
	 */
	public ScriptConditionI testConditionScript(IActionContext act, ScriptConditionI sCond, String testType)
			throws EngineExceptionI {

		ScriptConditionI ret = sCond;

		/* prepare to test an execute scripts */
		String scriptTxt = "";
		String __ret__= null; 
		/* to check binded condition to execute */
		try {
			
			if ((sCond.sScript == null) || (sCond.sScript.equals("")) || (sCond.sScript.equals("true"))) {
				return ret;
			}

			/* copy of context */
			IScriptContext ctx;
			ctx = act.createScriptContext( testType );

			/* delimiters */
			int iRet = 0;

			scriptTxt = sCond.sScript.trim();

			iRet = this.parseTxtToFindScript(scriptTxt, testType, 0);
			if (iRet == 0) {
				/* check language script */
				ScriptEngine engine = null;
				ScriptEngineManager mgr = null;
				StbScriptEngineManager manager;
				try {
					manager = new StbScriptEngineManager(ClassLoaderServiceProvider.instance().getClassLoader("internal"));
				} catch (ClassLoaderServiceProvider.ClassLoaderServiceException ex) {
					throw new EngineExceptionI(ex);
				}
				// True only when the whole trimmed condition starts with the tag. Otherwise the
				// tags are embedded in text and are substituted in place by the loop below.
				if (iDebScript == ("%" + testType + "(" + sScriptlanguage + "){").length()) {
					engine = manager.getEngineByName(sScriptlanguage);
					if (engine==null) {
						throw new EngineExceptionI(Messages.getString("ScriptManagerI.8") + sScriptlanguage + Messages.getString("ScriptManagerI.9"));
					}
					Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
					// clear previous bindings
					bindings.clear();
					bindings.put("__ctx__", ctx);
					Object result = engine.eval(scriptTxt.substring(iDebScript, iFinScript));
					if (result == null) {
						try {
							__ret__ = (String)ctx.getReturnValue() ;
							if ( java.lang.Boolean.valueOf ( __ret__ ) ) {
								ret.bValue = java.lang.Boolean.valueOf ( __ret__ );
								ret.iState = 1;
							} else {
								ret.bValue = false;
								ret.iState = 1;
							}
						} catch(Exception e1) {
							try {
								Integer iVal = (Integer) ctx.getReturnValue() ;
								if ( iVal == 1 ) {
									ret.bValue = true;
									ret.iState = 1;
								} else {
									ret.bValue = false;
									ret.iState = 1;
								}
							} catch(Exception e2) {
								throw new EngineExceptionI(Messages.getString("ScriptManagerI.10") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.11"), e2, 7);
							}
						}
					} else {
						try {
							ret.bValue = (boolean)result ;
							ret.iState = 1;
						} catch(Exception e) {
							try {
								__ret__ = (String)ctx.getReturnValue() ;
								if ( java.lang.Boolean.valueOf ( __ret__ ) ) {
									ret.bValue = java.lang.Boolean.valueOf ( __ret__ );
									ret.iState = 1;
								} else {
									ret.bValue = false;
									ret.iState = 1;
								}
							} catch(Exception e1) {
								try {
									Integer iVal = (Integer) ctx.getReturnValue() ;
									if ( iVal == 1 ) {
										ret.bValue = true;
										ret.iState = 1;
									} else {
										ret.bValue = false;
										ret.iState = 1;
									}
								} catch(Exception e2) {
									throw new EngineExceptionI(Messages.getString("ScriptManagerI.12") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.13"), e2, 7);
								}
							}
						}
					}
				} else {
					// link to substitution engine
					if (sScriptType.equals("b")) throw new EngineExceptionI(Messages.getString("ScriptManagerI.22"), 7);
					String sNewCondition = "";
					int nextDeb = 0;
					Object result = null;
					String __ret2__ = "";
					String sRetour = "";
	
					// for all found scripts in the condition
					while (iRet == 0) { 
						engine = manager.getEngineByName(sScriptlanguage);
						Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
						// clear previous bindings
						bindings.clear();
						// Reset before each evaluation so a value set by the previous tag is not
						// substituted into the next one.
						ctx.setReturnValue(null);
						bindings.put("__ctx__", ctx);
						result = engine.eval(scriptTxt.substring(iDebScript, iFinScript));
						
						/* get script return value for value substituion */
						try {
							// A non-String return value fails the cast and falls back to the
							// evaluation result's text.
							__ret2__ = (String) ctx.getReturnValue();
							if (__ret2__!=null) {
								sRetour = __ret2__;
							} else {
								try {
									if (result == null) {
										throw new EngineExceptionI(Messages.getString("ScriptManagerI.14") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.15"));
									} else {
										sRetour = result.toString();
									}
								} catch (Exception e2) {
									throw new EngineExceptionI(Messages.getString("ScriptManagerI.16") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.17"), e2);
								}
							}
						} catch (Exception __e__) {
							try {
								if (result==null) {
									throw new EngineExceptionI(Messages.getString("ScriptManagerI.18") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.19"));
								} else {
									sRetour = result.toString();
								}
							} catch (Exception e3) {
								throw new EngineExceptionI(Messages.getString("ScriptManagerI.20") + scriptTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.21"), e3);
							}
						}
						/* concatenate  part of text with the begin and the next begin - substitue script value */

						sNewCondition = sNewCondition + scriptTxt.substring(nextDeb, iDebScript-("%" + testType + "(" + sScriptlanguage + "){").length());
						// Example: "a %v(js){...}v(js)% b" gives the opening at 2 and iDebScript
						// 9. The text before it is substring(0, 9 - 7), "a ". The closing tag has
						// 4 + language length characters, so nextDeb lands on " b".
						sNewCondition = sNewCondition + sRetour;
						nextDeb = iFinScript + ("}" + testType + "(" + sScriptlanguage + ")%").length();

						/* loop until there isn't script anymore */
						iRet = this.parseTxtToFindScript(scriptTxt, testType, nextDeb);
					}
					/* finalize script by adding last part of text */
					sNewCondition = sNewCondition + scriptTxt.substring(nextDeb);
					// The condition text is replaced by its substituted form and reported as true,
					// without evaluating it as a boolean.
					ret.sScript = sNewCondition;
					ret.bValue = true;
				}
			} else {
				ret.bValue = true;
			}
			
			ctx = null;
			
		} catch (NullPointerException e) {
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.23"), e, 7);
		} catch (ScriptException e) {
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.24") + scriptTxt.substring(iDebScript, iFinScript) + "'", e, 7);
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.25"), e, 7);
		}
		
		return ret;
	}

	
	/**
	 * method used to execute substitutable script text
	 * 
	 * 	in case of script loop ( begin at script1 and finish to script3 ) return 
	 * a script with concatenation of each scripts on return of script !
	 * 
	 * @param act       action context
	 * @param sTxt      text containing script tag
	 * @param testType  script type to find ("b" for binding or "v" for substitution)
	 * @return  String text with the scripts replaced by their values
	 * @throws EngineExceptionI exception may be thrown
	 */
	public String executeSubstitutionScript(IActionContext act, String sTxt, String testType) throws EngineExceptionI {

		String ret = "";
		String sNewCondition;
		
		/* to check substituable condition to execute */
		try {

			/* delimiters */
			int iRet = 0;
			Object result = null;
			sNewCondition = "";
			String sRetour = "";
			int nextDeb = 0;
			String __ret__ = "";
			String __ret_Str = "__ret__";

			iRet = this.parseTxtToFindScript(sTxt, testType, nextDeb);

			if (iRet == 0) {
			
				ScriptEngine engine = null;
				ScriptEngineManager mgr = null;
				StbScriptEngineManager manager;
				try {
					manager = new StbScriptEngineManager(ClassLoaderServiceProvider.instance().getClassLoader("internal"));
				} catch (ClassLoaderServiceProvider.ClassLoaderServiceException ex) {
					throw new EngineExceptionI(ex);
				}

				/* copy of context */
				IScriptContext ctx;
				ctx = act.createScriptContext( testType );
	
				// for all found scripts in the condition
				while (iRet == 0) {
					// Only reached with a multi-character testType. Tags of another type are
					// copied to the output as they are.
					if (sScriptType.equals(testType)) {
						engine = manager.getEngineByName(sScriptlanguage);
		
						__ret__ = "";
						ctx.setReturnValue(null);
						Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
						bindings.put("__ctx__", ctx);
						/* for substitution script, result is the return value */
						try {
							result = engine.eval(sTxt.substring(iDebScript, iFinScript));
							try {
								if (ctx.getReturnValue() != null) {
									sRetour = (String) ctx.getReturnValue();
								} else {
									try {
										if (result == null) {
											throw new EngineExceptionI(Messages.getString("ScriptManagerI.26") + sTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.27"), 7);
										} else {
											sRetour = result.toString();
										}
									} catch (Exception e2) {
										throw new EngineExceptionI(Messages.getString("ScriptManagerI.28") + sTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.29"), e2, 7);
									}
								}
							} catch (Exception __e__) {
								try {
									if (result==null) {
										throw new EngineExceptionI(Messages.getString("ScriptManagerI.30") + sTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.31"), 7);
									} else {
										sRetour = result.toString();
									}
								} catch (Exception e3) {
									throw new EngineExceptionI(Messages.getString("ScriptManagerI.32") + sTxt.substring(iDebScript, iFinScript) + Messages.getString("ScriptManagerI.33"), e3, 7);
								}
							}
						} catch (ScriptException e) {
							throw new EngineExceptionI(e);
							
						} catch (Exception e) {
							throw new EngineExceptionI(Messages.getString("ScriptManagerI.34") + sTxt.substring(iDebScript, iFinScript) + "'", e, 7);
						}
							/* concatenate  part of text with the begin and the next begin - substitute script value */
							sNewCondition = sNewCondition + sTxt.substring(nextDeb, iDebScript-("%" + testType + "(" + sScriptlanguage + "){").length());
							sNewCondition = sNewCondition + sRetour;
							// Continue after the closing tag; its length is 4 plus the language
							// length.
							nextDeb = iFinScript + ("}" + testType + "(" + sScriptlanguage + ")%").length();
							/* loop until there isn't script anymore */
							iRet = this.parseTxtToFindScript(sTxt, testType, nextDeb);
					} else {
						/* loop for all scripts which are not of good type */
						sNewCondition = sNewCondition + sTxt.substring(nextDeb, iFinScript+("}" + testType + "(" + sScriptlanguage + ")%").length());
						nextDeb = iFinScript + ("}" + testType + "(" + sScriptlanguage + ")%").length();
						/* loop until there isn't script anymore */
						iRet = this.parseTxtToFindScript(sTxt, testType, nextDeb);
					}
				}
				mgr=null;
			}
			/* finalize script by adding last part of text */
			if (nextDeb != sTxt.length()) sNewCondition = sNewCondition + sTxt.substring(nextDeb);
		}
		catch (NullPointerException e) {
			ret = sTxt;
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.35"), e, 7);
		} catch (EngineExceptionI e) {
			// Inner engine errors are wrapped again with code 7.
			throw new EngineExceptionI(e, 7);
		} catch (Exception e) {
			ret = sTxt;
			throw new EngineExceptionI(Messages.getString("ScriptManagerI.36"), e, 7);
		}

		// Text without any tag comes back unchanged. Null text fails on its length and is reported
		// as an error.
		ret = sNewCondition;

		return ret;
	}

	
}
