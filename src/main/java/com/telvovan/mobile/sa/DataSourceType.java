package com.telvovan.mobile.sa;

/**
 * The sources the app can connect to. The name is what the preferences list shows and stores.
 */
public enum DataSourceType {
	MATCHSTIQ("Matchstiq"),
	SIDEKIQ("Sidekiq"),
	SRFS("SRFS"),
	TEST_DATA_GSM("test data GSM"),
	TEST_DATA_TONE("test data tone"),
	MIC("mic"),
	FMCGU("FMCGU"),
	FMCGU_SERVER("FMCGU server"),
	TEST_SIMULATOR("test simulator");

	private final String name;

	private DataSourceType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The type whose name is the given text, or null for null or an unknown name.
	 */
	public static DataSourceType fromName(String name) {
		for (DataSourceType t : values()) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		return null;
	}
}
