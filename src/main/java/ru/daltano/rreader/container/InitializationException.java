package ru.daltano.rreader.container;

/**
 * A bean that the container can't register, find or build.
 */
public class InitializationException extends RuntimeException {

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(Throwable cause) {
		super(cause);
	}
}
