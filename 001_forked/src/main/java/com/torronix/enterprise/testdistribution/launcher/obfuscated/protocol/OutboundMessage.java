package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

/**
 * A message the forked VM sends to its parent process.
 */
public interface OutboundMessage {
}
