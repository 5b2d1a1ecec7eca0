/* Stand-in for the Facebook login SDK: its error type. */
package com.facebook;

public class FacebookException extends RuntimeException {
}
