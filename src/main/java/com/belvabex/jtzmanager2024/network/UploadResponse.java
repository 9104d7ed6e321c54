package com.belvabex.jtzmanager2024.network;

/**
 * The server's answer to an upload.
 */
public class UploadResponse {
    public boolean status;
}
