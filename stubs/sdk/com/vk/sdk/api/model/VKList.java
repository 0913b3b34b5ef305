/*
 * Stand-in for the VK SDK's VKList: the parsed items of an answer.
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {
    public int getCount() {
        return size();
    }
}
