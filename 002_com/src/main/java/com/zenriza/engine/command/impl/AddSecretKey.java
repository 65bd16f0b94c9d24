/*
 * Declares the "add secretKey" console command and its four required text parameters: the key in
 * hex, its password, the alias to store it under in the key store, and the key's algorithm. The
 * execute method receives the engine client, output stream and context map, and its body contains
 * no statements.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.util.Map;

/**
 * Both startWith and removeString equal the full two-word prefix, so only the text after "add
 * secretKey" holds the named parameters.
 */
@CommandLine(startWith = "add secretKey", removeString = "add secretKey", usage = "add secretKey secretkey <key in hex format> keypass <uncrypted key password> keyalias <alias to be stored in the key store> keyalg <algorithm of the key>", description = "Add a secret key to the key store.")
public class AddSecretKey implements RuntimeCommand
{
    @CommandParameter(name = "secretkey", required = true)
    public String secretkey;
    
    @CommandParameter(name = "keypass", required = true)
    public String keypass;
    
    @CommandParameter(name = "keyalias", required = true)
    public String keyalias;
    
    @CommandParameter(name = "keyalg", required = true)
    public String keyalg;

    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception
    {
    }
}
