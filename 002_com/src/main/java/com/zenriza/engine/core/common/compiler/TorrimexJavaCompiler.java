package com.zenriza.engine.core.common.compiler;

/**
 * Java compiler handed to the scripts: compiles a source in memory and loads
 * the class it defines.
 */
public interface TorrimexJavaCompiler {

	Class<?> compile(String className, String source) throws Exception;
}
