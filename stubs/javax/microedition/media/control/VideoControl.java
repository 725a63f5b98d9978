// Compile-only stand-in for the JSR-135 (Mobile Media API) VideoControl, which no registry serves.
// The phone supplies the real one; this file is not packed into the MIDlet jar.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl
{
	byte[] getSnapshot(String imageType) throws MediaException;
}
