/*
 * Opens the connection and checks the status and content type before any file is touched, then
 * copies the body into a sibling file ending in .part and renames it over the target only when the
 * stream has ended. The callback is asked for the buffer size once, told the total once, and
 * called after every chunk with the running byte count.
 */
package com.mivorio.dev781143.app1015996;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches an http(s) address into a file, reporting progress and stopping when asked to.
 */
public final class HttpDownloader
{
    /** Told of the size and of each chunk read; onProgress returns true to cancel. */
    public interface ProgressCallback
    {
        boolean onProgress(long readBytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader()
    {
    }

    /**
     * Downloads uri into file. A response that is not 2xx or whose content type is in
     * unacceptableMimeTypes fails with an IOException. A cancelled or failed download leaves no
     * file; a cancelled one returns normally.
     */
    public static void download(String uri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if(acceptHeader != null && acceptHeader.length() > 0)
            connection.setRequestProperty("Accept", acceptHeader);
        try
        {
            int code = connection.getResponseCode();
            // Integer division groups codes by hundreds: 200 and 206 pass, while 304 or 404 throw.
            if(code / 100 != 2)
                throw new IOException("HTTP " + code + " for " + uri);
            String type = connection.getContentType();
            if(type != null && unacceptableMimeTypes != null)
            {
                // Parameters are dropped and case is folded: "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if(unacceptableMimeTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // getContentLength gives -1 when the length is unknown, and that is passed on as 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            byte[] buffer = new byte[callback.getBufferSize()];
            File parent = file.getParentFile();
            if(parent != null)
                parent.mkdirs();
            // Writing to a sibling file means a partial body never sits under the target name.
            File part = new File(file.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean done = false;
            try
            {
                long read = 0;
                int n;
                while((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                    read += n;
                    if(callback.onProgress(read))
                        return;
                }
                done = true;
            }
            finally
            {
                out.close();
                in.close();
                // The part file is removed after a cancel, a read or write error, or a failed
                // rename.
                if(!done || !part.renameTo(file))
                    part.delete();
            }
            // Catches a failed rename, since renameTo reports failure only through its return
            // value.
            if(!file.exists())
                throw new IOException("Unable to write " + file);
        }
        finally
        {
            connection.disconnect();
        }
    }
}
