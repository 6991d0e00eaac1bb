/*
 * Gives each enum constant a zero-based index equal to its position in declaration order.
 */
package com.oblano.common.enumeration;

import org.apache.commons.lang.enums.Enum;

public abstract class AbstractIndexedEnum extends Enum
{


// Members:

    public final int index;


// Construction:

    public AbstractIndexedEnum(String i_name)
    {
        super(i_name);
        // The superclass constructor has just added this constant to its class's enum list, so
        // size minus one is its position; e.g. the first constant sees size 1 and gets index 0.
        index = getEnumList(getClass()).size() - 1;
    }


// Implementation:

    public final int getIndex()
    {
        return index;
    }
}
