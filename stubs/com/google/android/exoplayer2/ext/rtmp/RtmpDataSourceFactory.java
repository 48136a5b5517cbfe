/*
 * Stand-in for ExoPlayer's RTMP extension (extension-rtmp), which no registry here serves. No RTMP
 * client runs on this JVM, so its data source cannot open a stream: open() fails with an
 * IOException naming the URI, and the player reports it as for any stream that can't be opened.
 */
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.io.IOException;

public final class RtmpDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Uri uri;

            // Listeners are dropped in this stub, unlike ExoPlayer's RTMP source, which reports
            // transfers to them.
            @Override
            public void addTransferListener(TransferListener transferListener) {
            }

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                throw new IOException("RTMP is not available here: " + uri);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                throw new IOException("Not opened: " + uri);
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() {
                uri = null;
            }
        };
    }
}
