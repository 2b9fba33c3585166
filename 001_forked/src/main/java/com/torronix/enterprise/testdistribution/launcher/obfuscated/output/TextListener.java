/*
 * Receives each piece of text as it is written; TextPrintStream calls onText once per written
 * chunk of decoded text.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.output;

public interface TextListener {

    void onText(String text);

}
