/*
 * Serves one fixed content URI over HTTP: every request, whatever its path or method, gets the
 * same file as a download. The constructor stores the port, resolver, URI, name, size and MIME
 * type, and serve opens a new stream from the resolver for each request.
 */
package com.selmelia.videorec;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class WifiServer extends NanoHTTPD {

    private final Uri fileUri;
    private final String fileName;
    private final long fileSize;
    private final String mimeType;
    private final ContentResolver contentResolver;

    public WifiServer(int port, ContentResolver contentResolver, Uri fileUri, String fileName, long fileSize, String mimeType) {
        super(port);
        this.contentResolver = contentResolver;
        this.fileUri = fileUri;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            InputStream inputStream = contentResolver.openInputStream(fileUri);

            // The stored fileSize becomes the response length, so it must match the number of
            // bytes the stream actually yields.
            Response response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, fileSize);
            // The file name is placed inside the quotes exactly as given, so the browser offers it
            // as the saved file name.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        
            return response;

        } catch (FileNotFoundException e) {
            // A URI the resolver cannot open gives 404; any other failure gives 500 with a
            // plain-text body.
            Log.e("WifiServer", "File not found", e);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
        } catch (Exception e) {
            Log.e("WifiServer", "Error serving file", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error");
        }
    }
}
