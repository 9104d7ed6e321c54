package com.belvabex.jtzmanager2024.model;

/**
 * The page's answer for a bridge call that only succeeds or fails.
 */
public class BaseResult {
    boolean status;

    public BaseResult(boolean status) {
        this.status = status;
    }
}
