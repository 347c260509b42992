/*
 * Declares LoadManager as an empty public class with no fields or methods.
 */
package ru.daltano.rreader.core;

public class LoadManager {

}
