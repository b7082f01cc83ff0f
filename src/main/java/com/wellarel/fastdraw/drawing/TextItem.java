package com.wellarel.fastdraw.drawing;

import java.io.Serializable;

/**
 * A named item a play belongs to: its team, series or category.
 */
public class TextItem
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and never changed.
     */
    private final String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
