/*
 * Assigns each accessibility node a sequential id from a static counter and stores its description
 * and screen rectangle for the getters to return.
 */
package com.ea.ironmonkey;

import android.graphics.Rect;
import android.view.View;

public class OsirisAccessibilityInfo {
    protected Rect      m_Frame;
    protected int       m_NodeId;
    protected String    m_ContentDesc;

    protected static int    s_NodeCount = 0;
    
    private static final String TAG = "osiris-android";


    public int GetNodeID()
    {
        return m_NodeId;
    }
    
    public OsirisAccessibilityInfo( View v )
    {
        // The counter can wrap past Integer.MAX_VALUE; if it yields -1, the next value, 0, is
        // taken instead.
        m_NodeId = s_NodeCount++;
        // never hand out -1 as a node id
        if( m_NodeId == -1 )
        {
            m_NodeId = s_NodeCount++;
        }

        m_Frame = new Rect();
    }
    
    public void UpdateContentDesc( String desc )
    {
        m_ContentDesc = desc;
    }
    
    public void UpdateFrame( int x, int y, int w, int h )
    {
        // Converts a size to edges: (10, 20, 30, 40) gives left 10, top 20, right 40, bottom 60.
        m_Frame.set( x, y, x + w, y + h );
    }

    public String GetContentDesc()
    {
        return m_ContentDesc;
    }

    public Rect GetFrame()
    {
        return m_Frame;
    }
}
