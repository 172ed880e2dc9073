package telnolor.push.utils;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public class ExceptionHelper {

	/** The first throwable of that class in the cause chain, or null. */
	public static Throwable findThrowable(Throwable error, Class<? extends Throwable> type) {
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return cause;
			}
		}
		return null;
	}

	/** Peels the wrappers of asynchronous completion off the error. */
	public static Throwable findLoggableException(Throwable error) {
		while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) {
			error = error.getCause();
		}
		return error;
	}
}
