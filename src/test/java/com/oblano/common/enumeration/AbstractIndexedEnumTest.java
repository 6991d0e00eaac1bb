/*
 * Checks that AbstractIndexedEnum numbers its constants from zero, in the order their constructors
 * run, using a nested subclass.
 */
package com.oblano.common.enumeration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AbstractIndexedEnumTest
{
    static final class Colour extends AbstractIndexedEnum
    {
        static final Colour RED = new Colour("RED");
        static final Colour GREEN = new Colour("GREEN");
        static final Colour BLUE = new Colour("BLUE");

        private Colour(String i_name)
        {
            super(i_name);
        }
    }

    @Test
    public void constantsAreIndexedInTheOrderTheyAreCreated()
    {
        // Static initializers run top to bottom, so creation order is declaration order.
        assertEquals(0, Colour.RED.getIndex());
        assertEquals(1, Colour.GREEN.getIndex());
        assertEquals(2, Colour.BLUE.getIndex());
    }
}
