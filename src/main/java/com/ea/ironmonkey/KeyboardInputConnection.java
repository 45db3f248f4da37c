package com.ea.ironmonkey;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

// Forwards keyboard input from the IME to the native text input handlers
public class KeyboardInputConnection
    extends BaseInputConnection
{
    private View m_View  = null;
    
    public KeyboardInputConnection(View targetView)
    {
        // Passing true makes the base class treat this as a full editor, so its edits go through
        // the Editable returned by getEditable().
        super(targetView, true);
        this.m_View = targetView;
    }
    
    
    /*
     * There is no real text being edited here. The Editable always holds a single placeholder
     * character so that the IME has something to delete and keeps sending input events.
     */
    
    private static CharSequence ONE_UNPROCESSED_CHARACTER = "/";
    Editable myEditable = null;
    // Editable that drops any cached text on each change, keeping either the new text or the
    // placeholder character.
    private class EditableAccomodatingLatinIMETypeNullIssues
        extends SpannableStringBuilder
    {
        EditableAccomodatingLatinIMETypeNullIssues(CharSequence source)
        {
            super(source);
        }
        
        /**
         * Every insert replaces the whole buffer with only the inserted text, and every delete
         * leaves just the placeholder. Typing "a" over "/" gives "a", not "/a". Zero-length edits
         * pass through unchanged.
         */
        public SpannableStringBuilder replace(int st, int en, CharSequence source, int start, int end)
        {
            if( end > start )
            {
                // text inserted: keep only the new text
                super.replace(0, length(), "", 0, 0);
                return super.replace(0, 0, source, start, end);
            }
            else if( en > st )
            {
                // text deleted: restore the placeholder character
                super.replace(0, length(), "", 0, 0);
                return super.replace(0, 0, KeyboardInputConnection.ONE_UNPROCESSED_CHARACTER, 0, 1);
            }
            else
            {
                return super.replace(st, en, source, start, end);
            }
        }
    }
    @Override
    public Editable getEditable()
    {
        if( myEditable == null )
        {
            myEditable = new EditableAccomodatingLatinIMETypeNullIssues(
                KeyboardInputConnection.ONE_UNPROCESSED_CHARACTER);
            // The cursor goes after the placeholder so that a backspace always has one character
            // before it to delete.
            Selection.setSelection(myEditable, 1);
        }
        else if( myEditable.length() == 0 )
        {
            // If the buffer was emptied, the placeholder is restored so the IME keeps sending
            // deletes.
            myEditable.append(KeyboardInputConnection.ONE_UNPROCESSED_CHARACTER);
            Selection.setSelection(myEditable, 1);
        }
        return myEditable;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength)
    {
        String message = "deleteSurroundingText(" + beforeLength + ", " + afterLength + ")";
        Log.v(TAG, message);

        // Only a one-character delete before the cursor counts as a backspace. Native code gets
        // "\b" before the key events are sent, so it receives it even if they fail. Calling
        // super.sendKeyEvent skips the override below, so no second "\b" is sent.
        if((beforeLength == 1) && (afterLength == 0))
        {
            // This could be a backspace event.
            nativeOnTextInput( "\b" );
            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }

        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        String message = "commitText(" + text.toString() + ")";
        Log.v(TAG, message);

        // Native code gets the text before the base class commits it into the collapsing Editable.
        nativeOnTextInput(text.toString());
        return super.commitText(text, newCursorPosition);
    }
    
    @Override
    public boolean performEditorAction(int actionCode)
    {
        Log.v(TAG, "performEditorAction(" + actionCode + ")");
        // Any editor action code dismisses text input, and the action is always reported as
        // handled.
        nativeOnTextDismiss();
        return true;
    }
    
    // Key down events are passed on to the activity. On key up, delete is sent as a backspace
    // and any unicode character is sent as text before the activity gets the event.
    @SuppressWarnings("deprecation")
    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        if( event.getAction() == KeyEvent.ACTION_DOWN )
        {
            if( m_View != null && m_View.getContext() != null
                && m_View.getContext() instanceof Activity )
            {
                Activity activity = (Activity)m_View.getContext();
                activity.onKeyDown(keyCode, event);
            }
        }
        else if( event.getAction() == KeyEvent.ACTION_UP )
        {
            String text = "";
            // A delete key-up is sent to native code as "\b" but is not passed to the activity's
            // onKeyUp.
            if( keyCode == KeyEvent.KEYCODE_DEL )
            {
                nativeOnTextInput( "\b" );
            }
            else
            {
                int ucode = event.getUnicodeChar();
                char uchar = (char)ucode;
                // A value of 0 means the key has no character, so no text is sent.
                if( uchar != 0 )
                {
                    text += uchar;
                    nativeOnTextInput( text );
                }
                if( m_View != null && m_View.getContext() != null
                    && m_View.getContext() instanceof Activity )
                {
                    Activity activity = (Activity)m_View.getContext();
                    activity.onKeyUp(keyCode, event);
                }
            }
        }
        // Every event is reported as handled, whatever its action.
        return true;
    }
    
    public native void nativeOnTextInput(final String text);
    public native void nativeOnTextDismiss();
    private static final String TAG = "osiris-android-textinput";
}
