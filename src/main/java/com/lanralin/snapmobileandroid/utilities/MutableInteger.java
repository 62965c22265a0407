package com.lanralin.snapmobileandroid.utilities;

/**
 * Used to pass integers by reference
 */
public class MutableInteger
{
    /**
     * Lets a callee hand an int back through its argument. The voicemail calls seed -1 and never
     * read it back.
     */
    public MutableInteger(int val) {  value=val; }
    public int value;
}
