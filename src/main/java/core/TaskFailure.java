/*
 * Unchecked task failure; one constructor can also take over another throwable's stack trace.
 */
package core;

public class TaskFailure extends RuntimeException
{
    public TaskFailure() { super(); }
    public TaskFailure(String message) { super(message); }
    public TaskFailure(String message, StackTraceElement[] stackTrace) { this(message); setStackTrace(stackTrace); }
}
