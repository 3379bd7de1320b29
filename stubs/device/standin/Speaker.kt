// Stand-in for the phone's media playback: Robolectric's MediaPlayer plays only the sources that are
// declared to it, where a phone plays any sound it is given. Each source is taken as a one-second
// sound, and the players made are kept, so that what was played can be seen.
package standin

import android.media.MediaPlayer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowMediaPlayer

object Speaker {
    val players = CopyOnWriteArrayList<MediaPlayer>()

    fun declare() {
        players.clear()
        // Every source counts as one second long, where a real MediaPlayer takes the duration from
        // the media itself.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }
}
