package ch.dunes.model;

/**
 * Stand-in for the workflow server's log factory session interface, with the
 * one call that the purge uses.
 */
public interface ILogFactory {

	void purgeLogEventsByDistinctOriginatorId() throws Exception;
}
