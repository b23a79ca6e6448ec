// Stand-in for the UC game SDK's gzip response entity (an SDK class the bundled code uses but the app does not ship).
// Unzips the wrapped entity as it is read.
package cn.uc.gamesdk.i.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class InflatingEntity extends HttpEntityWrapper {
    public InflatingEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    public InputStream getContent() throws IOException {
        return new GZIPInputStream(wrappedEntity.getContent());
    }

    public long getContentLength() {
        return -1L;
    }
}
