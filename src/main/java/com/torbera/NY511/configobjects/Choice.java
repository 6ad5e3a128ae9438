package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.configobjects.annotations.Field;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

/**
 * Application configuration represents a choice for a list of possible values/selections.
 * <p> Unique identifier for this type of Configuration is: ChoiceListID.
 *
 */
@ConfigSection(name = "ChoiceListConfig",
        primaryKey = "ChoiceListID")
public class Choice extends ConfigBase
{

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 2567510068434614038L;

    private static final String choiceListIDName = "ChoiceListID";
    private static final String choiceValueName = "ChoiceValue";
    private static final String displayNameName = "DisplayName";
    private static final String choiceOrderName = "ChoiceOrder";
    private static final String resourceIDName = "ResourceID";
    private static final String childChoiceListIDName = "ChildChoiceListID";

    private String choiceValue;
    private String displayName;
    private int choiceOrder;
    private int resourceID;
    private int childChoiceListID;

    /**
     * Instantiates a new Choice.
     * <p>
     * @param choicelistID the choicelist_id
     *
     * @see ConfigBase#ConfigBase(int)
     */
    public Choice(int choicelistID)
    {
        super(choicelistID);
    }

    /**
     * Gets the value of the choice.
     *
     * @return the choice value
     */

    public String getChoiceValue()
    {
        return choiceValue;
    }

    /**
     * Sets the value of the choice.
     * <p>
     *
     * @param choice_value the new choice value
     */

    @Field(name = Choice.choiceValueName,
            type = "String")
    public void setChoiceValue(String choice_value)
    {
        this.choiceValue = choice_value;
    }

    /**
     * Gets the display (screen) name of the choice.
     *
     * @return the display name
     */

    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Sets the display (screen) name of the choice.
     *
     * @param display_name the new display name
     */

    @Field(name = Choice.displayNameName,
            type = "String")
    public void setDisplayName(String display_name)
    {
        this.displayName = display_name;
    }

    /**
     * Gets the order to display the choice.
     *
     * @return the choice order
     */

    public int getChoiceOrder()
    {
        return choiceOrder;
    }

    /**
     * Sets the order to display the choice.
     *
     * @param choice_order the new choice order
     */

    public void setChoiceOrder(int choice_order)
    {
        this.choiceOrder = choice_order;
    }

    /**
     * Sets the display resourceID of the choice.
     *
     * @param resourceID the new resourceID
    */
    public void setResourceID(int resourceID)
    {
        this.resourceID = resourceID;
    }

    /**
     * gets the display resourceID of the choice.
     *
     * @return the resourterID
     */
    public int getResourceID()
    {
        return resourceID;
    }

    /**
     * Gets the optional child Choice List ID (for Cascading UI).
     *
     * @return the choice list ID
     */

    public int getChildChoiceListID()
    {
        return childChoiceListID;
    }

    /**
     * Sets the optional child Choice List ID (for Cascading UI).
     *
     * @param child_choice_list_id the new choice list ID
     */

    @Field(name = Choice.childChoiceListIDName,
            type = "String")
    public void setChildChoiceListID(String child_choice_list_id)
    {
        this.childChoiceListID = this.getInt(child_choice_list_id);
    }

    /**
     * Populates the ChoiceConfig configuration obect with fields from the Config DB.
     * <p>
     *
     * @param configCursor Configuration database record for ChoiceConfig.
     * @throws BadConfigException if cursor has fewer than 3 columns
     *
     * @see ConfigBase#populate(Cursor)
     */
    @Override
    public void populate(Cursor configCursor) throws BadConfigException
    {

        // The guard needs only 3 columns, but five columns are read below by name.
        if (configCursor.getColumnCount() < 3)
        {
            PyxisLog.e("Pyxis", "Bad config trying to populate the Choice Config");
            throw new BadConfigException("Choice with fewer than 3 columns");
        }
        else
        {
            this.setChoiceValue(Utilities.getColumnStringValue(configCursor, Choice.choiceValueName));
            this.setDisplayName(Utilities.getColumnStringValue(configCursor, Choice.displayNameName));
            this.setChoiceOrder(Utilities.getColumnIntValue(configCursor, Choice.choiceOrderName));
            this.setResourceID(Utilities.getColumnIntValue(configCursor, Choice.resourceIDName));
            this.setChildChoiceListID(Utilities.getColumnStringValue(configCursor, Choice.childChoiceListIDName));
        }

    }

}
