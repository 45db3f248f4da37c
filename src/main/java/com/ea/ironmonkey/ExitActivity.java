/*
 * exitApplication can be called from any Context. It starts ExitActivity, and the activity's
 * onCreate ends the task straight away, so the app closes without drawing a screen.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the game's task: started into that task with CLEAR_TASK, it finishes every activity of
 * the task, then removes the task itself.
 */
public class ExitActivity extends Activity
{
	public static void exitApplication(Context context)
	{
		Intent intent = new Intent(context, ExitActivity.class);
		// CLEAR_TASK works only together with NEW_TASK. The two flags drop every activity already
		// in the task before ExitActivity starts, and the other two flags keep the brief exit from
		// animating or showing in recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No layout is ever set; finishAndRemoveTask ends this last activity and removes the task
		// as well.
		finishAndRemoveTask();
	}
}
