/*
 * Checked exception thrown when a token cannot be split, decoded or read for the expected JSON
 * claim.
 */
package com.elnotra.piper.common.api;

public class JwtException extends Exception {
}
