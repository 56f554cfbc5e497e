/*
 * An EditText for password entry that keeps the typed characters in a private 256-char buffer and
 * shows only bullet characters in the field. A text watcher copies each appended character into
 * the buffer and replaces it on screen with a bullet. The cursor is pinned to the end, so edits
 * only happen there. getPassword hands out a copy of the buffered characters, and clearPassword
 * overwrites the field and the buffer with zero chars, checks both and resets the count.
 */
package com.garrobex.ema.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garrobex.emalib.util.SecureCharValue;

import java.util.Arrays;

@SuppressLint("AppCompatCustomView")
public class PasswordEditText extends EditText
{
    /**
     * Its size matches the LengthFilter below, so any index under the field's length fits in the
     * buffer.
     */
    private final char[] passwordChars = new char[256];
    /**
     * Field length after the last watcher pass; the buffer's valid characters are the ones below
     * this index.
     */
    private int charCount;

    public PasswordEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupPasswordInput();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupPasswordInput();
    }

    private void setupPasswordInput()
    {
        addTextChangedListener(new TextWatcher()
        {
            // False only while the watcher's own bullet replacement runs, so that nested callback
            // is skipped and only sets the flag back to true.
            private boolean pending = true;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (pending)
                {
                    // Growth means new characters at the end. For example, with charCount 3,
                    // typing 'x' gives length 4: buffer slot 3 takes 'x', position 3 becomes one
                    // bullet, and charCount becomes 4.
                    if (s.length() > charCount)
                    {
                        for (int i = charCount; i < s.length(); i++)
                        {
                            passwordChars[i] = s.charAt(i);
                        }
                        pending = false;
                        char[] chars = new char[s.length() - charCount];
                        Arrays.fill(chars, '\u2022');
                        s.replace(charCount, s.length(), new String(chars));
                    }
                    else if (s.length() == charCount)
                    {
                        // Same length with a non-bullet last char means that char was swapped in
                        // place, so the buffer takes it. Shorter text needs no copy, since the
                        // smaller charCount alone trims what getPassword returns.
                        if (charCount > 0 && s.charAt(charCount - 1) != '\u2022')
                        {
                            passwordChars[charCount - 1] = s.charAt(charCount - 1);
                        }
                    }
                    charCount = s.length();
                }
                else
                {
                    pending = true;
                }
            }
        });
        setSingleLine(true);
        setLongClickable(false);
        setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(256)});
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public SecureCharValue getPassword()
    {
        return new SecureCharValue(Arrays.copyOf(passwordChars, charCount));
    }

    public void clearPassword()
    {
        final Editable editable = getText();
        // Overwriting with NUL characters runs the watcher, which stores a NUL in the last buffer
        // slot before the whole buffer is zeroed on the next line.
        editable.replace(0, editable.length(), new String(new char[editable.length()]));
        Arrays.fill(passwordChars, 0, passwordChars.length, (char) 0);
        final int passwordUsedSize = editable.length();
        final char[] passwordUsed = new char[passwordUsedSize];
        editable.getChars(0, editable.length(), passwordUsed, 0);
        editable.clear();

        // Verify the passwords are completely clear of sensitive data
        for (int i = 0; i < passwordUsedSize; i++)
        {
            // passwordUsed is read back after the NUL overwrite, so a nonzero char there or in the
            // zeroed buffer means the wipe did not take, and the method throws.
            if (passwordUsed[i] != 0 || passwordChars[i] != 0)
            {
                throw new IllegalStateException("Password value is not destroyed");
            }
        }
        if (getText().toString().length() > 0)
        {
            throw new IllegalStateException("Password value is not destroyed");
        }

        charCount = 0;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        // Forcing every selection to the end keeps all edits at the tail, which the watcher's
        // index arithmetic depends on.
        setSelection(length());
    }
}
