package com.wellarel.commons.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain text document that holds at most a given number of characters; typed or pasted text
 * beyond the limit is dropped.
 */
public class TextLimitDocument
    extends PlainDocument
{
    private final int maxLength;

    public TextLimitDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // A null insert is ignored rather than passed on.
        if (str == null) {
            return;
        }
        // Room before the limit: with a limit of 10 and 8 characters held, pasting "hello" inserts
        // "he".
        int room = maxLength - getLength();
        if (room <= 0) {
            return;
        }
        if (str.length() > room) {
            str = str.substring(0, room);
        }
        super.insertString(offs, str, a);
    }
}
