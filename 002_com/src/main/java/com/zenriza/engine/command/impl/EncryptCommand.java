/*
 * Implements the "encrypt" console command, which passes one value and an optional key name to the
 * engine client and prints the encrypted result with no trailing newline.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.util.Map;

@CommandLine(startWith = "encrypt", removeString = "", usage = "encrypt <value> [cipheringKey <keyName>]", description = "Encrypt a value")
public class EncryptCommand implements RuntimeCommand {

    /**
     * Because removeString is empty, the word "encrypt" stays in the parsed text, and this
     * parameter is named after that word, so the token after it becomes the value.
     */
    @CommandParameter(name = "encrypt", required = true)
    public String value;

    @CommandParameter(name = "cipheringKey", valueSample = "keyName", usage = "Key to use")
    public String cipheringKey;

    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception {
        // cipheringKey is null when the option is omitted and is passed to encryptPassword as it
        // is.
        out.print(engineAPI.encryptPassword(this.value, this.cipheringKey));
    }
}
