/*
 * An IOException that carries either a message or a wrapped cause, so any IOException handler
 * catches it.
 */
package ru.daltano.rreader.fs;

import java.io.IOException;

/**
 * Ошибка операции над файлами читалки.
 */
public class FileSystemException extends IOException {

	public FileSystemException(String message) {
		super(message);
	}

	public FileSystemException(Throwable cause) {
		super(cause);
	}
}
