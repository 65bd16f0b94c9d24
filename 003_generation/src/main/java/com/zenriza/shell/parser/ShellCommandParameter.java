package com.zenriza.shell.parser;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a field of a {@link ShellCommand} as one of its arguments, given either by a switch
 * (<code>-commutator value</code>) or by its position among the words that follow no switch.
 * The field is a String, a Boolean/boolean or an enum.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ShellCommandParameter {

	/** The name of the switch, without its leading '-' ("" when the argument is given by position). */
	String commutator() default "";

	/** The position of the argument among the words that follow no switch, from 0 (-1 when given by a switch). */
	int position() default -1;

	/** The value set when the line does not give the argument ("" for none: the field is left as it is). */
	String defaultValue() default "";
}
