package com.belvabex.jtzmanager2024.model;

import java.util.List;

/**
 * The page's answer for a pick: whether anything was picked, and the picked images.
 */
public class SimpleImageResult {
    boolean processed;
    List<SimpleImageName> results;

    public SimpleImageResult(boolean processed, List<SimpleImageName> results) {
        this.processed = processed;
        this.results = results;
    }
}
