// Compile-only stand-in for the JSR-135 (Mobile Media API) GUIControl, which no registry serves.
// The phone supplies the real one; this file is not packed into the MIDlet jar.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control
{
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
