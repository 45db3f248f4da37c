/*
 * Because onCheckIsTextEditor returns true, the input method can attach to this view.
 * onCreateInputConnection then asks for plain text with no suggestions, a Done action and no
 * fullscreen extract editor. It returns a new KeyboardInputConnection bound to this view each time
 * the IME connects.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The game's surface. It is also the text editor the soft keyboard types into: the IME talks to
 * a KeyboardInputConnection, which passes the input on to native code.
 */
public class IsisSurfaceView extends SurfaceView
{
	public IsisSurfaceView(Context context)
	{
		super(context);
	}

	public IsisSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// A text class, not TYPE_NULL, so the IME sends text and deletes through the connection.
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		// NO_EXTRACT_UI stops the IME from covering the game with a fullscreen edit box, which it
		// can do in landscape.
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new KeyboardInputConnection(this);
	}
}
