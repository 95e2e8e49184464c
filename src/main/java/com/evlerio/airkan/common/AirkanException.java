/*
 * A checked exception for this protocol layer, built either from a message or by wrapping another
 * exception as its cause.
 */
package com.evlerio.airkan.common;

public class AirkanException extends Exception
{
    private static final long   serialVersionUID = 8354105813077069108L;

    public AirkanException(String s)
    {
        super(s);
    }

    public AirkanException(Exception e)
    {
        super(e);
    }
}
