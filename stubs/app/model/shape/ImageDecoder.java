// Stand-in for an outside JPEG-lossless decoder: the work is handed on to pixelmed's codec.
package app.model.shape;

import com.pixelmed.codec.jpeg.OutputArrayOrStream;
import com.pixelmed.codec.jpeg.Parse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decodes one JPEG-lossless frame (starting with FFD8) into its samples, one int array per
 * component, unsigned.
 */
public class ImageDecoder {

    private final byte[] data;

    public ImageDecoder(byte[] data) {
        this.data = data;
    }

    public int[][] decode() throws IOException {
        Parse.DecompressedOutput output = new Parse.DecompressedOutput();
        try {
            Parse.parse(new ByteArrayInputStream(data), null, null, output);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        OutputArrayOrStream[] components = output.getDecompressedOutputPerComponent();
        int[][] samples = new int[components.length][];
        for (int c = 0; c < components.length; c++) {
            short[] words = components[c].getShortArray();
            byte[] bytes = components[c].getByteArray();
            int count = words != null ? words.length : bytes.length;
            samples[c] = new int[count];
            for (int i = 0; i < count; i++)
                samples[c][i] = words != null ? words[i] & 0xFFFF : bytes[i] & 0xFF;
        }
        return samples;
    }
}
