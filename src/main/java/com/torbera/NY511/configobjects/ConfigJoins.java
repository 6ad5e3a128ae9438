package com.torbera.NY511.configobjects;

public class ConfigJoins {

	private String tableToJoin;
	private String columnToJoin;
	private String joinType;

	public ConfigJoins(String type, String tableToJoin, String columnName) {
		this.tableToJoin = tableToJoin;
		this.columnToJoin = columnName;

		// The type is kept only when it is "INNER JOIN" in any case. Any other type leaves
		// joinType null, so isValid() is false and the join is skipped.
		if (type != null && type.compareToIgnoreCase("INNER JOIN") == 0) {
			this.joinType = type;
		}
	}

	/**
	 * Indicates if the join is valid, it must have a join type, and only
	 * "INNER JOIN" is accepted as type.
	 *
	 * @return Boolean The state of the data, it must be valid.
	 */
	public boolean isValid() {
		boolean valid = true;

		if (this.joinType == null || this.joinType.length() <= 0) {
			valid = false;
		}

		return valid;
	}

	public String getJoinType() {
		return this.joinType;
	}

	public String getTableToJoin() {
		return this.tableToJoin;
	}

	public String getColumnToJoin() {
		return this.columnToJoin;
	}
}
