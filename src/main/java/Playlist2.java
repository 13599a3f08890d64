/*
 * Keeps a named list of tracks and saves it as a text file in ISO-8859-1: the first line is the
 * list's name and each later line is a track path. activate writes that file and adds the list to
 * the playlist cache. load rebuilds a list by resolving each path through an ItemHolder. delete
 * removes the file and the cache entry. append2 and removeTracks replace the tracks array with a
 * new one, while measure swaps two entries in place.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 	Playlist2
 */
public final class Playlist2 extends ValueItem
{
	/** The path to the saved playlist. */
	public String path;
	
	/** True, if this playlist is stored in its file. */
	public boolean modified;
	
	//	Implementation --------------------------------------------------------
	/**
	 * 	Constructor.
	 */
	public Playlist2(String name)
	{
		super(name, false, 2);
		path = null;
		modified = false;
		
		// Get a filename for the playlist
		String seed = getText() + System.currentTimeMillis();
		
		// The file name is built from the display text plus the current time, so lists with the
		// same name get distinct files; the reserve of 9, the extension's length, is passed before
		// ".playlist" is appended.
		String dir = AppBase.getInstance().getDevice().findMusicDirectory(-1L);
		path = AppBase.getInstance().getDevice().buildFileNameWithReserve(
				dir, seed, "", ".playlist".length()) + ".playlist";
	}

	/**
	 * 	isPlaylistFile
	 */
	public static boolean isPlaylistFile(String path)
	{
		return path.toLowerCase().endsWith(".playlist");
	}
	
	/**
	 * 	Save the playlist to its file.
	 */
	public void activate() throws Exception
	{
		Track[] tracks = this.tracks;
		   
		// The name goes on the first line, so load can read it back as the first token.
		StringBuffer s = new StringBuffer(getText()).append('\n');
		for (int i = 0; i < tracks.length; i++)
		{
			s.append(tracks[i].path).append('\n');
		}
		
		OutputStream out =
			AppBase.getInstance().openStorage(path).openOutput();
		try
		{
			out.write(s.toString().getBytes("ISO8859_1"));
		}
		finally
		{
			out.close();
		}
		
		modified = true;
		PlaylistCache.getInstance().addEntry(this);
	}
	
	/**
	 * 	loadPlaylist
	 */
	public static Playlist2 load(String path, ItemHolder holder)
		throws Exception
	{
		InputStream in =
			AppBase.getInstance().openStorage(path).openInput();
		byte[] data;
		
		try
		{
			data = StreamUtil.readBytes(in, -1);
		}
		finally
		{
			in.close();
		}
		
		Tokenizer tok = new Tokenizer(new String(data, "ISO8859_1"), '\n');
		if (!tok.hasMore())
		{
			throw new Exception("empty playlist");
		}
		
		Playlist2 r = new Playlist2(tok.nextToken());
		r.path = path;
		
		Vector v = new Vector();
		while (tok.hasMore())
		{
			String p = tok.nextToken();
			
			// Relative entries are resolved against the playlist's own folder: for
			// /music/a.playlist the entry x.mp3 becomes /music/x.mp3.
			if (!p.startsWith("/"))
			{
				int i = path.lastIndexOf('/');
				p = path.substring(0, i + 1) + p;
			}
			
			Track t = holder.findTrackByName(p);
			// Paths the holder cannot find are skipped, so a loaded list can hold fewer tracks
			// than its file names.
			if (t != null)
			{
				v.addElement(t);
			}
		}
		
		Track[] t = new Track[v.size()];
		v.copyInto(t);
		r.tracks = t;
		
		r.modified = true;
		
		return r;
	}
	
	/**
	 * 	See superclass.
	 */
	public void delete() throws Exception
	{
		if (path == null) throw new Exception("6237");
		
		AppBase.getInstance().openStorage(path).delete();
		
		modified = false;
		PlaylistCache.getInstance().removeEntry(this);
	}
	
	/**
	 * 	See superclass.
	 */
	public int measure(int index, int delta)
	{
		// Swap entries on the playlist
		Track[] tracks = this.tracks;
		int d = 0;
		
		// The target is clamped to the array bounds: with 5 tracks, index 3 and delta 4 give k 4,
		// so 1 is returned, the distance actually moved. With fewer than two tracks nothing moves
		// and 0 is returned.
		if (tracks.length > 1)
		{
			int k;
			
			if (delta > 0)
			{
				k = Math.min(index + delta, tracks.length - 1);
			}
			else
			{
				k = Math.max(index + delta, 0);
			}
			
			Track tmp = tracks[index];
			tracks[index] = tracks[k];
			tracks[k] = tmp;
			
			d = k - index;
		}
		
		return d;
	}
	
	/**
	 * 	Return whether this item is expandable.
	 * 	@return	true always
	 */
	public boolean isExpandable()
	{
		return true;
	}
	
	/**
	 * 	append2
	 */
	public void append2(Track[] tracks)
	{
		Track[] r = new Track[this.tracks.length + tracks.length];
		
		int i = 0;
		for (i = 0; i < this.tracks.length; i++)
		{
			r[i] = this.tracks[i];
		}
		// i carries on from the first loop, so the new tracks land directly after the old ones.
		for (int j = 0; j < tracks.length; i++, j++)
		{
			r[i] = tracks[j];
		}
		this.tracks = r;
	}

	/**
	 * 	removeTracks
	 * 	@param	tracks	tracks to remove, maybe null if array is given
	 * 	@param	v		boolean array of length this.tracks.length that
	 * 					indicates which tracks to remove
	 */
	public void removeTracks(Track[] tracks, boolean[] v)
	{
		Vector vtmp = new Vector();
		Track[] old = this.tracks;
		
		if (tracks != null)
		{
			// The lookup uses the tracks' equals and hashCode, so every matching entry is dropped,
			// duplicates included.
			Hashtable table = new Hashtable();
			for (int i = 0; i < tracks.length; i++)
			{
				table.put(tracks[i], tracks[i]);
			}
			for (int i = 0; i < old.length; i++)
			{
				if (table.get(old[i]) == null)
				{
					vtmp.addElement(old[i]);
				}
			}
		}
		else
		{
			for (int i = 0; i < old.length; i++)
			{
				// v needs at least as many entries as the current list; true marks a track to
				// drop.
				if (!v[i])
				{
					vtmp.addElement(old[i]);
				}
			}
		}
		        
		Track[] r = new Track[vtmp.size()];
		vtmp.copyInto(r);
		this.tracks = r;
	}
}
