package ua.pp.formatbce.smsfilter.model.db;

/**
 * Validator whose stored data is loaded on init.
 */
interface IDBValidator {
	/**
	 * Fills the record's stored data after it is loaded from the database.
	 */
	void init();
}
