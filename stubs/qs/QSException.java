/*
 * Stand-in for the QSopt linear-programming library's Java interface (qs.QSException), which no
 * package registry serves: the error its Problem methods throw.
 */
package qs;

public class QSException extends Exception
{
    public QSException(String message)
    {
        super(message);
    }
}
