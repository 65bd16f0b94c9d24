/*
 * Classifies template type names into TPL_TYPE categories and finds, in a tree of nested
 * processes, the first process whose template type falls in a requested category.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.SubActionProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Indy process file parser
 */
public class TemplateParser {

    /**
     * Template name for the <code>Execution</code> steps.
     */
    @Deprecated
    private static final String I_TP_RDBMS_INTEGRATING = "I-TP.RDBMS.INTEGRATING";
    /**
     * Template name for the <code> preparing</code> steps.
     */
    @Deprecated
    private static final String I_TP_RDBMS_PREPARING = "I-TP.RDBMS.PREPARING";
    /**
     * Template name for the <code>Loading</code> steps.
     */
    @Deprecated
    private static final String L_TP_RDBMS_LOADING = "L-TP.RDBMS.LOADING";
    @Deprecated
    private static final String L_TP_RDBMS_CLEANING = "L-TP.RDBMS.CLEANING";
    @Deprecated
    private static final String C_TP_RDBMS = "C-TP.RDBMS";

    /**
     * Each constant matches its constructor aliases plus its own name. For example, EXECUTE
     * matches I-TP.RDBMS.INTEGRATING, C-TP.RDBMS, L-TP.RDBMS.LOADING and EXECUTE, while
     * EXECUTE_ASYNCH matches only its name.
     */
    public enum TPL_TYPE {

	SETTUP("SETUP"), EXECUTE(I_TP_RDBMS_INTEGRATING, C_TP_RDBMS, L_TP_RDBMS_LOADING), CLEANUP(L_TP_RDBMS_CLEANING),
	PREPARE(I_TP_RDBMS_PREPARING), EXECUTE_ASYNCH(), CLEANUP_ASYNCH();
	List<String> aliases = new ArrayList<>();

	TPL_TYPE(String... aliases) {
	    this.aliases = new ArrayList<>(Arrays.asList(aliases));
	    this.aliases.add(name());
	}

	private boolean contains(String alias) {
	    return aliases.contains(alias);
	}

	private boolean contains(Collection<String> candidates) {
	    for (String candidate : candidates) {
		if (aliases.contains(candidate))
		    return true;
	    }
	    return false;

	}

	/**
	 * Returns the first constant, in declaration order, that lists typeName as an alias, or null
	 * when none does.
	 */
	static TPL_TYPE of(String typeName) {
	    for (TPL_TYPE value : values()) {
		if (value.contains(typeName))
		    return value;
	    }
	    return null;
	}
    };

    /**
     * Depth-first search: the process itself is tested before its sub-processes, which are tried
     * in list order, and the first match wins. Null input or no match gives null.
     */
    public static ActionProcess getTplStepByType(EObject processRef,TPL_TYPE tplType) {
    	if (processRef == null)
    		return null;
    	ActionProcess tpl = (ActionProcess) processRef;
    	
    	if (tplType.contains(tpl.getTemplateType()))
    	    return tpl;
    	for (SubActionProcess subTpl : tpl.getSubProcess()) {
    	    ActionProcess ret = getTplStepByType(subTpl, tplType);
    	    if (ret != null)
    		return ret;
    	}
    	return null;
    }
}
