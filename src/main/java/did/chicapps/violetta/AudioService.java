/*
 * Keeps the latest playlist that PlaylistManager hands over after a load or an expansion; each
 * callback replaces the field, so the last call wins.
 */
package did.chicapps.violetta;

/**
 * Stand-in for the app's audio player, which is not part of this code: it keeps the playlist
 * that the playlist manager hands it, for the player to use.
 */
public class AudioService {
    /**
     * volatile because PlaylistManager writes it on its worker thread while other threads may read
     * it.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
