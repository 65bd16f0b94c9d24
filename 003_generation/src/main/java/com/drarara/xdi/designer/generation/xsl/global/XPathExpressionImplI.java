package com.drarara.xdi.designer.generation.xsl.global;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.om.VirtualNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.xpath.XPathExpressionImpl;

/**
 * Saxon provides an implementation of the JAXP XPath API in the package
 * net.sf.saxon.xpath. This package serves as an "instantiation" of the path
 * expressions defined in the PathExpression class, giving them an
 * implementation and an API that conforms to the standard JAXP interface for
 * evaluating XPath expressions.
 * 
 */
public class XPathExpressionImplI extends XPathExpressionImpl {

	private Executable executable;
	private Expression expression;
	private Receiver receiver;
	private Controller controller;
	/**
	 * Both constructors overwrite this default.
	 */
	private boolean doJavaConvertion = true;

	/**
	 * Evaluate the expression in a given context.
	 * 
	 * @param item
	 *            the context item: this is the item to which any relative path
	 *            in the expression will be applied. The object supplied is
	 *            typically a DOM Node, but it must be a node that has been
	 *            wrapped as a Saxon Node using {@link DocumentBuilder}; the
	 *            method {@link NodeOverNodeInfo#wrap(org.w3c.dom.Node)} may be
	 *            used for this purpose.
	 * 
	 * @param returnType
	 *            one of the constants in
	 *            {@link XPathConstants#BOOLEAN}, {@link XPathConstants#NUMBER},
	 *            {@link XPathConstants#STRING}, {@link XPathConstants#NODE}, or
	 *            {@link XPathConstants#NODESET}
	 * 
	 * @return the result of the expression, converted to the required type, or
	 *         null if the conversion is not possible. If the value of the XPath
	 *         expression is an empty sequence, the result will be an empty
	 *         string (for a STRING result type), or NaN (for a NUMBER result
	 *         type). For other result types, the result will be a Boolean if
	 *         the required type is BOOLEAN, the first node in the sequence if
	 *         the required type is NODE, and otherwise a List of values with
	 *         each value being selected from the sequence according to the
	 *         rules for its type.
	 * 
	 * @throws XPathExpressionException
	 *             if a dynamic error occurs in evaluating the expression, for
	 *             example if the supplied context node is invalid.
	 */

	public Object evaluate(Object item, QName returnType)
			throws XPathExpressionException {
		// A null item leaves no context item, so an expression that depends on the context fails
		// when evaluated.
		NodeInfo node = null;
		if (item != null) {
			if (item instanceof NodeInfo) {
				// A node from an incompatible configuration is rejected before any evaluation.
				if (!((NodeInfo) item).getConfiguration().isCompatible(
						getConfiguration())) {
					throw new XPathExpressionException(
							Messages.XPathExpressionImplI_0);
				}
				node = (NodeInfo) item;
			} else {
				// Other objects are converted by Saxon; a result that is not a node, such as a
				// converted String, is rejected.
				JPConverter converter = JPConverter.allocate(item.getClass(),
						getConfiguration());
				ValueRepresentation val;
				try {
					val = converter.convert(item,
							new EarlyEvaluationContext(getConfiguration(), null));
				} catch (XPathException e) {
					throw new XPathExpressionException(String.format(
							Messages.XPathExpressionImplI_1, item.getClass()
									.getName(), e.getMessage()));
				}
				if (!(val instanceof NodeInfo)) {
					throw new XPathExpressionException(String.format(
							Messages.XPathExpressionImplI_2, item.getClass()
									.getName()));
				}
				node = (NodeInfo) val;
			}
		}

		// Without a bound controller, a fresh Controller is made on every call, so nothing set on
		// it outlives the call.
		IndyXPathContextMajor context = new IndyXPathContextMajor(node,
				controller != null ? controller : new Controller(
						getConfiguration(), executable));
		// With a bound controller, this changes the emitter of the shared controller for its other
		// users too.
		if (receiver != null) {
			context.getController().setMessageEmitter(receiver);
		}
		context.getController().setRuleManager(executable.getRuleManager());
		// The frame is sized from the slot map built at compile time.
		context.openStackFrame(getStackFrameMap());
		try {
			if (returnType.equals(XPathConstants.BOOLEAN)) {
				if (doJavaConvertion) {
					return expression.effectiveBooleanValue(context);
				} else {
					// Without conversion this returns the first item rather than the effective
					// boolean value; for "()" it is null, and for "1" it is the integer item.
					return expression.iterate(context).next();
				}
			} else if (returnType.equals(XPathConstants.STRING)) {
				SequenceIterator iter = expression.iterate(context);
				Item first = iter.next();
				if (first == null) {
					// An empty sequence gives "" whether or not conversion is on.
					return "";
				} else {
					if (doJavaConvertion) {
						// Only the first item counts; for a sequence ("a", "b") the result is "a".
						return first.getStringValue();
					} else {
						return first;
					}
				}
			} else if (returnType.equals(XPathConstants.NUMBER)) {
				Atomizer atomizer = null;
				if (atomizer == null) {
					atomizer = new Atomizer(expression, getConfiguration());
				}
				// Atomizing first makes nodes yield their typed values before numeric conversion.
				SequenceIterator iter = atomizer.iterate(context);
				Item first = iter.next();
				if (doJavaConvertion) {
					if (first == null) {
						// An empty sequence gives NaN; without conversion the same case returns
						// null.
						return new Double(Double.NaN);
					} else if (first instanceof NumericValue) {
						return new Double(((NumericValue) first)
								.getDoubleValue());
					} else {
						// Non-numeric atomic values follow number() rules, so "abc" gives NaN. The
						// atomizer only yields atomic items, which the cast relies on.
						DoubleValue v = NumberFn.convert((AtomicValue) first);
						return new Double(v.getDoubleValue());
					}
				} else {
					return first;
				}
			} else if (returnType.equals(XPathConstants.NODE)) {
				SequenceIterator iter = expression.iterate(context);
				Item first = iter.next();
				// Not a NodeInfo, but could be a DOM Node, eg. result of
				// extension function
				if (first instanceof VirtualNode) {
					// A wrapped external object is returned unwrapped.
					return ((VirtualNode) first).getUnderlyingNode();
				} else if (first != null && !(first instanceof NodeInfo)) {
					throw new XPathExpressionException(
							Messages.XPathExpressionImplI_3);
				} else {
					// Null when the sequence is empty.
					return first;
				}
			} else if (returnType.equals(XPathConstants.NODESET)) {
				// This opens a second stack frame on top of the one opened above.
				SequenceIterator iter = rawIterator2(context);
				SequenceExtent extent = new SequenceExtent(iter);
				if (!doJavaConvertion) {
					return extent;
				}
				// The node list creator is chosen using the context object supplied by the caller.
				PJConverter converter = PJConverter.allocateNodeListCreator(
						getConfiguration(), item);
				return converter.convert(extent, Object.class, context);
			} else {
				// Unknown return types throw IllegalArgumentException directly, not wrapped in
				// XPathExpressionException.
				throw new IllegalArgumentException(
						Messages.XPathExpressionImplI_4);
			}
		} catch (XPathException e) {
			throw new XPathExpressionException(e);
		}
	}

