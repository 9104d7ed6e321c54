package com.belvabex.jtzmanager2024.model;

/**
 * A picked image as the page sees it: its id and the picked file's name.
 */
public class SimpleImageName {
    int id;
    String name;

    public SimpleImageName(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
