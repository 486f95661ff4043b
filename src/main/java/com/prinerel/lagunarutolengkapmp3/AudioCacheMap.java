package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by URI. Each entry names its file in the cache folder. The map is shared
 * between the main thread and the loader, saver and updater threads, so every access is
 * synchronized.
 */
public class AudioCacheMap
{
    /**
     * Told when the map deleted the file of an entry, or failed to.
     */
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    DeleteListener deleteListener;
    Listener statusListener;


    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }


    private CacheItem obtain(String fromUri)
    {
        CacheItem item = this.items.get(fromUri);

        if (item == null)
        {
            item = CacheItem.empty();
            this.items.put(fromUri, item);
        }

        return item;
    }


    private void statusChanged(String fromUri, CacheItem.State state)
    {
        Listener listener = this.statusListener;

        if (listener != null)
        {
            listener.onStatusChanged(fromUri, state);
        }
    }


    public synchronized boolean contains(String fromUri)
    {
        return this.items.containsKey(fromUri);
    }


    /**
     * The entry itself, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = this.items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }


    public synchronized CacheItem.State getState(String fromUri)
    {
        return getItem(fromUri).state;
    }


    /**
     * Every call counts as a status change, even when the state stays the same.
     */
    public synchronized void setState(String fromUri, CacheItem.State state)
    {
        obtain(fromUri).state = state;
        statusChanged(fromUri, state);
    }


    public synchronized boolean isDownloaded(String fromUri)
    {
        return getItem(fromUri).downloaded;
    }


    public synchronized void setDownloaded(String fromUri, boolean downloaded)
    {
        CacheItem item = obtain(fromUri);

        if (item.downloaded != downloaded)
        {
            item.downloaded = downloaded;
            statusChanged(fromUri, item.state);
        }
    }


    public synchronized void setProgress(String fromUri, int progress)
    {
        CacheItem item = obtain(fromUri);

        if (item.progress != progress)
        {
            item.progress = progress;
            statusChanged(fromUri, item.state);
        }
    }


    public String getDirectory()
    {
        return NetworkUtils.getCacheDirectory().getPath();
    }


    /**
     * The full path of the entry's file, or "" when it has none.
     */
    public synchronized String getPath(String fromUri)
    {
        String fileName = getItem(fromUri).fileName;

        if (fileName == null || fileName.length() == 0)
        {
            return "";
        }

        return new File(getDirectory(), fileName).getPath();
    }


    /**
     * Gives the entry a new file. The entry's previous file, if any is on disk, is deleted and the
     * delete listener is told, and the new file counts as not yet downloaded.
     */
    public synchronized void setPath(String fromUri, String fileName)
    {
        CacheItem item = obtain(fromUri);

        if (fileName.equals(item.fileName))
        {
            return;
        }

        String oldPath = getPath(fromUri);
        item.fileName = fileName;
        item.downloaded = false;

        if (oldPath.length() > 0 && new File(oldPath).exists())
        {
            boolean deleted = new File(oldPath).delete();

            if (this.deleteListener != null)
            {
                this.deleteListener.onDeleted(fromUri, oldPath, deleted);
            }
        }
    }


    /**
     * A name for a new file of this URI, taken from the URI, that neither a file in the cache
     * folder nor another URI's entry already uses: "track.mp3", else "track-1.mp3", "track-2.mp3"...
     */
    public synchronized String createFileName(String fromUri)
    {
        String name = URLUtil.guessFileName(fromUri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;

        for (int n = 1; new File(getDirectory(), fileName).exists() || isFileNameUsed(fromUri, fileName); n++)
        {
            fileName = base + "-" + n + extension;
        }

        return fileName;
    }


    private boolean isFileNameUsed(String fromUri, String fileName)
    {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            if (!entry.getKey().equals(fromUri) && fileName.equals(entry.getValue().fileName))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * This map absorbs the other map's entries. An entry of a URI this map already holds is taken
     * over only when the other entry is downloaded and this one is not.
     */
    public void merge(AudioCacheMap other)
    {
        synchronized (other)
        {
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                {
                    CacheItem item = this.items.get(entry.getKey());

                    if (item == null || (!item.downloaded && entry.getValue().downloaded))
                    {
                        this.items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }


    /**
     * Reads a map written by save from the app-private file of that name. Throws
     * FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap cacheMap = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
        {
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = CacheItem.empty();
                String fromUri = in.readUTF();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                cacheMap.items.put(fromUri, item);
            }
        }

        return cacheMap;
    }


    /**
     * Writes the map to the app-private file of that name: the entry count, then for each entry
     * its URI, state name, file name, downloaded flag and progress.
     */
    public synchronized void save(Context context, String filename) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            out.writeInt(this.items.size());

            for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        }
    }
}
