// Plain stand-in for the entry class of the IJK player plugin (a split module whose native decoder
// is served by no registry and is not rebuilt). The split-install stand-in installs the module once
// this class is in the build, and the second engine (IjkVideoView) plays through it: it is Android's
// MediaPlayer, which reports prepared and playing as that one does.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

public class IjkMediaPlayer extends MediaPlayer {
}
