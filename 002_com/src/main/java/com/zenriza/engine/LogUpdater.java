/*
 * Standalone entry point class exposing a static main method.
 */
package com.zenriza.engine;

public class LogUpdater {

	public static void main(String[] args) {
	}

}
