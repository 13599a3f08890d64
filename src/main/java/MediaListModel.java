/*
 * Builds the top-level library menu. rebuildItems collects the visible groups (search, pending
 * songs, playlists, artists, composers, genres, new tracks and all tracks) into models, and puts a
 * parallel array of display Track rows in super.tracks. The library is filtered through
 * trackFilter into a cached all-tracks holder, and every derived view is computed from that
 * holder. Loading, editing and filtering change the library or the playlists, refresh the cache,
 * recompute the views and then rebuild the rows.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MediaListModel extends ValueItem {
    /**
     * After rebuildItems, models[i] is the group behind display row i of super.tracks;
     * findSourceModel relies on that alignment.
     */
    private ValueItem[] models;
    public ArtistsPlaylist artists;
    public ItemHolder library;
    /**
     * Built lazily by getAllTracks and afterwards updated in place, so views that hold this object
     * see the refreshed track list.
     */
    private ItemHolder allTracksCache;
    public NewTracksPlaylist newTracks;
    /**
     * Kept sorted by lowercase name through sortPlaylists after each load, add or rename.
     */
    private Playlist2[] playlists;
    public PendingDownloadPage songs;
    public AlbumList composers;
    public GenreList genres;
    private SearchGroup searchGroup;
    public HiddenTrackStore trackFilter;
    /**
     * Static, so these display switches are shared by every instance and are read on each rebuild.
     */
    public static String searchText = null;
    public static boolean showAllFirst = false;
    public static boolean showSongs = true;
    public static boolean showComposers = true;
    public static boolean showGenres = true;
    public boolean showArtists;
    public boolean showNewTracks;

    public MediaListModel() {
        super("listlist", false, 5);
        models = new ValueItem[0];
        artists = new ArtistsPlaylist();
        library = new ItemHolder();
        allTracksCache = null;
        newTracks = new NewTracksPlaylist();
        playlists = new Playlist2[0];
        songs = new PendingDownloadPage();
        composers = new AlbumList();
        genres = new GenreList();
        searchGroup = new SearchGroup();
        showArtists = false;
        showNewTracks = false;
        trackFilter = new HiddenTrackStore();

        // With the selection feature off, both lists are shown; otherwise the user's setting wins
        // and the configured value is only its default.
        if (!AppBase.getInstance().config.getBoolean("showArtistAndNewTracksSelection", false)) {
            showArtists = true;
            showNewTracks = true;
            return;
        }

        showArtists = AppBase.getInstance().config.getUserBoolean("showArtistList", AppBase.getInstance().config.getBoolean("showArtistList", false));
        showNewTracks = AppBase.getInstance().config.getUserBoolean("showNewTracksList", AppBase.getInstance().config.getBoolean("showNewTracksList", false));
    }

    public final void rebuildItems() {
        Vector items = new Vector();
        Vector tracks = new Vector();

        // The all-tracks row goes either first or last, never both, depending on showAllFirst.
        if (showAllFirst) {
            addAllItem(items, tracks);
        }

        if (searchText != null && searchText.length() > 0) {
            items.addElement(searchGroup);
            Track track = new Track("", "", "", searchGroup.getText());
            tracks.addElement(track);
            // The rating tags the row kind: 1 all tracks, 12 search, 7 songs, 3 artists, 8
            // composers, 10 genres and 6 new tracks. Playlist rows use PlaylistItem instead.
            track.rating = 12;
        }

        if (showSongs &&
                songs.size2() > 0) {
            items.addElement(songs);
            // The group size is appended in brackets, so a group holding 4 entries shows its text
            // followed by " [4]".
            Track track = new Track("", "", "", songs.getText() + " [" + songs.size2() + "]");
            tracks.addElement(track);
            track.rating = 7;
        }

        // Playlists are listed unconditionally in their sorted order, between songs and artists.
        for (int i = 0; i < playlists.length; i++) {
            items.addElement(playlists[i]);
            tracks.addElement(new PlaylistItem(playlists[i]));
        }

        if (showArtists &&
                artists.size2() > 0) {
            items.addElement(artists);
            Track track = new Track("", "", "", artists.getText() + " [" + artists.size2() + "]");
            tracks.addElement(track);
            track.rating = 3;
        }

        if (showComposers &&
                composers.size2() > 0) {
            items.addElement(composers);
            Track track = new Track("", "", "", composers.getText() + " [" + composers.size2() + "]");
            tracks.addElement(track);
            track.rating = 8;
        }

        if (showGenres &&
                genres.size2() > 0) {
            items.addElement(genres);
            Track track = new Track("", "", "", genres.getText() + " [" + genres.size2() + "]");
            tracks.addElement(track);
            track.rating = 10;
        }

        if (showNewTracks &&
                newTracks.size2() > 0) {
            items.addElement(newTracks);
            Track track = new Track("", "", "", newTracks.getText() + " [" + newTracks.size2() + "]");
            tracks.addElement(track);
            track.rating = 6;
        }

        if (!showAllFirst) {
            addAllItem(items, tracks);
        }

        // Both arrays are replaced together so that their indexes stay aligned.
        models = new ValueItem[items.size()];
        items.copyInto(models);
        Track[] trackArr = new Track[tracks.size()];
        tracks.copyInto(trackArr);
        super.tracks = trackArr;
    }

    private void addAllItem(Vector items, Vector tracks) {
        ItemHolder holder = getAllTracks();
        items.addElement(holder);
        Track track = new Track("", "", "", holder.getText() + " [" + holder.size2() + "]");
        tracks.addElement(track);
        track.rating = 1;
    }

    public final void refresh() {
        // Only genres are recomputed here; the other views keep their last state until
        // refreshViews runs.
        updateGenres();
        rebuildItems();
    }

    public final ValueItem findSourceModel(Track track) {
        Track[] trackArr = super.tracks;
        // Matches by identity, so only the exact row objects from the last rebuild are found and
        // any other track gives null.
        for (int i = 0; i < trackArr.length; i++) {
            if (trackArr[i] == track) {
                return models[i];
            }
        }
        return null;
    }

    public final Playlist2 findPlaylistByName(String name) {
        for (int i = 0; i < playlists.length; i++) {
            // The comparison is exact and case-sensitive, and the first match in sorted order
            // wins.
            if (playlists[i].getText().equals(name)) {
                return playlists[i];
            }
        }
        return null;
    }

    public final Playlist2 findPlaylistByPath(String path) {
        // Leading slashes are stripped from both sides and the rest is compared
        // case-insensitively, so "//Music/a.m3u" finds a playlist whose path is "music/A.m3u".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String lowerPath = path.toLowerCase();

        for (int i = 0; i < playlists.length; i++) {
            String candidate = playlists[i].path;
            while (candidate.startsWith("/")) {
                candidate = candidate.substring(1);
            }
            if (candidate.toLowerCase().equals(lowerPath)) {
                return playlists[i];
            }
        }
        return null;
    }

    /**
     * Merges the full track lists of every group behind the selected rows, keeping each track
     * once. When all rows came from one source, the group class follows the first merged track's
     * rating: 3 artists, 8 albums, 10 genres, anything else a generic list.
     */
    public final ValueItem mergeModels(Track[] tracks) {
        Hashtable table = new Hashtable();
        ValueItem firstSource = null;
        boolean mixed = false;

        for (int i = 0; i < tracks.length; i++) {
            ValueItem source = findSourceModel(tracks[i]);
            if (firstSource == null) {
                firstSource = source;
            } else if (source != firstSource) {
                mixed = true;
            }
            Track[] trackArr = source.tracks;
            for (int j = 0; j < trackArr.length; j++) {
                // A track already seen keeps its first source. The Hashtable drops duplicates but
                // yields its keys in no defined order, so the result does not follow the sources'
                // order.
                if (table.get(trackArr[j]) == null) {
                    table.put(trackArr[j], source);
                }
            }
        }

        Vector list = new Vector();
        Enumeration enumeration = table.keys();

        while (enumeration.hasMoreElements()) {
            list.addElement((Track) enumeration.nextElement());
        }

        Track[] result = new Track[list.size()];
        list.copyInto(result);

        ValueItem group;
        if (!mixed && result.length > 0 && result[0].rating == 3) {
            group = new ArtistsPlaylist();
        } else if (!mixed && result.length > 0 && result[0].rating == 8) {
            group = new AlbumList();
        } else if (!mixed && result.length > 0 && result[0].rating == 10) {
            group = new GenreList();
        } else {
            group = new ValueItem("pl.ti.getFrom", true, 2);
        }

        group.tracks = result;
        group.applyMode(AppBase.getInstance().config.getBoolean("showTitleFirst", false) ? 1 : 2);
        return group;
    }

    public final boolean isFocusable() {
        return false;
    }

    /**
     * The cached tracks are refreshed first so playlists load against the current filtered list,
     * and the views are rebuilt last.
     */
    private void refreshAll() {
        refreshAllTracks();
        loadPlaylists();
        refreshViews();
    }

    public final void loadLibrary(Query query, SplashCanvas splash, boolean cancelOnAbort) throws Exception {
        // A new holder replaces the library, while allTracksCache keeps its object and receives
        // the new tracks through refreshAll.
        library = new ItemHolder();
        library.load(query, splash, cancelOnAbort);
        refreshAll();
    }

    public final Track reload(Track track, Query query, SplashCanvas splash, boolean cancelOnAbort) {
        Track result = library.reload(track, query, splash, cancelOnAbort);
        refreshAll();
        return result;
    }

    public final void addPlaylist(String name, Track[] tracks) throws Exception {
        Playlist2 playlist = new Playlist2(name);
        playlist.tracks = tracks;
        playlist.activate();
        // Registering the path lets loadPlaylists find this playlist on the next library load.
        library.addTrackPath(playlist.path);

        Playlist2[] newList = new Playlist2[playlists.length + 1];
        // Placing the new playlist in front is only temporary; sortPlaylists moves it to its place
        // by name.
        newList[0] = playlist;
        for (int i = 0; i < playlists.length; i++) {
            newList[i + 1] = playlists[i];
        }
        playlists = newList;
        sortPlaylists();
        updateNewTracks();
        rebuildItems();
    }

    public final void removePlaylist(Playlist2 playlist) throws Exception {
        playlist.delete();
        library.removeTrackPath(playlist.path);

        // The playlist must be present exactly once, since the new array is one shorter than the
        // old.
        Playlist2[] newList = new Playlist2[playlists.length - 1];
        int j = 0;
        for (int i = 0; i < playlists.length; i++) {
            if (playlists[i] != playlist) {
                newList[j++] = playlists[i];
            }
        }
        playlists = newList;
        updateNewTracks();
        rebuildItems();
    }

    public final void renamePlaylist(PlaylistItem item, String name) throws Exception {
        for (int i = 0; i < playlists.length; i++) {
            // Matched by identity with the row's source; an unknown item changes nothing.
            if (playlists[i] == item.source) {
                playlists[i].setValue(name, false);
                playlists[i].activate();
                sortPlaylists();
                rebuildItems();
                return;
            }
        }
    }

    public final void updatePlaylist(Playlist2 playlist, Track[] tracks, boolean[] exclusions) throws Exception {
        int oldSize = playlist.size2();
        playlist.removeTracks(tracks, exclusions);
        // Activation and the rebuild are skipped when removeTracks removed nothing.
        if (oldSize != playlist.size2()) {
            playlist.activate();
            updateNewTracks();
            rebuildItems();
        }
    }

    public final void appendEntries(Playlist2 playlist, Track[] tracks) throws Exception {
        playlist.append2(tracks);
        playlist.activate();
        updateNewTracks();
        rebuildItems();
    }

    public final void removeEntry(Track track) {
        library.removeTrack(track, null);
        refreshAllTracks();
        refreshViews();
    }

    public final void removeEntries(Track[] tracks) throws Exception {
        for (int i = 0; i < playlists.length; i++) {
            // Each playlist drops the tracks before the library does, with no exclusions.
            updatePlaylist(playlists[i], tracks, null);
        }
        library.removeTracks(tracks);
        refreshAllTracks();
        refreshViews();
    }

    public final Track replaceEntry(Track original, Track replacement) throws Exception {
        // A one-element array lets the playlist removal in updatePlaylist handle a single track.
        Track[] selection = {original};
        for (int i = 0; i < playlists.length; i++) {
            updatePlaylist(playlists[i], selection, null);
        }
        Track result = library.removeTrack(original, replacement);
        refreshAllTracks();
        refreshViews();
        return result;
    }

    public final ValueItem findArtistGroup(String name) {
        // Passes the filtered list, so tracks hidden by trackFilter are not considered.
        return ArtistsPlaylist.byArtist(getAllTracks(), name);
    }

    public final ValueItem findComposerGroup(String key) {
        return composers.findAlbum(key);
    }

    public final ValueItem findModelByKey(Object key) {
        return genres.filterByGenre(key);
    }

    /**
     * Every derived view is recomputed from the filtered tracks before rebuildItems, so the
     * bracketed counts match.
     */
    public final void refreshViews() {
        updateArtists();
        updateComposers();
        updateGenres();
        updateNewTracks();
        updateSongs();
        rebuildItems();
    }

    private void updateNewTracks() {
        newTracks.computeNewTracks(getAllTracks(), playlists);
    }

    private void updateGenres() {
        try {
            // A failure is logged rather than thrown, so callers still go on to rebuild the rows.
            genres.load(getAllTracks());
        } catch (Exception e) {
            AppBase.logError(64346364, e);
        }
    }

    private void updateComposers() {
        try {
            composers.load(getAllTracks());
        } catch (Exception e) {
            AppBase.logError(84364362, e);
        }
    }

    private void updateSongs() {
        songs.keepPending(getAllTracks());
    }

    private void updateArtists() {
        artists.buildArtistList(getAllTracks());
    }

    private void loadPlaylists() {
        String[] paths = library.getTrackPaths();
        Vector result = new Vector();
        ItemHolder allTracks = getAllTracks();

        for (int i = 0; i < paths.length; i++) {
            try {
                // A playlist that fails to load is logged with its path and left out, and the
                // remaining playlists still load.
                result.addElement(Playlist2.load(paths[i], allTracks));
            } catch (Exception e) {
                AppBase.logError(323423, e, paths[i]);
            }
        }

        playlists = new Playlist2[result.size()];
        result.copyInto(playlists);
        sortPlaylists();
    }

    /**
     * Insertion sort on lowercase names. A name equal to one already placed goes before it, so
     * adding "b", "A", "a" in that order gives a, A, b.
     */
    private void sortPlaylists() {
        Vector sorted = new Vector();

        for (int i = 0; i < playlists.length; i++) {
            int pos = 0;
            Playlist2 current = playlists[i];
            String name = current.getText().toLowerCase();

            while (pos < sorted.size() &&
                    name.compareTo(((Playlist2) sorted.elementAt(pos)).getText().toLowerCase()) > 0) {
                pos++;
            }
            sorted.insertElementAt(current, pos);
        }

        playlists = new Playlist2[sorted.size()];
        sorted.copyInto(playlists);
    }

    public final void applyFilter(Track[] tracks, boolean[] exclusions) throws Exception {
        // The hidden set is stored first; refreshAll then reapplies it to the library, reloads the
        // playlists and rebuilds every view.
        trackFilter.saveHidden(tracks, exclusions);
        refreshAll();
    }

    public final ItemHolder getAllTracks() {
        // Created once; after that only refreshAllTracks replaces its tracks, so callers always
        // get the same holder.
        if (allTracksCache == null) {
            allTracksCache = new ItemHolder();
            allTracksCache.tracks = trackFilter.filterVisible(library.tracks);
        }
        return allTracksCache;
    }

    public final void refreshAllTracks() {
        // Before the first getAllTracks call there is nothing to update, because the cache is
        // filtered from the current library when it is created.
        if (allTracksCache != null) {
            allTracksCache.tracks = trackFilter.filterVisible(library.tracks);
        }
    }
}
