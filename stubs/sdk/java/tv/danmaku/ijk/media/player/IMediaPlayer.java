// Stand-in for the ijkplayer IMediaPlayer interface (plain stand-in, not the library): the handle the
// Pili VideoView stand-in passes to its listeners, and the listener interfaces the video screens set.
// Info and error codes are the framework MediaPlayer's (701/702 buffering start/end, 3 rendering start).
package tv.danmaku.ijk.media.player;

/**
 * Unlike ijkplayer's IMediaPlayer, this stub declares no player methods such as start or pause.
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
