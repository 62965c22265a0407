/*
 * Stack of line IDs in which pushing an ID already present moves it to the top, e.g. [1, 2] push 1
 * gives [2, 1].
 */
package com.lanralin.instavoip.android.softphone.utils;

import java.util.Stack;

public class CallStack extends Stack<Integer> {
    private static final long serialVersionUID = -5586503311870596411L;
    
    @Override
    public Integer push(Integer object) {
        removeElement(object);
        return super.push(object);
    }
}
