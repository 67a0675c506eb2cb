/*
 * Stand-in for JSR-135's javax.microedition.media.PlayerListener: MicroEmulator's copy lacks the
 * STOPPED_AT_TIME event that SoundManager reads. Only the members the game uses.
 */
package javax.microedition.media;

public interface PlayerListener
{
	public static final String STOPPED = "stopped";

	public static final String END_OF_MEDIA = "endOfMedia";

	public static final String STOPPED_AT_TIME = "stoppedAtTime";

	public void playerUpdate( Player player, String event, Object eventData );
}
