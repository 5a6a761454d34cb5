package ch.dunes.util;

/**
 * Stand-in for the workflow server's internal user token: the identity that a
 * session is opened under. It carries nothing here.
 */
public class InternalUserToken {
}
