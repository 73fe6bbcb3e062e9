/*
 * Host platform stand-in: how serious a validator message is; an Error drops the bill from the
 * operation, a Warning does not.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
