/*
 * Loads one choice list's choices from configuration when constructed, then exposes them through
 * size, iteration and the backing collection.
 */
package com.torbera.NY511.configobjects;

import java.util.Iterator;

/**
 * This class defines/represents a list of choices in the application.
 * 
 * 
 */
public class ChoiceList
{
    private ArrayConfigCollection<Choice> choices;

    public ChoiceList(int choicelistID)
    {
        // Sorting by ChoiceListID, then ChoiceOrder, yields choices in their configured order.
        final String orderBy = "ChoiceListID,ChoiceOrder";
        choices = new ArrayConfigCollection<Choice>(choicelistID,
                                                    "ChoiceListID",
                                                    Choice.class,
                                                    orderBy);
        try
        {
            // A BadConfigException here is only printed, so bad configuration data does not make
            // construction throw.
            choices.populate();
        }
        catch (BadConfigException be)
        {
            be.printStackTrace();
        }
    }

    public ArrayConfigCollection<Choice> getChoices()
    {
        return choices;
    }

    public int size()
    {
        return choices.size();
    }

    public Iterator<Choice> iterator()
    {
        return choices.iterator();
    }

}
