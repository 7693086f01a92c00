/*
 * A JTextField whose document drops any insert that is not all digits or that would go past the
 * maximum length. Pasted text is therefore taken whole or not at all.
 */
package com.belnovia.jw;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that takes digits only, up to a maximum length.
 */
public class NumericField extends JTextField
{
    private int maxLength = Integer.MAX_VALUE;

    public NumericField()
    {
        setDocument(new NumericDocument());
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    class NumericDocument extends PlainDocument
    {
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            // For example, with maxLength 6 and four digits typed, "12" is accepted and "123" is
            // dropped whole. Lowering maxLength later does not shorten text already there.
            if (str == null || !str.matches("[0-9]*") || getLength() + str.length() > maxLength)
                return;
            super.insertString(offs, str, a);
        }
    }
}
