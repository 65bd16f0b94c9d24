/*
 * Holds an in-memory debug view of a mapping: steps with their sources, fields, joins, filters and
 * constraints, plus named metadata links that map a link name to a reference URI. Text that may
 * contain metadata references is wrapped in PlaceHolder objects created through the factory
 * methods, which record each one in placeHolders. Once all steps and metadata links have been
 * read, replacePlaceHolders rewrites every recorded placeholder so that link names are swapped for
 * their reference URIs. toString then yields the rewritten text.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

class DebugMdModel {
	/**
	 * Inner rather than static because it looks names up in the enclosing model's mdLinks list; it
	 * keeps the text as read and the rewritten text separately.
	 */
	class PlaceHolder {
		String readValue;
		String replacedValue;

		@Override
		public String toString() {
			// Falls back to the read text when no replacement was made, for example for a "$MD_"
			// value with no matching link.
			return replacedValue == null ? readValue : replacedValue;
		}

		public boolean isNull() {
			// Looks only at the read text, so a placeholder counts as null even after replacement;
			// an empty value also counts as null.
			return readValue == null || readValue.isEmpty();
		}

		/**
		 * Cette methode n'as de sens à être appelée que lorsque tous les MdLink sont
		 * connus.
		 */
		protected void performReplace() {
			// Handles two forms. A value not starting with "$MD_" may contain embedded %{MD_name}%
			// markers: with a link named MD_1 whose URI is u, "a %{MD_1}% b" becomes "a %{MD_u}%
			// b". An unmatched name leaves "%{MD_}%", and text from an unclosed marker onward is
			// copied unchanged.
			if (!readValue.startsWith("$MD_")) {
				int currIndex = 0;
				StringBuilder b = new StringBuilder();
				while (currIndex < readValue.length()) {
					int start = readValue.indexOf("%{MD_", currIndex);
					if (start == -1) {
						b.append(readValue.substring(currIndex));
						break;
					}
					int end = readValue.indexOf("}%", start);
					if (end == -1) {
						b.append(readValue.substring(currIndex));
						break;
					}
					// The text between "%{" and "}%", such as MD_1, is compared with whole link
					// names; if names repeat, the first match wins.
					Optional<MdLink> lnk = mdLinks.stream()//
							.filter(l -> readValue.substring(start + 2, end).equals(l.name))//
							.findFirst();
					b.append(readValue.substring(currIndex, start));
					b.append("%{MD_");
					if (lnk.isPresent()) {
						b.append(lnk.get().referenceURI);
					}
					b.append("}%");
					// Skips the two closing characters so scanning resumes after the marker.
					currIndex = end + 2;
				}
				replacedValue = b.toString();
			} else {
				// A value starting with "$MD_" is treated as one whole reference, so "$MD_2" is
				// matched against the name MD_2; if nothing matches, replacedValue stays null.
				Optional<MdLink> lnk = mdLinks.stream()//
						.filter(l -> readValue.substring(1).equals(l.name))//
						.findFirst();
				if (lnk.isPresent()) {
					replacedValue = "$MD_" + lnk.get().referenceURI;
				}
			}
		}

	}

	/**
	 * Used for target-field values: after the base rewrite, it also resolves every "$MD_" followed
	 * by digits anywhere in the text.
	 */
	class PlaceHolderV3 extends PlaceHolder {
		@Override
		protected void performReplace() {
			super.performReplace();
			// When the base class made no replacement, scanning starts from the read text.
			if (replacedValue == null) {
				replacedValue = readValue;
			}
			int currIndex = 0;
			StringBuilder b = new StringBuilder();
			while (currIndex < replacedValue.length()) {
				int start = replacedValue.indexOf("$MD_", currIndex);
				if (start == -1) {
					b.append(replacedValue.substring(currIndex));
					break;
				}
				int index = start + 4;
				StringBuilder indexBuffer = new StringBuilder();
				// Collects the run of digits after "$MD_". In "x $MD_12y" the name is MD_12, and
				// with URI u the result is "x $MD_uy"; a missing link drops the digits, leaving "x
				// $MD_y".
				while (index < replacedValue.length() && Character.isDigit(replacedValue.charAt(index))) {
					indexBuffer.append(replacedValue.charAt(index));
					index++;
				}
				String name = "MD_" + indexBuffer.toString();
				Optional<MdLink> lnk = mdLinks.stream()//
						.filter(l -> name.equals(l.name))//
						.findFirst();
				b.append(replacedValue.substring(currIndex, start));
				b.append("$MD_");
				if (lnk.isPresent()) {
					b.append(lnk.get().referenceURI);
				}
				currIndex = index;
			}
			replacedValue = b.toString();
		}
	}

	/**
	 * Plain data holders: String members keep values as read, while PlaceHolder members are the
	 * ones rewritten by replacePlaceHolders.
	 */
	static class Step {
		String name;
		String type;
		String number;
		String setExpression;
		PlaceHolder targetUpdateKeyRef;
		String outputStructureReference;
		List<String> integrationStepNames;
		List<Source> source = new ArrayList<>();
		List<Field> field = new ArrayList<>();
		List<Join> join = new ArrayList<>();
		List<Filter> filter = new ArrayList<>();
		List<Constraint> constraint = new ArrayList<>();
	}

	static class Source {
		String name;
		PlaceHolder target;
		String isCDC;
		String sourceSetName;
		List<String> tags = new ArrayList<>();
		String order;
		String number;
		String filteringSource;
		String stepName;
	}

	static class Field {
		String name;
		PlaceHolder expression;
		String location;
		String workName;
		PlaceHolder target;
		List<PlaceHolder> targets = new ArrayList<>();
		PlaceHolder base;
		String insert;
		String update;
		String updateKey;
		List<String> tags = new ArrayList<>();
		List<PlaceHolder> sources = new ArrayList<>();
		String sourceSetName;
		String number;
		String version;
		List<PlaceHolder> sourceNames = new ArrayList<>();
		List<String> sourceContainers = new ArrayList<>();
		String outlinerOutput;
		String outlinerInput;
		String mdNodeFieldReference;
		List<ExtraStatic> extraStaticRelation = new ArrayList<>();
	}

	static class Join {
		PlaceHolder expression;
		String left;
		String right;
		String order;
		String type;
		String mode;
		List<PlaceHolder> sources = new ArrayList<>();
		String sourceSetName;
		String version;
		List<PlaceHolder> sourceNames = new ArrayList<>();
		List<String> sourceContainers = new ArrayList<>();
		List<String> tags = new ArrayList<>();
	}

	static class Filter {
		PlaceHolder expression;
		String aggregate;
		String qualify;
		List<PlaceHolder> sources = new ArrayList<>();
		List<PlaceHolder> sourceNames = new ArrayList<>();
		String sourceSetName;
		String version;
		List<String> sourceContainers = new ArrayList<>();
		List<String> tags = new ArrayList<>();
		String operator;
		String location;
	}

	static class ExtraStatic {
		PlaceHolder child;
		PlaceHolder parent;
	}

	static class Constraint {
		String name;
		PlaceHolder target;
		String type;
	}

	static class MdLink {
		String name;
		String referenceURI;
	}

	List<Step> steps = new ArrayList<>();
	List<MdLink> mdLinks = new ArrayList<>();
	List<PlaceHolder> placeHolders = new ArrayList<>();

	/**
	 * Null or empty input yields null and records nothing, so performReplace never sees a null
	 * read value.
	 */
	PlaceHolder placeHolder(String value) {
		if (value != null && !value.isEmpty()) {
			PlaceHolder h = new PlaceHolder();
			h.readValue = value;
			placeHolders.add(h);
			return h;
		}
		return null;
	}

	/**
	 * Same as placeHolder, but it records a PlaceHolderV3, which also resolves embedded "$MD_"
	 * digit references.
	 */
	PlaceHolder placeHolder4TrgField(String value) {
		if (value != null && !value.isEmpty()) {
			PlaceHolder h = new PlaceHolderV3();
			h.readValue = value;
			placeHolders.add(h);
			return h;
		}
		return null;
	}

	/**
	 * Walks placeholders in creation order, and each one reads mdLinks at that moment, so links
	 * added afterwards do not change results already computed.
	 */
	public void replacePlaceHolders() {
		for (PlaceHolder h : placeHolders) {
			h.performReplace();
		}

	}
}
