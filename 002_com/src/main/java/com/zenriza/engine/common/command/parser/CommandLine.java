package com.zenriza.engine.common.command.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a text command: the words a command line starts with, the words removed before its parameters are read,
 * and its help texts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandLine {

	String startWith();

	String removeString() default "";

	String usage() default "";

	String description() default "";
}
