package io.fennemex.oversea.datacoll.data;

/**
 * One queued log: its caller-supplied key, its time and its plain text.
 */
public class LogTo {
    public long key;
    public long time;
    public String log;
}
