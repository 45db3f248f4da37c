/*
 * Tracks music audio focus for the game, and whether other apps' music is playing, through one
 * shared instance that the static entry points reach via GetInstance. onCreate fetches the
 * AudioManager and, on API 26 and later, builds a focus request with this object as its listener.
 * After that, window focus changes request focus when gained and abandon it when lost. Focus
 * grants, denials and system focus callbacks all update m_UserMusicPlaying, which
 * isUserMusicPlaying and stopUserMusic read.
 */
package com.ea.ironmonkey.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;

public class AudioComponent
    extends GameComponent
    implements AudioManager.OnAudioFocusChangeListener
{
    // GameComponent overrides.
    @Override
    public void onCreate( Activity activity, Bundle savedInstanceState )
    {
        Log.v( TAG, "AudioComponent::onCreate" );

        m_activity = activity;
        // Kept in a static field so the static buffer-size and sample-rate queries can use it;
        // those queries need onCreate to have run first.
        m_AudioManager = (AudioManager)m_activity.getSystemService( Context.AUDIO_SERVICE );
        m_UserMusicPlaying = m_AudioManager.isMusicActive();
        // From API 26, focus is requested and abandoned through this AudioFocusRequest; older
        // releases use the listener-based calls in requestAudioFocus and abandonAudioFocus.
        if( GameActivity.isAtLeastAPI( Build.VERSION_CODES.O ) )
        {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            Log.v( TAG, "AudioComponent::attributes = " + attributes );

            m_FocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes( attributes )
                .setOnAudioFocusChangeListener( this )
                .build();
            Log.v( TAG, "AudioComponent::m_FocusRequest = " + m_FocusRequest );
        }

        // try to take focus right away unless the user is already playing music
        refreshAudioFocus(true);
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        Log.v( TAG, "AudioComponent::onWindowFocusChanged hasFocus = " + hasFocus );
        AudioComponent audioComponent = AudioComponent.GetInstance();
        // Acts on the shared instance returned by GetInstance, the same one the static methods
        // read.
        audioComponent.refreshAudioFocus( hasFocus );
    }

    // AudioComponent methods
    public static AudioComponent GetInstance()
    {
        if (s_instance == null) {
            s_instance = new AudioComponent();
        }
        return s_instance;
    }

    public void refreshAudioFocus( boolean hasFocus )
    {
        Log.v( TAG, "AudioComponent::refreshAudioFocus takeFocus = " + hasFocus );
        
        // Gaining window focus requests audio focus only if none is held and isMusicActive reports
        // nothing playing; losing window focus abandons focus only if it is held.
        if (hasFocus)
        {
            // only request focus if we don't hold it yet and no user music is playing
            if (!m_FocusRequested)
            {
                m_UserMusicPlaying = m_AudioManager.isMusicActive();
                if (!m_UserMusicPlaying)
                {
                    Log.v(TAG, "AudioComponent::refreshAudioFocus - requesting music focus as no user music is playing");
                    requestAudioFocus();
                }
            }
        }
        else
        {
            // release focus we are holding
            if( m_FocusRequested )
            {
                abandonAudioFocus();
            }
        }
    }

    public static boolean isUserMusicPlaying()
    {
        final AudioComponent audioComponent = AudioComponent.GetInstance();
        // Refreshing first may request focus as a side effect, so the returned flag then reflects
        // whether that request was granted or denied.
        audioComponent.refreshAudioFocus( true );

        boolean isMusicPlaying = audioComponent.m_UserMusicPlaying;
        Log.v( TAG, "AudioComponent::isUserMusicPlaying() = " + isMusicPlaying);

        return isMusicPlaying;
    }

    public static void stopUserMusic()
    {
        Log.v( TAG, "AudioComponent::stopUserMusic" );
        final AudioComponent audioComponent = AudioComponent.GetInstance();
        // Taking music focus is what asks the other player to pause; nothing is done when no user
        // music is known to be playing.
        if (!audioComponent.m_UserMusicPlaying) {
            return;
        }

        audioComponent.requestAudioFocus();
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public static int getAudioFramesPerBuffer()
    {
        int value = -1;
        
        // Below API 17 the property is not queried and -1 is returned.
        if( GameActivity.isAtLeastAPI( Build.VERSION_CODES.JELLY_BEAN_MR1 ) )
        {
            AudioComponent.GetInstance();
            // getProperty returns the value as a decimal string, e.g. "256", which is parsed here
            // into an int.
            value = Integer.parseInt(m_AudioManager.getProperty( AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER ));
        }
        return value;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public static int getAudioSampleRate()
    {
        int value = -1;
        
        if( GameActivity.isAtLeastAPI( Build.VERSION_CODES.JELLY_BEAN_MR1 ) )
        {
            AudioComponent.GetInstance();
            value = Integer.parseInt(m_AudioManager.getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE ));
        }
        return value;
    }

    // OnAudioFocusChangeListener
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        Log.v( TAG, "AudioComponent::onAudioFocusChange - " + focusChange);

        // Focus gains mean no other music is competing; every kind of loss, including duckable
        // ones, counts as user music playing. Any other code leaves the flag unchanged.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                m_UserMusicPlaying = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                m_UserMusicPlaying = true;
                break;
        }
    }

    // private methods
    private AudioComponent()
    {
    }

    private void abandonAudioFocus()
    {
        Log.v(TAG, "AudioComponent::abandonAudioFocus");
        int result;
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.O))
        {
            result = m_AudioManager.abandonAudioFocusRequest(m_FocusRequest);
        }
        else
        {
            result = m_AudioManager.abandonAudioFocus(this);
        }

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.v(TAG, "AudioComponent::abandonAudioFocus - granted");
            // The held-focus flag clears only when the system grants the abandon, so after a
            // failed abandon the next window focus loss tries again.
            m_FocusRequested = false;
        }
        else
        {
            Log.e(TAG, "AudioComponent::abandonAudioFocus - unable to abandon music focus!");
        }
    }

    private void requestAudioFocus()
    {
        // Set before the result is known, so a denied request still counts as held, and
        // refreshAudioFocus will not request again until an abandon succeeds.
        m_FocusRequested = true;
        Log.v(TAG, "AudioComponent::requestAudioFocus");
        int result;
        if (GameActivity.isAtLeastAPI(Build.VERSION_CODES.O))
        {
            result = m_AudioManager.requestAudioFocus(m_FocusRequest);
        }
        else
        {
            result = m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.v(TAG, "AudioComponent::requestAudioFocus - granted");
            m_UserMusicPlaying = false;
        }
        else
        {
            Log.e(TAG, "AudioComponent::requestAudioFocus - unable to get music focus!");
            // A denied request is read as another app keeping the music stream.
            m_UserMusicPlaying = true;
        }
    }

    private static final String TAG = "osiris-android-audio";
    private Activity     m_activity = null;
    private boolean      m_UserMusicPlaying = false;
    // Indicates that we're actively holding music focus. Toggled off and on during focus changed messages
    private boolean      m_FocusRequested = false;
    private AudioFocusRequest m_FocusRequest = null;
    private static AudioManager   m_AudioManager = null;
    private static AudioComponent s_instance = null;
}
