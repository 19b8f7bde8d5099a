/*
 * Stand-in for the maker's ServiceException (see README, stubs/): only the members this project calls.
 */
package com.techrx.model.service;

public class ServiceException extends Exception
{
    private final int code;

    public ServiceException(int code, String message)
    {
        this(code, message, null);
    }

    public ServiceException(int code, String message, Throwable cause)
    {
        super(message, cause);
        this.code = code;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + " [" + code + "]: " + getMessage();
    }
}
