/*
 * A password field whose document rejects any insert that would go past maxLength. In locked mode
 * it also discards every key event before the field handles it. Text inserted into the document
 * directly still goes in.
 */
package com.belnovia.jw;

import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Password field for PINs with a maximum length. In locked mode typed keys are ignored, so only
 * the on-screen keypad fills it.
 */
public class PINField extends JPasswordField
{
    private int maxLength = Integer.MAX_VALUE;
    private boolean lockedMode = false;

    public PINField()
    {
        setDocument(new PINDocument());
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setLockedMode(boolean lockedMode)
    {
        this.lockedMode = lockedMode;
    }

    protected void processKeyEvent(KeyEvent e)
    {
        if (lockedMode)
        {
            // The event is consumed and the method returns, so no key, delete included, reaches
            // the field.
            e.consume();
            return;
        }
        super.processKeyEvent(e);
    }

    class PINDocument extends PlainDocument
    {
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            // Any characters are allowed, not only digits. For example, with maxLength 4 and three
            // characters present, one more fits but a two-character paste is dropped whole.
            if (str == null || getLength() + str.length() > maxLength)
                return;
            super.insertString(offs, str, a);
        }
    }
}
