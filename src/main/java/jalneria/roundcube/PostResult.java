/*
 * Result of a count fetch: a count of zero or more is a mail count, and -100 or below is an error
 * reported together with message.
 */
package jalneria.roundcube;

class PostResult {
	int count;
	String message;
}