	/**
	 * Sets the message emitter.
	 * 
	 * @param messageEmitter
	 *            the new message emitter
	 */
	public void setMessageEmitter(Receiver messageEmitter) {
		receiver = messageEmitter;

	}

	/**
	 * Get an iterator over the results of the expression, without converting to
	 * DOM node objects.
	 * 
	 * @param context
	 *            The dynamic context for evaluation
	 * @return a SequenceIterator over the results of the expression
	 * @throws XPathException
	 *             on any failure of dynamic evaluation.
	 */
	private SequenceIterator rawIterator2(XPathContextMajor context)
			throws XPathException {
		context.openStackFrame(getStackFrameMap());
		SequenceIterator iterator = expression.iterate(context);
		return iterator;
	}

	/**
	 * Sets the stack frame map.
	 * 
	 * @param map
	 *            the new stack frame map
	 */
	@Override
	protected void setStackFrameMap(SlotManager map) {
		super.setStackFrameMap(map);
	}

	/**
	 * Instantiates a new x path expression impl i.
	 * 
	 * @param exp
	 *            the exp
	 * @param exec
	 *            the exec
	 * @param doJavaConvertion
	 *            if set to {@code false} then the compiler doesn't try to adapt the
	 *            return value to a java object and return the XDM value.
	 */
	protected XPathExpressionImplI(Expression exp, Executable exec,
			boolean doJavaConvertion) {
		super(exp, exec);
		this.expression = exp;
		this.executable = exec;
		this.doJavaConvertion = doJavaConvertion;
	}

	/**
	 * Instantiates a new x path expression impl i.
	 * 
	 * @param exp
	 *            the exp
	 * @param controller
	 *            the controller
	 * @param doJavaConvertion
	 *            if set to {@code false} then the compiler doesn't try to adapt the
	 *            return value to a java object and return the XDM value.
	 */
	protected XPathExpressionImplI(Expression exp, Controller controller,
			boolean doJavaConvertion) {
		// The controller must be non-null; its executable is used for the superclass and the rule
		// manager.
		super(exp, controller.getExecutable());
		this.expression = exp;
		this.executable = controller.getExecutable();
		this.controller = controller;
		this.doJavaConvertion = doJavaConvertion;
	}

	/**
	 * Internal class to create a XPathContextMajor from a Controller.
	 */
	private class IndyXPathContextMajor extends XPathContextMajor {

		/**
		 * Instantiates a new indy x path context major.
		 * 
		 * @param item
		 *            the item
		 * @param controller
		 *            the controller
		 */
		public IndyXPathContextMajor(Item item, Controller controller) {
			super(controller);
			if (item != null) {
				// The iterator is advanced once so the node is the current item at position 1
				// before it becomes the focus.
				UnfailingIterator iter = SingletonIterator.makeIterator(item);
				iter.next();
				setCurrentIterator(iter);
			}
		}
	}
}
