/** SKELETON: the download link request; to be filled. */
public final class DownloadRequest {
    DownloadRequest(String path, String host) {}
}
