/*
 * Extends the Saxon configuration with placeholder support for externalized attribute values. A
 * regex decides which values are externalized, and each tree gets a placeholder object sharing one
 * storage key provider. A map supplies generated values by key, and switching externalization mode
 * notifies registered listeners.
 */
package com.drarara.xdi.designer.generation.xsl.saxon.extension.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.tinytree.extension.IExtensionSupport;

public class Configuration4Generation extends Configuration implements IExtensionSupport {

	private static final long serialVersionUID = -7218524648609839201L;
	/*
	 * Important : generation map naming convention.
	 * 
	 * storage keys are looked up in the generation map with this prefix.
	 */
	public final static String EXTERNALIZED_MAP_KEY_PREFIX = "ext.";
	private StorageKeyProvider keyProvider = new StorageKeyProvider();
	private Map<String, String> genValues = null;
	private List<IPlaceHolderListener> listeners = new ArrayList<IExtensionSupport.IPlaceHolderListener>();
	private boolean externalizationMode = false;
	private Matcher matcher = null;
	private AttributeReader attributeReader=new AttributeReader(keyProvider);
	public Configuration4Generation() {
		super();
	}
	
    public IValueResolver getValueResolver() {
		return attributeReader;
    }
    
	public IAttributePlaceHolder createAttributePlaceHolder() {
		/*
		 * created one per tree.
		 */
		return new ExternalizationPlaceHolder(this,keyProvider);
	}
	
	public void setExternalizedExpressionsRegex(String externalizationRegex) {
		Pattern REGX = Pattern.compile(externalizationRegex);
		// One matcher over empty input is kept and reset for each checked value rather than built
		// per call.
		matcher = REGX.matcher("");
	}
	
	public boolean isExternalizedValue(CharSequence s) {
		boolean res=false;
		if (matcher != null) {
			matcher.reset(s);
			// matches() requires the whole value to fit the regex; with no regex set, no value
			// counts as externalized.
			res=matcher.matches();
		}
		return res;
	}
	
	public void setGenerationMap4ExternalizedAttributes(Map<String, String> generatedValues) {
		this.genValues=generatedValues;
	}
	
	public void addListener(IPlaceHolderListener l) {
		listeners.add(l);
	}
	
	public void removeListener(IPlaceHolderListener l) {
		listeners.remove(l);
	}
	
	public void enablePlaceHolderSupport(boolean isExternalizationMode) {
		// Listeners hear only an actual change, so repeating the current flag does nothing.
		if (isExternalizationMode != externalizationMode) {
			this.externalizationMode = isExternalizationMode;
        	for ( IPlaceHolderListener l: listeners)
        		l.handlePlaceHolderSupportEnabled(isExternalizationMode);
        }
	}

	public boolean isExternalizationMode() {
		return externalizationMode;
	}
	
	public String getGeneratedValueForKey(String key) {
		// The generation map must be set first; until then genValues is null and this throws
		// NullPointerException.
		return genValues.get(key);
	}

}
