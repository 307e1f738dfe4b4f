package util;

/*
 *  Receives status and error messages.
 */
public interface Reporter {
	/**
	 * Callers pass status and error text through this one method.
	 */
	public void PostMessage(String msg);
}
