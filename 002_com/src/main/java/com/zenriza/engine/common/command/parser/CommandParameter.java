package com.zenriza.engine.common.command.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a field of a command as a parameter: its keyword (and other keywords for it), whether it must be given,
 * the names of the values that follow it when there are several, and its help texts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CommandParameter {

	String name();

	String[] aliases() default {};

	boolean required() default false;

	String[] parameters() default {};

	String valueSample() default "";

	String usage() default "";
}
