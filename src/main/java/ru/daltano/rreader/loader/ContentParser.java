/*
 * Declares no methods, so implementing it only marks a type without requiring any behaviour.
 */
package ru.daltano.rreader.loader;

public interface ContentParser {
}
