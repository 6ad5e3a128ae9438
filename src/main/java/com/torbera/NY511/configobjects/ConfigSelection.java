package com.torbera.NY511.configobjects;

/**
 * One condition of a collection's WHERE clause. The value is always bound as a ? argument and is
 * never put into the SQL text.
 */
public class ConfigSelection
{
    private String conditional;
    private String column;
    private String operator;
    private String value;

    /**
     *
     * @param conditional
     *      the conditional to join the possible previous clause conditions. Can be AND or OR.
     * @param column
     *      the column name to evaluate on sqlite database.
     * @param operator
     *      the operator to evaluate in the case a column has a specific value. only = is accepted.
     * @param value
     *      the value of the column to evaluate.
     */
    public ConfigSelection (String conditional, String column, String operator, String value)
    {
        this.column = column;
        this.value = value;

        // conditional must not be null, or compareToIgnoreCase throws. Values other than AND or OR
        // leave it null, so the selection is invalid.
        if (conditional.compareToIgnoreCase("AND") == 0  || conditional.compareToIgnoreCase("OR") == 0)
        {
            this.conditional = conditional;
        }

        // operator must not be null. Anything but "=" leaves it null and the selection invalid.
        if (operator.compareToIgnoreCase("=") == 0 || operator.compareToIgnoreCase("=") == 0)
        {
            this.operator = operator;
        }
    }

    public String getConditional()
    {
        return this.conditional;
    }

    public String getColumn()
    {
        return this.column;
    }

    public String getOperator()
    {
        return this.operator;
    }

    public String getValue()
    {
        return this.value;
    }


    /**
     * Indicates if the selection is valid, must contain a conditional and an operator.
     *
     * @return Boolean the state of the data, it must be valid.
     */
    public boolean isValid()
    {
        boolean valid = true;

        if (this.conditional == null || this.conditional.length() <= 0 ||
                this.operator == null || this.operator.length() <= 0)
        {
            valid = false;
        }

        return valid;
    }
}
