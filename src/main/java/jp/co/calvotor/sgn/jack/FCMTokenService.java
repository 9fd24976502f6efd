/*
 * Declares an empty public class that holds no fields or methods.
 */
package jp.co.calvotor.sgn.jack;

public class FCMTokenService {
}
