package cn.sybedor.android.kss;

/**
 * Values shared by the kss classes.
 */
public interface KssDef {
    /** Files travel in blocks of 4 MiB; only the last block may be shorter. */
    int BLOCK_SIZE = 4 * 1024 * 1024;

    /** Request kind of block uploads and downloads, under which their user agent is kept. */
    int REQUEST_KIND_KSS = 4;
}
