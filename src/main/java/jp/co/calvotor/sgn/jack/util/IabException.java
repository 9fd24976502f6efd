/*
 * Carries an IabResult as a checked exception. Every constructor ends in the (IabResult,
 * Exception) one, which uses the result's message as the exception message.
 */
package jp.co.calvotor.sgn.jack.util;

/**
 * エラー処理をまとめた。
 *
 */
public class IabException extends Exception {
	
	/**
	 * Package-private, so classes in this package can read it without calling getResult.
	 */
	IabResult mResult;
	
	public IabException(IabResult r) {
		this(r, null);
	}
	
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	public IabResult getResult() {
		return mResult;
	}
}
