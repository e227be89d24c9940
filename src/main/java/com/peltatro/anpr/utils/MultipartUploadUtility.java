/*
 * Builds one multipart/form-data POST part by part and streams it to the server as it is written.
 * The constructor opens the connection and its output stream, addFormField and addFilePart append
 * parts in call order, and finish writes the closing boundary, reads the reply and disconnects, so
 * finish must come last and only once. Both kinds of file part go through writeFilePart, and
 * progress is reported only for byte arrays given a listener.
 */
package com.peltatro.anpr.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends form fields and files to a server as one multipart/form-data POST over HttpURLConnection.
 * The connection is opened by the constructor; finish() completes the request and returns the
 * response body.
 */
public class MultipartUploadUtility {
    private static final String LINE_FEED = "\r\n";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Built from the construction time as "===" + milliseconds + "===" and repeated in the
     * Content-Type header, so the server can split the body into parts.
     */
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    /**
     * Receives the bytes of a file part sent so far, on the uploading thread.
     */
    public interface OnProgressNotifyListener {
        void onFileUploadProgress(long completed, long total);
    }

    public MultipartUploadUtility(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestUrl);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        // Streamed in chunks, so the progress of a file part follows what is sent.
        httpConn.setChunkedStreamingMode(BUFFER_SIZE);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream starts the request, so the method, headers and streaming mode
        // must all be set before this line.
        outputStream = httpConn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each field is a boundary line, its disposition and text type, a blank line, then the
        // value and CRLF.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // The file stream is closed by try-with-resources even when a write fails; the file length
        // is the progress total, but no listener is passed.
        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            writeFilePart(fieldName, uploadFile.getName(), inputStream, uploadFile.length(), null);
        }
    }

    public void addFilePart(String fieldName, String fileName, byte[] data,
                            OnProgressNotifyListener listener) throws IOException {
        writeFilePart(fieldName, fileName, new ByteArrayInputStream(data), data.length, listener);
    }

    /**
     * Ends the multipart body and returns the server's response body; a status other than 200
     * is thrown as an IOException.
     */
    public String finish() throws IOException {
        // The closing delimiter is the boundary followed by "--".
        write("--" + boundary + "--" + LINE_FEED);
        // Closing the stream ends the request body; the response can only be read after that.
        outputStream.close();

        try {
            // Any status but 200, even another 2xx, ends in the IOException, and the finally block
            // still disconnects.
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpConn.getInputStream(), charset))) {
                String line;
                // readLine drops line ends, and the lines are rejoined with '\n' and no trailing
                // one, so a body "ok\r\ndone\r\n" comes back as "ok\ndone".
                while ((line = reader.readLine()) != null) {
                    if (response.length() > 0) {
                        response.append('\n');
                    }
                    response.append(line);
                }
            }
            return response.toString();
        } finally {
            httpConn.disconnect();
        }
    }

    private void writeFilePart(String fieldName, String fileName, InputStream inputStream,
                               long total, OnProgressNotifyListener listener) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);

        byte[] buffer = new byte[BUFFER_SIZE];
        long completed = 0;
        int bytesRead;
        // Progress is cumulative: a 10000-byte array read in 4096-byte chunks reports 4096, 8192
        // and then 10000 of 10000.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
            completed += bytesRead;
            if (listener != null) {
                listener.onFileUploadProgress(completed, total);
            }
        }

        // This CRLF separates the data from the next boundary line.
        write(LINE_FEED);
    }

    private void write(String text) throws IOException {
        // Every header and field text is encoded in the charset given to the constructor.
        outputStream.write(text.getBytes(charset));
    }
}
